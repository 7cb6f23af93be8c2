/*
 * Loads and shows Google Mobile Ads rewarded ads through one lazily created shared instance. One
 * path loads an ad and hands it, or null, back to the caller. Another loads an ad and shows it at
 * once behind a loading dialog. Two show methods present an ad that is already loaded. All paths
 * share the mutable state field, which moves from LOADED to IN_PROGRESS to EARNED as the SDK
 * reports the ad shown and the reward given, and the dismissal callback reads it to tell the
 * listener the outcome before resetting it to FALSE. The dialog field is shared too, so a later
 * call replaces the dialog an earlier call would dismiss.
 */
package tw.valtavo.ip.ads

import android.app.Activity
import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import tw.valtavo.ip.R
import tw.valtavo.ip.extensions.isNetworkAvailable

class RewardedAdClass {
    companion object {
        private var instance: RewardedAdClass? = null

        /**
         * Double-checked creation: the first null check skips the lock on later calls, and the
         * second check inside synchronized ensures racing threads still create only one instance.
         */
        fun getInstance(): RewardedAdClass = instance ?: synchronized(this) {
            instance ?: RewardedAdClass().also { instance = it }
        }
        /**
         * FALSE covers no network, a failed load or show, and the reset after dismissal. LOADED is
         * set before showing, IN_PROGRESS once the ad is on screen, and EARNED when the reward
         * callback runs.
         */
        enum class STATES { FALSE, IN_PROGRESS, LOADED, EARNED }
        val FALSE = STATES.FALSE
        val IN_PROGRESS = STATES.IN_PROGRESS
        val EARNED = STATES.EARNED
    }

    private fun showTagRewarded(msg: String) {
        Log.d(TAG, msg)
    }

    private val TAG = "RewardedAdClass"
    var state = STATES.FALSE
    private var rewardedAd: RewardedAd? = null
    private var dialog: ResumeLoadingDialog? = null

    /**
     * Checked before showing the loading dialog, so no window is attached to an activity that is
     * finishing or destroyed.
     */
    fun Activity.isValid(): Boolean = !isFinishing && !isDestroyed

    fun loadAndReturnRewardAd(
        activity: Activity,
        rewardAdId: String,
        listener: (RewardedAd?) -> Unit
    ) {
        // When offline, the listener gets null at once and nothing is requested, so callers cannot
        // tell "offline" apart from a failed load.
        val isNetworkAvailable = activity.isNetworkAvailable()
        if (!isNetworkAvailable) {
            showTagRewarded("loadAndReturnRewardAd: internet not available")
            listener(null)
            return
        }
        val adRequest = AdRequest.Builder().build()
        RewardedAd.load(activity, rewardAdId, adRequest, object : RewardedAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                showTagRewarded("loadAndReturnRewardAd: onAdFailedToLoad")
                listener(null)
            }
            override fun onAdLoaded(rewardedAd: RewardedAd) {
                showTagRewarded("loadAndReturnRewardAd: onAdLoaded")
                listener(rewardedAd)
            }
        })
    }

    fun loadAndShowRewardedAd(activity: Activity, listener: (STATES) -> Unit) {
        val isNetworkAvailable = activity.isNetworkAvailable()
        if (!isNetworkAvailable) {
            showTagRewarded("internet not available")
            state = STATES.FALSE
            listener(state)
            return
        }
        // The dialog stays up during loading and is dismissed either on load failure or when
        // showRewardAd reports its result.
        dialog = ResumeLoadingDialog(activity).apply {
            show()
        }
        val adRequest = AdRequest.Builder().build()
        RewardedAd.load(
            activity,
            activity.getString(R.string.REWARDED_AD_UNIT_ID),
            adRequest,
            object : RewardedAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    showTagRewarded("Rewarded Ad Fail to load")
                    dialog?.dismiss()
                    state = STATES.FALSE
                    listener(state)
                }

                override fun onAdLoaded(loadedAd: RewardedAd) {
                    rewardedAd = loadedAd
                    state = STATES.LOADED
                    // showRewardAd calls back on dismissal or on a show failure, and only then is
                    // the dialog closed and the outcome passed on.
                    showRewardAd(activity, loadedAd) {
                        dialog?.dismiss()
                        listener(it)
                    }
                    showTagRewarded("Rewarded Ad loaded successfully")
                }
            })
    }

    fun showLoadedRewardAd(
        activity: Activity,
        rewardedAd: RewardedAd,
        listener: (STATES) -> Unit
    ) {
        showTagRewarded("nowLoadAndShowRewardAgainRequest function called")
        // LOADED is set before the activity check, so on an invalid activity the field stays
        // LOADED while the listener receives FALSE.
        state = STATES.LOADED
        if (activity.isValid()) {
            dialog = ResumeLoadingDialog(activity)
            dialog?.show()
        } else {
            listener(STATES.FALSE)
            return
        }

        rewardedAd.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent()

                showTagRewarded("onAdDismissedFullScreenContent")

                // The listener is called before the reset. If the reward callback ran, it receives
                // EARNED. If the user closed the ad early, it receives IN_PROGRESS.
                listener(state)
                state = STATES.FALSE

                dialog?.dismiss()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                super.onAdFailedToShowFullScreenContent(adError)

                showTagRewarded("onAdFailedToShowFullScreenContent")

                // Here the listener gets the state as it stood at failure, normally LOADED, and
                // FALSE is set only afterwards.
                listener(state)
                state = STATES.FALSE

                dialog?.dismiss()
            }

            override fun onAdShowedFullScreenContent() {
                super.onAdShowedFullScreenContent()

                showTagRewarded("onAdShowedFullScreenContent")

                state = STATES.IN_PROGRESS
            }
        }
        // The reward lambda only records EARNED; the dismissal callback is what reports it to the
        // listener.
        rewardedAd.show(activity) {
            state = STATES.EARNED
            dialog?.dismiss()
        }
    }

    fun showRewardAd(
        ctx: Activity,
        rewardedAd: RewardedAd,
        listener: (STATES) -> Unit
    ) {
        showTagRewarded("nowLoadAndShowRewardAgainRequest function called")
        state = STATES.LOADED

        rewardedAd.setFullScreenContentCallback(object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent()

                showTagRewarded("onAdDismissedFullScreenContent")

                listener(state)
                state = STATES.FALSE
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                super.onAdFailedToShowFullScreenContent(adError)

                showTagRewarded("onAdFailedToShowFullScreenContent")

                // Unlike showLoadedRewardAd, the reset comes before the listener here, so a show
                // failure reports FALSE.
                state = STATES.FALSE
                listener(state)
            }

            override fun onAdShowedFullScreenContent() {
                super.onAdShowedFullScreenContent()

                showTagRewarded("onAdShowedFullScreenContent")

                state = STATES.IN_PROGRESS
            }
        })

        // No dialog is handled here; loadAndShowRewardedAd closes its own dialog in the listener
        // it passes.
        rewardedAd.show(ctx) {
            state = STATES.EARNED
        }
    }
}
