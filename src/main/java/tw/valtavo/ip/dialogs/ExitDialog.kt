/*
 * Shows a bottom-anchored exit confirmation dialog whose cancel button reports false and whose
 * exit button reports true through the callback. Its ad slot is shown only with a network
 * connection, no subscription and the remote config flag "native_exit" set; any failed check hides
 * the slot. The native ad comes from the application's nativeExit LiveData, observed with the
 * supplied lifecycle owner until the dialog is dismissed.
 */
package tw.valtavo.ip.dialogs

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.lifecycle.LifecycleOwner
import com.google.android.gms.ads.nativead.NativeAd
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.firebase.remoteconfig.get
import com.google.firebase.remoteconfig.remoteConfig
import com.google.firebase.remoteconfig.remoteConfigSettings
import tw.valtavo.ip.ApplicationClass
import tw.valtavo.ip.R
import tw.valtavo.ip.ads.showLoadedNativeAd
import tw.valtavo.ip.extensions.baseConfig
import tw.valtavo.ip.extensions.beGone
import tw.valtavo.ip.extensions.beVisible
import tw.valtavo.ip.extensions.isNetworkAvailable
import tw.valtavo.ip.extensions.setSafeOnClickListener

class ExitDialog(val activity: Activity, private val lifecycleOwner: LifecycleOwner) {

    private val TAG = "ExitDialog"
    private var interval: Long = 0
    private val remoteConfig: FirebaseRemoteConfig = Firebase.remoteConfig
    private val configSettings: FirebaseRemoteConfigSettings =
        remoteConfigSettings {
            // Uses the value interval holds at construction, which is zero, so fetches are not
            // held back by how old the cached values are.
            minimumFetchIntervalInSeconds = interval
        }

    // Applies the fetch settings and defaults before handing out the instance
    fun getRemoteConfig(): FirebaseRemoteConfig {
        // The returned tasks are ignored, so callers can receive the instance before either
        // setting is applied.
        remoteConfig.setConfigSettingsAsync(configSettings)
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
        return remoteConfig
    }


    private fun handleExitNativeAd(container: FrameLayout) {

        if (activity.isNetworkAvailable()) {

            // Before a fetch is activated this falls back to the registered defaults, and to false
            // when the key has no value.
            if (remoteConfig["native_exit"].asBoolean()) {

                // Registered per dialog shown and removed when that dialog is dismissed.
                ApplicationClass.getInstance()?.nativeExit?.observe(lifecycleOwner) {

                    // Each emission decides visibility again, so a later null hides an ad that was
                    // shown before.
                    if (it != null) {

                        container.beVisible()
                        container.background = null
                        showExitDialogNativeAd(container, it)
                    } else container.beGone()

                }

            } else container.beGone()

        } else container.beGone()

    }

    private fun showExitDialogNativeAd(container: FrameLayout, nativeAd: NativeAd) {
        activity?.let {
            Log.e("NATIVE1=>>>", "showExitDialogNativeAd 1")
            // Inflates layout_native_large_new into the container and binds the ad to it.
            showLoadedNativeAd(
                it, container, R.layout.layout_native_large_new, nativeAd
            )
        } ?: run {
            Log.e("NATIVE1=>>>", "onNativeAdLoaded: *** not attached ***")
        }
    }

    fun showExitPopUpDialog(callback: (Boolean) -> Unit) {

        val dialog = Dialog(activity, R.style.Theme_Dialog)

        dialog.setContentView(R.layout.exit_popup_layout)
        dialog.setCancelable(false)
        // Only the cancel and exit buttons close the dialog in normal use, each calling the
        // callback once.
        dialog.setCanceledOnTouchOutside(false)

        dialog.window?.setGravity(Gravity.BOTTOM)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        dialog.findViewById<View>(R.id.cancel).setSafeOnClickListener {
            dialog.dismiss()
            callback(false)
        }

        // Fails with an exception if the exit layout lacks flAdNative.
        val container = dialog.findViewById<FrameLayout>(R.id.flAdNative)!!

        if (activity.isNetworkAvailable()) {

            // Subscribers skip the observer entirely and only see the slot hidden.
            if (!activity.baseConfig.isSubscribed){
                handleExitNativeAd(container)
            } else {
                container.beGone()
            }

        } else container.beGone()

        dialog.setOnDismissListener {
            // Removes every observer this lifecycle owner holds on nativeExit, including the one
            // added by this showing.
            ApplicationClass.getInstance()?.nativeExit?.removeObservers(lifecycleOwner)
        }

        dialog.findViewById<View>(R.id.exitAppId).setSafeOnClickListener {
            dialog.dismiss()
            callback(true)
        }

        // The ad slot may still be filled after this point, when the LiveData emits while the
        // dialog is open.
        dialog.show()
    }
}
