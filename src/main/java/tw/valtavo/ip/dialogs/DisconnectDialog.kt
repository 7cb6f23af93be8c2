/*
 * Shows a bottom-anchored confirmation dialog and reports the choice through a Boolean callback:
 * false from the no button, true from the yes button. While the dialog is built, a native ad slot
 * is filled only if the network is available, the user is not subscribed and the remote config
 * flag "disconnecting_dialog_native" is true; otherwise the slot is hidden. The ad comes from an
 * application-wide LiveData observed with the given lifecycle owner. Dismissing the dialog removes
 * that owner's observers from the LiveData.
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

class DisconnectDialog(val activity: Activity, private val lifecycleOwner: LifecycleOwner) {


    private val TAG = "DisconnectDialog"
    /**
     * Read only once, when configSettings is built, so changing it later does not alter those
     * settings.
     */
    private var interval: Long = 0
    private val remoteConfig: FirebaseRemoteConfig = Firebase.remoteConfig
    private val configSettings: FirebaseRemoteConfigSettings =
        remoteConfigSettings {
            minimumFetchIntervalInSeconds = interval
        }

    // Applies the fetch settings and defaults before handing out the instance
    fun getRemoteConfig(): FirebaseRemoteConfig {
        // Both calls start asynchronous tasks that are not awaited, so the instance can be
        // returned before the settings and defaults take effect.
        remoteConfig.setConfigSettingsAsync(configSettings)
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
        return remoteConfig
    }


    private fun handleDisconnectingDialogNativeAd(container: FrameLayout) {

        if (activity.isNetworkAvailable()) {

            // Reads the currently active value, which comes from the registered defaults until a
            // fetched config is activated, and is false if no value exists.
            if (remoteConfig["disconnecting_dialog_native"].asBoolean()) {

                // The observer is removed when the dialog is dismissed. If no application
                // instance or LiveData exists, the container keeps its layout visibility.
                ApplicationClass.getInstance()?.nativeDisonnectingDialog?.observe(lifecycleOwner) {

                    // A null emission means no ad is available, so the slot is hidden rather than
                    // left empty.
                    if (it != null) {

                        container.beVisible()
                        // Clears the layout's own background before the ad view is placed into the
                        // container.
                        container.background = null
                        showDisonnectingDialogNativeAd(container, it)
                    } else container.beGone()

                }

            } else container.beGone()

        } else container.beGone()

    }

    private fun showDisonnectingDialogNativeAd(container: FrameLayout, nativeAd: NativeAd) {
        activity?.let {
            Log.e("NATIVE1=>>>", "showDisonnectingDialogNativeAd 1")
            showLoadedNativeAd(
                it, container, R.layout.layout_native_large_new, nativeAd
            )
        } ?: run {
            Log.e("NATIVE1=>>>", "onNativeAdLoaded: *** not attached ***")
        }
    }

    fun showDisconnectPopUpDialog(callback: (Boolean) -> Unit) {

        val dialog = Dialog(activity, R.style.Theme_Dialog)

        dialog.setContentView(R.layout.disconnect_popup_layout)
        // With both cancel paths off, the back key and outside touches do nothing, so the two
        // buttons are the way the callback is reached.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        dialog.window?.setGravity(Gravity.BOTTOM)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        dialog.findViewById<View>(R.id.no_btn).setSafeOnClickListener {
            dialog.dismiss()
            callback(false)
        }

        // Throws if the dialog layout has no flAdNative view.
        val container = dialog.findViewById<FrameLayout>(R.id.flAdNative)!!

        if (activity.isNetworkAvailable()) {

            // Subscribed users never get the ad observer, only a hidden slot.
            if (!activity.baseConfig.isSubscribed) {
                handleDisconnectingDialogNativeAd(container)
            } else {
                container.beGone()
            }

        } else container.beGone()

        // Each showing adds a new observer on a LiveData owned by the application, so removing
        // them here keeps dialogs shown later from stacking old observers on the same owner.
        dialog.setOnDismissListener {
            ApplicationClass.getInstance()?.nativeDisonnectingDialog?.removeObservers(lifecycleOwner)
        }

        dialog.findViewById<View>(R.id.yes_btn).setSafeOnClickListener {
            // Dismissing first runs the dismiss listener, so the observers are gone before the
            // caller reacts to the choice.
            dialog.dismiss()
            callback(true)
        }

        dialog.show()
    }
}
