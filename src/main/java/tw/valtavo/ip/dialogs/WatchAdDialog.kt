/*
 * Shows a dialog asking the user to watch one or two rewarded ads, and reports through the
 * callback whether every required ad was earned. The constructor builds and shows the dialog at
 * once, sets remainingAds from numberOfAds, and wires both buttons. The confirm button reads
 * Remote Config flags to pick the two-ad path or the single-ad path. Each path loads and shows a
 * rewarded ad and tries again on FALSE. The final earned ad sets isYesClicked, and closing the
 * dialog then fires the callback.
 */
package tw.valtavo.ip.dialogs

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.get
import com.google.firebase.remoteconfig.remoteConfig
import com.google.firebase.remoteconfig.remoteConfigSettings
import tw.valtavo.ip.ApplicationClass
import tw.valtavo.ip.R
import tw.valtavo.ip.ads.RewardedAdClass
import tw.valtavo.ip.ads.loadAndReturnAd
import tw.valtavo.ip.ads.loadAndShowRewardedAd
import tw.valtavo.ip.databinding.WatchAdDialogBinding
import tw.valtavo.ip.extensions.toast

class WatchAdDialog(
    val activity: Activity,
    private val numberOfAds: Int,
    val callback: (isYesClicked: Boolean) -> Unit
) {
    /**
     * Inflated with no parent because it becomes the dialog's whole content view through setView
     * below.
     */
    private val binding = WatchAdDialogBinding.inflate(LayoutInflater.from(activity), null, false)
    private var dialog: AlertDialog? = null
    private var isYesClicked = false
    /**
     * Counts down from numberOfAds as ads are earned. In the two-ad flow, a tap while it is 2
     * shows the first ad; after that ad is earned it becomes 1, the label reads (1/2), and the
     * next tap shows the second ad.
     */
    private var remainingAds = 0
    private val remoteConfig: FirebaseRemoteConfig = Firebase.remoteConfig
    private var interval: Long = 0
    /**
     * The builder block runs during initialization and reads interval while it is still 0, so
     * fetches get a zero-second minimum interval. Assigning interval later does not change these
     * settings.
     */
    private val configSettings = remoteConfigSettings {
        minimumFetchIntervalInSeconds = interval
    }

    init {
        dialog = AlertDialog.Builder(activity)
            .setView(binding.root)
            .setCancelable(true)
            .create()
        dialog?.setCanceledOnTouchOutside(true)
        // The transparent window background lets the inflated layout's own shape show instead of
        // the default dialog frame.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.window?.setLayout(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        dialog?.show()
        // Set after show() but before any button can be tapped. Every dismissal (cancel, back,
        // outside touch, or a finished ad) reports isYesClicked once, and it is true only after
        // the last required ad is earned; an ad earned after the dialog closed reports true.
        dialog?.setOnDismissListener {
            callback(isYesClicked)
        }

        remainingAds = numberOfAds
        binding.tvWatchAd.text = "${activity.getString(R.string.watch_ad)} ($remainingAds/$numberOfAds)"

        binding.gotItBtn.setOnClickListener {
            // Flags are read at tap time from the currently active Remote Config values. A key
            // with no value reads as false, which closes the dialog with an error toast.
            val twentyMin = remoteConfig["twenty_min_watchad_dialog_rewarded"].asBoolean()
            val oneHour = remoteConfig["one_hour_watchad_dialog_rewarded"].asBoolean()

            // Only exactly 2 selects the one-hour flow. Any other count, including 1 or 0, takes
            // the 20-minute flow, which finishes after a single earned ad even though the label
            // shows numberOfAds.
            if (numberOfAds == 2) {
                if (!oneHour) {
                    isYesClicked = false
                    dialog?.dismiss()
                    activity.toast(activity.getString(R.string.something_went_wrong))
                    return@setOnClickListener
                }
                if (remainingAds == 2) {
                    show1stRewardAd_OneHour()
                } else {
                    show2ndRewardAd_OneHour()
                }
            } else {
                if (!twentyMin) {
                    isYesClicked = false
                    dialog?.dismiss()
                    activity.toast(activity.getString(R.string.something_went_wrong))
                    return@setOnClickListener
                }
                show1stRewardAd_20Min()
            }
        }

        binding.cancelBtn.setOnClickListener {
            isYesClicked = false
            dialog?.dismiss()
        }
    }

    /**
     * Publishes its result through the shared application LiveData. It posts null when the flag is
     * off or the load fails, and posts the loaded ad otherwise, so observers see exactly one value
     * per call.
     */
    private fun loadCongratulationNativeAd() {
        val remoteConfigCongratulation = remoteConfig["congratulation_native"].asBoolean()
        if (!remoteConfigCongratulation) {
            ApplicationClass.instance?.nativeCongratulation?.postValue(null)
            return
        }
        loadAndReturnAd(
            activity,
            activity.getString(R.string.native_success_and_congratulation)
        ) {
            when (it) {
                null -> {
                    Log.d("NATIVE1=>>>", "nativeCongratulation: loadCongratulationNativeAd: onAdFailedToLoad")
                    ApplicationClass.instance?.nativeCongratulation?.postValue(null)
                }
                else -> {
                    Log.d("NATIVE1=>>>", "nativeCongratulation: loadCongratulationNativeAd: onNativeAdLoaded")
                    ApplicationClass.instance?.nativeCongratulation?.postValue(it)
                }
            }
        }
    }

    /**
     * A FALSE result starts another load-and-show attempt from inside the callback. IN_PROGRESS
     * only shows a toast, and other results are ignored.
     */
    private fun show1stRewardAd_20Min() {
        activity.loadAndShowRewardedAd {
            when (it) {
                RewardedAdClass.FALSE -> {
                    show1stRewardAd_20Min()
                }

                RewardedAdClass.IN_PROGRESS -> {
                    activity.toast("watch to get reward!")
                }

                RewardedAdClass.EARNED -> {
                    remainingAds--
                    binding.tvWatchAd.text = "Continue"
                    isYesClicked = true
                    // A dialog closed while the ad played has reported already: report the reward.
                    if (dialog?.isShowing == true) dialog?.dismiss() else callback(true)
                }

                else -> {}
            }
        }
    }

    private fun show1stRewardAd_OneHour() {
        activity.loadAndShowRewardedAd {
            when (it) {
                RewardedAdClass.FALSE -> {
                    show1stRewardAd_OneHour()
                }

                RewardedAdClass.IN_PROGRESS -> {
                    activity.toast("watch to get reward!")
                }

                RewardedAdClass.EARNED -> {
                    // The dialog stays open after the first of two ads and isYesClicked stays
                    // false. Closing now reports false, and reaching true needs another tap that
                    // plays the second ad.
                    remainingAds--
                    binding.tvWatchAd.text = "${activity.getString(R.string.watch_ad)} ($remainingAds/$numberOfAds)"
                    // Starts loading the congratulation native ad while the user still has the
                    // second ad to watch.
                    loadCongratulationNativeAd()
                }

                else -> {}
            }
        }
    }

    private fun show2ndRewardAd_OneHour() {
        activity.loadAndShowRewardedAd {
            when (it) {
                RewardedAdClass.FALSE -> {
                    show2ndRewardAd_OneHour()
                }

                RewardedAdClass.IN_PROGRESS -> {
                    activity.toast("watch to get reward!")
                }

                RewardedAdClass.EARNED -> {
                    remainingAds--
                    binding.tvWatchAd.text = "Continue"
                    isYesClicked = true
                    // A dialog closed while the ad played has reported already: report the reward.
                    if (dialog?.isShowing == true) dialog?.dismiss() else callback(true)
                }

                else -> {}
            }
        }
    }
    /**
     * Applies the zero-interval settings and the XML defaults asynchronously. The same singleton
     * instance is returned immediately, possibly before either task completes.
     */
    fun getRemoteConfig(): FirebaseRemoteConfig {
        remoteConfig.setConfigSettingsAsync(configSettings)
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
        return remoteConfig
    }
}
