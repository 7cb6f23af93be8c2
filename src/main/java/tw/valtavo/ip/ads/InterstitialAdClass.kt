/*
 * Loads and shows AdMob interstitial ads through a single shared instance obtained from
 * getInstance. In one path, loadInterstitialAd fills mInterstitialAd and retries on failure.
 * showInterstitialAdNew then shows that ad behind a non-cancelable loading dialog, reloads it
 * after dismissal and arms a timeout runnable on the handler. The splash path loads into a
 * caller-held ApInterstitialAd, trying a high-priority unit and then a low one, and shows it only
 * if the activity is resumed. Both show paths update the package-level flags
 * isInterstitialAdOnScreen and isSplashShowed, and loadInterstitialAd must run before
 * showInterstitialAdNew is given a fail listener, since only it initialises the handler.
 */
package tw.valtavo.ip.ads

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

import tw.valtavo.ip.R

class InterstitialAdClass {
    private val logTag= "interstitialAdFlow"
    /**
     * Volatile so a reference written by the ad callbacks is seen by other threads; only this
     * class can assign it.
     */
    @Volatile
    var mInterstitialAd: InterstitialAd? = null
        private set
    /**
     * Holds the dialog from the latest showLoadingDialog call; the show callbacks close it through
     * dismissLoadingDialog.
     */
    private var loadingDialog: Dialog? = null
    /**
     * Bound to the calling thread's looper in loadInterstitialAd; it carries the timeout runnable,
     * so using it before any load call fails with an uninitialised lateinit.
     */
    private lateinit var handler: Handler
    /**
     * Reset to false just before show and set by either show callback, letting the runnable tell
     * whether the SDK answered within its one-second window.
     */
    private var someOpPerformed = false
    /**
     * Set only when showInterstitialAdNew receives a fail listener; the runnable calls the most
     * recently stored one.
     */
    private var failListener: (() -> Unit)? = null
    // Fallback: if neither show nor fail callback fired in time, treat the show as failed
    private val runnable = Runnable {
        showInterstitialAdLogDanish("checking safe operation ... ")
        if(!someOpPerformed){
            showInterstitialAdLogDanish("safe operation needed , performing")
            mInterstitialAd = null
            dismissLoadingDialog()
            failListener?.invoke()
        }else{
            showInterstitialAdLogDanish("safe operation not needed")
        }
    }
    /**
     * The reference is cleared only when the dialog was showing; any exception thrown by dismiss
     * is swallowed.
     */
    private fun dismissLoadingDialog() {
        try {
            if (loadingDialog != null && loadingDialog!!.isShowing) {
                loadingDialog?.dismiss()
                loadingDialog = null
            }
        } catch (ignore: Exception) {
        }
    }
    fun showInterstitialAdLogDanish(msg:String){
        Log.d("InterstitialAdLog", msg)
    }
    /**
     * Each call replaces the stored reference with a new dialog; setCancelable(false) keeps the
     * back key from closing it while the ad is pending.
     */
    private fun showLoadingDialog(activity: Activity) {
        loadingDialog = Dialog(activity, R.style.AppTheme)
        loadingDialog!!.setContentView(R.layout.dialog_resume_loading)
        loadingDialog!!.setCancelable(false)
        if (!loadingDialog!!.isShowing) {
            loadingDialog!!.show()
        }
    }

    /**
     * Tries interAdIdHigh first and requests interAdIdLow only after that load fails, so the two
     * requests never run together. The listener is called once, with the wrapper holding whichever
     * ad loaded or with null when both fail.
     */
    fun loadInterSplashPriorityAd(context: Context, interAdIdHigh: String, interAdIdLow: String, loadListener: ((ApInterstitialAd?) -> Unit)? = null){
        showInterstitialAdLogDanish("loadInterSplashPriority ...")
        var apInterstitialAd: ApInterstitialAd? = ApInterstitialAd()
        InterstitialAd.load(context,interAdIdHigh, AdRequest.Builder().build(),object :InterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                showInterstitialAdLogDanish("loadInterSplashPriority: HighAd failed error:$loadAdError")

                showInterstitialAdLogDanish("loadInterSplashPriority: loadLowInterstitialAd ...")
                InterstitialAd.load(context,interAdIdLow, AdRequest.Builder().build(),object :InterstitialAdLoadCallback() {
                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        showInterstitialAdLogDanish("LowAd failed error: $loadAdError")
                        apInterstitialAd = null
                        loadListener?.invoke(apInterstitialAd)
                    }
                    override fun onAdLoaded(ad: InterstitialAd) {
                        showInterstitialAdLogDanish("loadInterSplashPriority: LowAd successfully loaded")
                        apInterstitialAd?.interstitialAd = ad
                        loadListener?.invoke(apInterstitialAd)
                    }
                })
            }
            override fun onAdLoaded(ad: InterstitialAd) {
                showInterstitialAdLogDanish("loadInterSplashPriority: HighAd successfully loaded")
                apInterstitialAd?.interstitialAd = ad
                loadListener?.invoke(apInterstitialAd)
            }
        })
    }
    /**
     * Each load call rebinds the handler to the current thread's looper, which must exist or the
     * !! throws.
     */
    fun loadInterstitialAd(context: Context, interAdId: String) {
        handler = Handler(Looper.myLooper()!!)
        showInterstitialAdLogDanish("Loading Ad ...")
        InterstitialAd.load(context, interAdId, AdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                mInterstitialAd = null
                // failCounter lives in the companion, so it counts failures across calls. Starting
                // from 0, three consecutive failures make three loads, two of them retries, after
                // which it resets to 0 and stops. A success does not reset it.
                if (failCounter < 2) {
                    failCounter += 1
                    loadInterstitialAd(context, interAdId)
                } else {
                    failCounter = 0
                }
                showInterstitialAdLogDanish("Ad failed to load because $loadAdError")
            }
            override fun onAdLoaded(ad: InterstitialAd) {
                mInterstitialAd = ad
                showInterstitialAdLogDanish("Ad successfully loaded")
            }
        })
    }

    fun showInterSplashPriorityAd(activity: Activity, interstitialAdSplash: ApInterstitialAd?, successListener: (() -> Unit)? = null, failListener: (() -> Unit)? = null){
        // A missing or not-ready splash ad calls the success listener, so the caller moves on as
        // if the ad had closed.
        if (interstitialAdSplash == null || interstitialAdSplash.isNotReady()) {
            showInterstitialAdLogDanish("showHighOrLowInterstitialAd: ApInterstitialAd is not ready")
            successListener?.invoke()
            return
        }
        val adSplash = interstitialAdSplash.interstitialAd ?: return
        showInterstitialAdLogDanish("showHighOrLowInterstitialAd: Ad not null, show and set listener...")
        showLoadingDialog(activity)
        adSplash.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent()
                showInterstitialAdLogDanish("Ad closed by user")
                // Clearing the wrapper's ad keeps the same wrapper from being shown a second time.
                isInterstitialAdOnScreen = false
                interstitialAdSplash.interstitialAd = null
                successListener?.invoke()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                showInterstitialAdLogDanish("Ad failed to show")
                dismissLoadingDialog()
                failListener?.invoke()
            }

            override fun onAdShowedFullScreenContent() {
                super.onAdShowedFullScreenContent()
                showInterstitialAdLogDanish("Ad successfully showed")
                isInterstitialAdOnScreen = true
                isSplashShowed = true
                // Keeps the loading dialog up for 1.5 seconds after the ad appears.
                val handler = Handler(Looper.getMainLooper())
                handler.postDelayed({
                    dismissLoadingDialog()
                }, 1500L)
            }
        }
        // The show waits one second behind the dialog and happens only if the activity is at least
        // RESUMED. The activity must be an AppCompatActivity or the cast throws. When it is not
        // resumed, only the dialog is dismissed and no listener is called here.
        val handler = Handler()
        handler.postDelayed({
            if ((activity as AppCompatActivity).lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                showInterstitialAdLogDanish("RESUMED show add...")
                adSplash.show(activity)
            } else {
                showInterstitialAdLogDanish("not RESUMED show add...")
                dismissLoadingDialog()
            }
        }, 1000L)
    }

    fun showInterstitialAdNew(activity: Activity, interAdId: String, closeListener: (() -> Unit)? = null, failListener: (() -> Unit)? = null, showListener: (() -> Unit)? = null) {
        showInterstitialAdLogDanish("Showing Ad ...")
        // Read once into a local so the callbacks and the delayed show use the same ad even if
        // mInterstitialAd changes meanwhile.
        val interstitialAd = mInterstitialAd
        if (interstitialAd != null) {
            showInterstitialAdLogDanish("Ad is not null , Calling show and setting listener ...")
            showLoadingDialog(activity)
            interstitialAd.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent()
                    showInterstitialAdLogDanish("Ad closed by user")
                    // After dismissal the used ad is dropped and a new load starts for the same
                    // id, so the next call can show again.
                    mInterstitialAd = null
                    loadInterstitialAd(activity, interAdId)
                    isInterstitialAdOnScreen = false
                    closeListener?.invoke()
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    someOpPerformed = true
                    showInterstitialAdLogDanish("Ad failed to show")
                    mInterstitialAd = null
                    dismissLoadingDialog()
                    failListener?.invoke()
                }

                override fun onAdShowedFullScreenContent() {
                    super.onAdShowedFullScreenContent()
                    showInterstitialAdLogDanish("Ad successfully showed")
                    isInterstitialAdOnScreen = true
                    someOpPerformed = true
                    dismissLoadingDialog()
                    showListener?.invoke()
                }
            }
            // Shows 1.2 seconds after the loading dialog appears. With a fail listener, the
            // runnable is posted one second after show, and removeCallbacks first cancels any
            // earlier pending check. For example, if no callback has arrived by then,
            // someOpPerformed is still false, so the ad is cleared and the fail listener runs.
            val handler = Handler()
            handler.postDelayed({
                someOpPerformed = false
                interstitialAd.show(activity)
                if (failListener != null) {
                    showInterstitialAdLogDanish("applying safe listener ... ")
                    this.failListener = failListener
                    this@InterstitialAdClass.handler.removeCallbacks(runnable)
                    this@InterstitialAdClass.handler.postDelayed(runnable, 1000)
                }else{
                    showInterstitialAdLogDanish("safe listener not required ... ")
                }
            }, 1200L)
        } else {
            // With no ad ready, a load starts for next time and the fail listener is called at
            // once.
            showInterstitialAdLogDanish("Ad is null , not showing ...")
            loadInterstitialAd(activity, interAdId)
            failListener?.invoke()
        }
    }


    /**
     * Double-checked locking: the volatile instance is read without a lock and created at most
     * once inside synchronized.
     */
    companion object {
        @Volatile
        private var instance: InterstitialAdClass? = null
        var failCounter = 0
        fun getInstance(): InterstitialAdClass {
            return instance ?: synchronized(this) {
                instance ?: InterstitialAdClass().also { instance = it }
            }
        }
    }

}
