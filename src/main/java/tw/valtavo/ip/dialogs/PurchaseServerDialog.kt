/*
 * Gates a server behind three rewarded ads, with the points purchase screen as the alternative,
 * and shows the dialog during construction. Each tap on the ad button watches the next ad, chosen
 * by remainingAds. Each earned reward lowers the counter and updates the button label. Only the
 * third reward sets isYesClicked and closes the dialog. Every close goes through one dismiss
 * listener that reports isYesClicked to callback, so cancelling partway reports false. The counter
 * lives only in this instance, so a new dialog starts again at three.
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
import tw.valtavo.ip.databinding.ServerPurchaseDialogBinding
import tw.valtavo.ip.extensions.toast

class PurchaseServerDialog(val activity: Activity, val callback: (isClose: Boolean) -> Unit) {

    private var dialog: AlertDialog? = null
    private var isYesClicked: Boolean = false
    private val binding: ServerPurchaseDialogBinding =
        ServerPurchaseDialogBinding.inflate(LayoutInflater.from(activity), null, false)

    private val remoteConfig: FirebaseRemoteConfig = Firebase.remoteConfig
    private val TAG = "PurchaseServerDialog"
    // Rewarded ads still to be watched before the server is unlocked
    private var remainingAds=3
    private var interval: Long = 0
    /**
     * Built once at construction, capturing the interval of 0.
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

            // Back press and outside tap end in dismiss too, so callback fires exactly once per
            // dialog, with false unless the third ad was earned.
            dialog?.setOnDismissListener {
                callback(isYesClicked)
            }

            // Starts at 3/3 to match the initial remainingAds.
            binding.tvYes.text = activity.getString(R.string.watch_ad) + " (3/3)"
            binding.gotItBtn.setOnClickListener {
                // Checked on every tap, so switching the flag off partway still closes the dialog
                // with false.
                if (!remoteConfig["purchase_server_dialog_rewarded"].asBoolean()) {
                    isYesClicked = false
                    dialog?.dismiss()
                    activity.toast(activity.getString(R.string.something_went_wrong))
                    return@setOnClickListener
                }
                // The counter picks the step. For example, 3 leads to the first ad, and an earned
                // reward makes it 2 with the label "(2/3)". The next tap runs the second ad,
                // leaving 1 and "(1/3)". Any value other than 3 or 2 reaches the final step.
                when (remainingAds) {
                    3 -> {
                        show1stRewardAd()
                    }
                    2 -> {
                        show2ndRewardAd()
                    }
                    else -> {
                        show3rdRewardAd()
                    }
                }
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

    /**
     * On FALSE, it requests a new ad by calling itself. The counter changes only on EARNED, so an
     * abandoned ad leaves the label and the step unchanged.
     */
    private fun show1stRewardAd(){
        activity.loadAndShowRewardedAd {
            when(it){
                RewardedAdClass.EARNED -> {
                    remainingAds--
                    binding.tvYes.text = activity.getString(R.string.watch_ad) + " ($remainingAds/3)"
                }
                RewardedAdClass.IN_PROGRESS -> {
                    activity.toast("watch to get reward!")
                }

                RewardedAdClass.FALSE -> {
                    show1stRewardAd()
                }
                else -> {}
            }
        }
    }
    /**
     * Same flow as the first step, except that this step also starts the congratulation ad load.
     */
    private fun show2ndRewardAd(){
        activity.loadAndShowRewardedAd {
            when(it){
                RewardedAdClass.EARNED -> {
                    remainingAds--
                    binding.tvYes.text = activity.getString(R.string.watch_ad) + " ($remainingAds/3)"
                    // Started one step early, so the native ad can be ready by the time the final
                    // reward closes the dialog.
                    loadCongratulationNativeAd()
                }
                RewardedAdClass.IN_PROGRESS -> {
                    activity.toast("watch to get reward!")
                }
                RewardedAdClass.FALSE -> {
                    show2ndRewardAd()
                }
                else -> {}
            }
        }
    }
    /**
     * The only step that sets isYesClicked to true. Its dismiss makes the listener report true to
     * callback.
     */
    private fun show3rdRewardAd(){
        activity.loadAndShowRewardedAd {
            when(it){
                RewardedAdClass.EARNED -> {
                    remainingAds--
                    binding.tvYes.text = "Continue"
                    isYesClicked=true
                    dialog?.dismiss()
                }
                RewardedAdClass.IN_PROGRESS -> {
                    activity.toast("watch to get reward!")
                }
                RewardedAdClass.FALSE -> {
                    show3rdRewardAd()
                }
                else -> {}
            }
        }
    }

    /**
     * Applies the zero-interval settings and the XML defaults without awaiting either task before
     * returning the shared instance.
     */
    fun getRemoteConfig(): FirebaseRemoteConfig {
        remoteConfig.setConfigSettingsAsync(configSettings)
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
        return remoteConfig
    }

}
