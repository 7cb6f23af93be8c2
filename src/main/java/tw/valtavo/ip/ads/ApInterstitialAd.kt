package tw.valtavo.ip.ads

import com.google.android.gms.ads.interstitial.InterstitialAd

/**
 * Holds a loaded interstitial until it is shown; empty once shown or when loading failed.
 */
class ApInterstitialAd {
    var interstitialAd: InterstitialAd? = null

    fun isNotReady(): Boolean = interstitialAd == null
}
