/*
 * Keeps at most one app-open ad loaded and shows it when the whole process comes back to the
 * foreground. initialize registers this object once, both for activity callbacks, which track the
 * last started activity, and for process lifecycle events, whose ON_START calls showAdIfAvailable
 * on that activity. Loading and showing share the appOpenAd, isLoadingAd and isShowingAd state. A
 * dismissed or failed ad is dropped, and a new load starts at once. canUseAds is checked both
 * before loading and before showing.
 */
package tw.valtavo.ip.ads

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.get
import com.google.firebase.remoteconfig.remoteConfig
import tw.valtavo.ip.R
import tw.valtavo.ip.activities.SplashActivity
import tw.valtavo.ip.extensions.baseConfig
import tw.valtavo.ip.extensions.isNetworkAvailable

/**
 * App-open ads: one is kept loaded and shown each time the app comes back to the foreground,
 * while the app_open flag is on, the user is not subscribed and no interstitial is on screen.
 */
object OpenApp : Application.ActivityLifecycleCallbacks, LifecycleEventObserver {
    private const val TAG = "OpenApp"
    /**
     * Null until initialize runs; canUseAds and loadAd do nothing while it is null.
     */
    private var application: Application? = null
    private var appOpenAd: AppOpenAd? = null
    private var isLoadingAd = false
    private var isShowingAd = false
    /**
     * The activity the ad is shown over; it is cleared when that activity is destroyed, so no
     * destroyed screen is kept.
     */
    private var currentActivity: Activity? = null

    fun initialize(application: Application) {
        // Registered once per process; later calls only make sure an ad is loading.
        if (this.application == null) {
            this.application = application
            application.registerActivityLifecycleCallbacks(this)
            ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        }
        loadAd()
    }

    private fun canUseAds(): Boolean {
        val app = application ?: return false
        // All three conditions must hold. For example, a subscriber who has a network and the flag
        // on gets no ad.
        return !app.baseConfig.isSubscribed && app.isNetworkAvailable() &&
                Firebase.remoteConfig["app_open"].asBoolean()
    }

    private fun loadAd() {
        val app = application ?: return
        // Skips a second load while one is in flight or an ad is already held. A held ad is kept
        // even when canUseAds later turns false; it is simply not shown.
        if (isLoadingAd || appOpenAd != null || !canUseAds()) return
        isLoadingAd = true
        AppOpenAd.load(app, app.getString(R.string.app_open_ad_id), AdRequest.Builder().build(),
            object : AppOpenAd.AppOpenAdLoadCallback() {
                override fun onAdLoaded(ad: AppOpenAd) {
                    Log.d(TAG, "onAdLoaded")
                    appOpenAd = ad
                    isLoadingAd = false
                }

                // Only the flag is cleared; the next foreground return calls loadAd again through
                // showAdIfAvailable.
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    Log.d(TAG, "onAdFailedToLoad: ${loadAdError.message}")
                    isLoadingAd = false
                }
            })
    }

    private fun showAdIfAvailable(activity: Activity) {
        // The splash screen runs its own interstitial.
        if (isShowingAd || isInterstitialAdOnScreen || activity is SplashActivity) return
        val ad = appOpenAd
        // No ad yet, so a load starts now for the next foreground return instead of waiting on
        // this one.
        if (ad == null || !canUseAds()) {
            loadAd()
            return
        }
        ad.setFullScreenContentCallback(object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                appOpenAd = null
                isShowingAd = false
                loadAd()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                Log.d(TAG, "onAdFailedToShowFullScreenContent: ${adError.message}")
                appOpenAd = null
                isShowingAd = false
                loadAd()
            }
        })
        // Set before show, so a second ON_START while the ad is up does nothing and
        // onActivityStarted stops replacing currentActivity.
        isShowingAd = true
        ad.show(activity)
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_START) {
            currentActivity?.let { showAdIfAvailable(it) }
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {
        // While an ad is showing, started activities are not recorded, so the activity the ad was
        // shown over stays the target.
        if (!isShowingAd) currentActivity = activity
    }

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        if (currentActivity == activity) currentActivity = null
    }
}
