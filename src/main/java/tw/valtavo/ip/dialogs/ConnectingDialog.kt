/*
 * Shows a non-cancelable progress popup with a simulated percentage and an optional native ad.
 * Construction builds the dialog, sets up the ad and starts the progress run, but only showDialog
 * displays it, after restarting from zero. Progress climbs from 0 to 70 by animation and then by a
 * main-looper ticker, until dismissDialog ends it. Any remaining distance is then animated to 100
 * before the dialog closes and the caller's callback runs.
 */
package tw.valtavo.ip.dialogs

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LifecycleOwner
import com.google.android.gms.ads.nativead.NativeAd
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.get
import com.google.firebase.remoteconfig.remoteConfig
import com.google.firebase.remoteconfig.remoteConfigSettings
import tw.valtavo.ip.ApplicationClass
import tw.valtavo.ip.R
import tw.valtavo.ip.ads.showLoadedNativeAd
import tw.valtavo.ip.databinding.DialogConnectingVpnBinding
import tw.valtavo.ip.extensions.beGone
import tw.valtavo.ip.extensions.beVisible
import tw.valtavo.ip.extensions.getBaseConfig
import tw.valtavo.ip.extensions.isNetworkAvailable

class ConnectingDialog(
    val activity: Activity, private val lifecycleOwner: LifecycleOwner
) {
    private val TAG = "ConnectingDialog"
    private val binding: DialogConnectingVpnBinding =
        DialogConnectingVpnBinding.inflate(LayoutInflater.from(activity), null, false)
    private val remoteConfig = Firebase.remoteConfig
    private val configSettings = remoteConfigSettings {
        minimumFetchIntervalInSeconds = 0L
    }
    private var dialog: AlertDialog? = null
    /**
     * Holds the current percentage, from 0 to 100. Both animators and the ticker write it, and
     * dismissDialog reads it to choose between animating and closing at once.
     */
    private var progress = 0
    /**
     * Created in startFakeProgress on the main looper, so the ticker runs on the UI thread and can
     * touch views.
     */
    private var handler: Handler? = null

    // After the initial animation, advances the progress by one percent per second
    private val incrementProgressRunnable = object : Runnable {
        // The bar reaches 100 about 32 s after start: it is at 70 after 2 s, the first tick 1 s
        // later gives 71, and the thirtieth tick gives 100. At 100 the ticker stops rescheduling,
        // and it closes the dialog only if a dismiss was requested.
        override fun run() {
            if (progress < 100) {
                progress++
                updateProgress()
                handler?.postDelayed(this, 1000)
                Log.d(TAG, "run: ")
            } else if (isDismissRequested) {
                dialog?.dismiss()
            }
        }
    }
    private var progressAnimator: ValueAnimator? = null
    private var isDismissRequested = false


    init {
        dialog = AlertDialog.Builder(activity)
            .setView(binding.root)
            .setCancelable(false)
            .create()
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.setCancelable(false)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.window?.setLayout(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
        )

        // Ads are skipped for subscribers and when offline, and the frame is hidden so no empty
        // space remains.
        if (activity.isNetworkAvailable() && !activity.getBaseConfig().isSubscribed) {
            handleConnectingDialogNativeAd(binding.flAdNative)
        } else {
            binding.flAdNative.beGone()
        }

        startFakeProgress()

    }

    private fun animateToCompleteProgress(callBack: (() -> Unit)? = null) {
        Log.d(TAG, "animateToCompleteProgress: ")
        // The animation always takes 500 ms whatever the gap, so from 70 the bar moves about 6
        // percent per 100 ms. The dialog closes and the callback runs only when it ends.
        val animator = ValueAnimator.ofInt(progress, 100).apply {
            duration = 500
            interpolator = LinearInterpolator()
            addUpdateListener { animation ->
                progress = animation.animatedValue as Int
                updateProgress()
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    dialog?.dismiss()
                    callBack?.invoke()
                }
            })
        }
        animator.start()
    }

    private fun handleConnectingDialogNativeAd(view: FrameLayout) {
        if (activity.isNetworkAvailable()) {
            // The ad appears only when this remote flag is true. The value comes from the shared
            // default Remote Config instance, using whatever values that instance holds at the
            // time.
            val adControl = remoteConfig["connecting_dialog_native"].asBoolean()
            if (adControl) {
                // Each value delivered to this observer, which is tied to lifecycleOwner, either
                // shows the ad or hides the frame when the value is null.
                ApplicationClass.instance?.nativeConnectingDialog?.observe(lifecycleOwner) {
                    if (it != null) {
                        view.beVisible()
                        view.background = null
                        showConnectingDialogNativeAd(view, it)
                    } else {
                        view.beGone()
                    }
                }
            } else {
                view.beGone()
            }
        } else {
            view.beGone()
        }
    }

    private fun showConnectingDialogNativeAd(view: FrameLayout, nativeAd: NativeAd) {
        activity?.let { activity ->
            Log.e("NATIVE1=>>>", "showConnectingDialogNativeAd 1")
            showLoadedNativeAd(activity, view, R.layout.layout_native_large_new, nativeAd)
        } ?: run {
            Log.e("NATIVE1=>>>", "onNativeAdLoaded: *** not attached ***")
        }
    }

    private fun startFakeProgress() {
        handler = Handler(Looper.getMainLooper())

        val animator = ValueAnimator.ofInt(0, 70).apply {
            duration = 2000
            interpolator = LinearInterpolator()
            addUpdateListener { animation ->
                progress = animation.animatedValue as Int
                updateProgress()
                Log.d(TAG, "startFakeProgress: ")
            }
        }
        animator.start()
        progressAnimator = animator
        progressAnimator?.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                handler?.postDelayed(incrementProgressRunnable, 1000)
                Log.d(TAG, "onAnimationEnd: ")
            }
        })
    }

    private fun updateProgress() {
        binding.progressBar1.progress = progress
        binding.tvProgres.text = "$progress%"
    }

    fun dismissDialog(callBack: () -> Unit) {
        if (progress < 100) {
            isDismissRequested = true
            // cancel() must come before removeCallbacks. Cancelling fires onAnimationEnd, which
            // posts the ticker again, and the removal on the next line clears that post.
            progressAnimator?.cancel()
            handler?.removeCallbacks(incrementProgressRunnable)
            animateToCompleteProgress(callBack)
        } else {
            dialog?.dismiss()
            callBack()
        }
    }


    /**
     * Applies a zero minimum fetch interval and the XML defaults to the shared instance before
     * returning it. Both setters are asynchronous, so they may not have taken effect by the time
     * the instance is returned.
     */
    fun getRemoteConfig(): FirebaseRemoteConfig {
        remoteConfig.setConfigSettingsAsync(configSettings)
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
        return remoteConfig
    }

    fun showDialog() {
        // Resets state so a reused dialog starts from zero and forgets an earlier dismiss request.
        // The earlier progress run is stopped first, so only one animator and ticker run.
        progress = 0
        isDismissRequested = false
        progressAnimator?.cancel()
        handler?.removeCallbacks(incrementProgressRunnable)
        startFakeProgress()
        dialog?.show()
    }
}
