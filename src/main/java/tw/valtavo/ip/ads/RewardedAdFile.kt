/*
 * Exposes the shared RewardedAdClass instance as Activity extensions, passing the activity as this
 * and relaying each result to the caller unchanged.
 */
package tw.valtavo.ip.ads

import android.app.Activity
import com.google.android.gms.ads.rewarded.RewardedAd

fun Activity.loadAndReturnRewardAd(rewardAdId: String, adResult: (RewardedAd?) -> Unit) {
    RewardedAdClass.getInstance().loadAndReturnRewardAd(this, rewardAdId) {
        adResult.invoke(it)
    }
}

fun Activity.loadAndShowRewardedAd(adResult: (RewardedAdClass.Companion.STATES) -> Unit) {
    RewardedAdClass.getInstance().loadAndShowRewardedAd(this) {
        adResult.invoke(it)
    }
}

/**
 * Goes through showLoadedRewardAd, which shows a loading dialog and reports FALSE when the
 * activity is finishing or destroyed.
 */
fun Activity.showAdmobRewardedAd(rewardedAd: RewardedAd, adResult: (RewardedAdClass.Companion.STATES) -> Unit) {
    RewardedAdClass.getInstance().showLoadedRewardAd(this, rewardedAd) {
        adResult.invoke(it)
    }
}
