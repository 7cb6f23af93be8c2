/*
 * Offers a user who has run out of time two ways out: watch a rewarded ad or open the points
 * purchase screen. The dialog shows itself during construction. Every exit goes through dismiss,
 * and one dismiss listener reports the isYesClicked flag to callback, so callers learn the outcome
 * only from that flag. A remote config switch can turn the ad path off. An earned reward also
 * starts loading a congratulation native ad for other screens to pick up.
 */
package tw.valtavo.ip.dialogs

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.get
import com.google.firebase.remoteconfig.remoteConfig
import com.google.firebase.remoteconfig.remoteConfigSettings
import tw.valtavo.ip.ApplicationClass
import tw.valtavo.ip.R
import tw.valtavo.ip.activities.PointsPurchaseActivity
import tw.valtavo.ip.ads.RewardedAdClass
import tw.valtavo.ip.ads.loadAndReturnAd
import tw.valtavo.ip.ads.loadAndShowRewardedAd
import tw.valtavo.ip.databinding.NoTimeDialogBinding
import tw.valtavo.ip.extensions.toast

class NoTimeDialog(val activity: Activity, val callback: (isClose: Boolean) -> Unit) {

    private var dialog: AlertDialog? = null
    /**
     * Stays false unless a reward is earned, so a cancel, a purchase tap or a disabled ad path all
     * report false.
     */
    private var isYesClicked: Boolean = false
    private val binding: NoTimeDialogBinding =
        NoTimeDialogBinding.inflate(LayoutInflater.from(activity), null, false)

    private val remoteConfig: FirebaseRemoteConfig = Firebase.remoteConfig
    private var interval: Long = 0
    /**
     * The builder runs once at construction, so it captures an interval of 0.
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
            dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog?.window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            dialog?.show()

            // Cancelling by back press or outside tap also ends in dismiss, so this listener is
            // the single place callback is called.
            dialog?.setOnDismissListener {
                callback(isYesClicked)
            }

        binding.gotItBtn.setOnClickListener {
                // Reads the currently active config value without fetching. When it is false, the
                // dialog closes with false and a toast.
                if (!remoteConfig["no_time_dialog_rewarded"].asBoolean()) {
                    isYesClicked = false
                    dialog?.dismiss()
                    activity.toast(activity.getString(R.string.something_went_wrong))
                    return@setOnClickListener
                }
                showRewardAd()
        }

        binding.btnPurchase.setOnClickListener {
            activity.startActivity(Intent(activity, PointsPurchaseActivity::class.java))
            isYesClicked=false
            dialog?.dismiss()
        }

    }

    /**
     * Publishes the loaded native ad, or null when the flag is off or loading fails, to the shared
     * nativeCongratulation holder on ApplicationClass.
     */
    private fun loadCongratulationNativeAd() {
        if (remoteConfig["congratulation_native"].asBoolean()) {
            activity.loadAndReturnAd(activity.getString(R.string.native_success_and_congratulation)) {
                if (it != null) {
                    Log.d("NATIVE1=>>>", "nativeCongratulation: loadCongratulationNativeAd: onNativeAdLoaded")
                    ApplicationClass.instance?.nativeCongratulation?.postValue(it)
                } else {
                    Log.d("NATIVE1=>>>", "nativeCongratulation: loadCongratulationNativeAd: onAdFailedToLoad")
                    ApplicationClass.instance?.nativeCongratulation?.postValue(null)
                }
            }
        } else {
            ApplicationClass.instance?.nativeCongratulation?.postValue(null)
        }
    }

    private fun showRewardAd(){
        activity.loadAndShowRewardedAd {
                    // EARNED grants the reward and closes with true. IN_PROGRESS only prompts the
                    // user. FALSE requests a fresh ad by calling this method again. Other results
                    // are ignored.
                    when(it){
                        RewardedAdClass.EARNED -> {
                            loadCongratulationNativeAd()
                            isYesClicked=true
                            dialog?.dismiss()
                        }
                        RewardedAdClass.IN_PROGRESS -> {
                            activity.toast("watch to get reward!")
                        }
                        RewardedAdClass.FALSE -> {
                            showRewardAd()
                        }
                        else -> {}
                    }

                }
        }
    /**
     * Applies the zero-interval settings and the XML defaults. Both calls return tasks that are
     * not awaited, so the returned instance may not have them applied yet.
     */
    fun getRemoteConfig(): FirebaseRemoteConfig {
        remoteConfig.setConfigSettingsAsync(configSettings)
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
        return remoteConfig
    }
}
