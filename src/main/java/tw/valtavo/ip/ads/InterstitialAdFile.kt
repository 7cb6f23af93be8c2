/*
 * Package-level entry points that forward to the shared InterstitialAdClass instance, plus global
 * flags that these functions and the ad callbacks share. The splash functions record when loading
 * has finished and check process and splash state before showing. This lets
 * checkInterSplashPriorityFail later show a loaded splash ad that was never displayed.
 */
package tw.valtavo.ip.ads

import android.app.Activity
import android.content.Context
import android.util.Log

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner

/**
 * Global state shared with InterstitialAdClass, which sets the on-screen and splash-shown flags
 * from its show callbacks.
 */
var isInterstitialAdOnScreen: Boolean = false
var isInterstitialRecentClosed: Boolean =false
var isSplashLoadFinished = false
var isSplashShowed = false
val TAG = "splashTag"
fun Context.loadAdmobInterstitial(interAdId: String) {
    InterstitialAdClass.getInstance().loadInterstitialAd(this, interAdId)
}
/**
 * Sets isSplashLoadFinished when the load listener fires, whether the wrapper holds an ad or is
 * null.
 */
fun Activity.loadInterSplashPriority(interAdIdHigh: String, interAdIdLow: String, successListener: ((ApInterstitialAd?) -> Unit)? = null) {
    InterstitialAdClass.getInstance().loadInterSplashPriorityAd(this, interAdIdHigh,interAdIdLow) {
        isSplashLoadFinished = true
        successListener?.invoke(it)
    }
}
fun Activity.showInterSplashPriorityAd(interstitialAdSplash:ApInterstitialAd?, successListener: (() -> Unit)? = null, failListener: (() -> Unit)? = null) {
    // Checks the whole process's lifecycle rather than this activity's; when the process is not
    // resumed, the fail listener runs without any attempt to show.
    if (ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)){
        InterstitialAdClass.getInstance().showInterSplashPriorityAd(this, interstitialAdSplash, successListener, failListener)
    }else{
        Log.d(TAG,"showHighAdmobInterstitial: !!Lifecycle.State.RESUMED")
        failListener?.invoke()
    }
}

fun Activity.checkInterSplashPriorityFail(interstitialAdSplash:ApInterstitialAd?,  successListener: (() -> Unit)? = null){
    if (!isSplashLoadFinished){
        Log.d(TAG,"checkInterSplashPriorityFail: isSplashLoadFinished=false")
        return
    }else{
        if (isSplashShowed){
            Log.d("MySplashActivity","checkInterSplashPriorityFail: IsSplash Showed")
            return
        }
        // Passes successListener as both listeners, so success and failure lead to the same
        // continuation.
        InterstitialAdClass.getInstance().showInterSplashPriorityAd(this, interstitialAdSplash, successListener, successListener)
    }


}

fun Activity.showAdmobInterstitial(
    interAdId: String,
    closeListener: (() -> Unit)? = null,
    failListener: (() -> Unit)? = null,
    showListener: (() -> Unit)? = null
) {
    InterstitialAdClass.getInstance().showInterstitialAdNew(this, interAdId, closeListener,failListener, showListener)
}
