package tw.valtavo.ip.ads

import android.app.Activity
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import tw.valtavo.ip.R
import tw.valtavo.ip.extensions.beGone
import tw.valtavo.ip.extensions.beVisible
import tw.valtavo.ip.extensions.isNetworkAvailable

private const val NATIVE_TAG = "nativeAdFlow"

/**
 * Loads one native ad; callBack gets the ad, or null when offline or when loading fails.
 */
fun loadAndReturnAd(activity: Activity, nativeAdId: String, callBack: (NativeAd?) -> Unit) {
    if (!activity.isNetworkAvailable()) {
        callBack(null)
        return
    }
    val adLoader = AdLoader.Builder(activity, nativeAdId)
        .forNativeAd { nativeAd ->
            Log.d(NATIVE_TAG, "loadAndReturnAd: onNativeAdLoaded")
            callBack(nativeAd)
        }
        .withAdListener(object : AdListener() {
            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                Log.d(NATIVE_TAG, "loadAndReturnAd: onAdFailedToLoad ${loadAdError.message}")
                callBack(null)
            }
        })
        .build()
    adLoader.loadAd(AdRequest.Builder().build())
}

@JvmName("loadAndReturnAdOf")
fun Activity.loadAndReturnAd(nativeAdId: String, callBack: (NativeAd?) -> Unit) =
    loadAndReturnAd(this, nativeAdId, callBack)

/**
 * Tries the high id first and the low id only when it fails. callBack gets the ad with "high" or
 * "low", or null with "none" when both fail.
 */
fun loadHighOrLowNativeAd(
    activity: Activity,
    nativeAdIdHigh: String,
    nativeAdIdLow: String,
    callBack: (nativeAd: NativeAd?, adType: String) -> Unit
) {
    loadAndReturnAd(activity, nativeAdIdHigh) { highAd ->
        if (highAd != null) {
            callBack(highAd, "high")
        } else {
            loadAndReturnAd(activity, nativeAdIdLow) { lowAd ->
                if (lowAd != null) callBack(lowAd, "low") else callBack(null, "none")
            }
        }
    }
}

/**
 * Inflates the native ad layout (root NativeAdView with ad_headline, ad_body and
 * ad_call_to_action), fills it from the ad and puts it into the frame in place of its content.
 */
fun showLoadedNativeAd(activity: Activity, frame: ViewGroup, layout: Int, nativeAd: NativeAd) {
    val adView = LayoutInflater.from(activity).inflate(layout, frame, false) as NativeAdView
    val headline = adView.findViewById<TextView>(R.id.ad_headline)
    val body = adView.findViewById<TextView>(R.id.ad_body)
    val callToAction = adView.findViewById<Button>(R.id.ad_call_to_action)
    adView.setHeadlineView(headline)
    adView.setBodyView(body)
    adView.setCallToActionView(callToAction)

    headline.text = nativeAd.headline
    if (nativeAd.body == null) {
        body.beGone()
    } else {
        body.text = nativeAd.body
        body.beVisible()
    }
    if (nativeAd.callToAction == null) {
        callToAction.beGone()
    } else {
        callToAction.text = nativeAd.callToAction
        callToAction.beVisible()
    }
    adView.setNativeAd(nativeAd)

    frame.removeAllViews()
    frame.addView(adView)
}

@JvmName("showLoadedNativeAdOf")
fun Activity.showLoadedNativeAd(frame: ViewGroup, layout: Int, nativeAd: NativeAd) =
    showLoadedNativeAd(this, frame, layout, nativeAd)

/**
 * Loads a native ad and shows it in the frame; the frame is hidden when no ad comes.
 */
fun loadAndShowNativeAd(activity: Activity, frame: ViewGroup, layout: Int, nativeAdId: String) {
    loadAndReturnAd(activity, nativeAdId) { nativeAd ->
        if (nativeAd != null) {
            showLoadedNativeAd(activity, frame, layout, nativeAd)
        } else {
            frame.beGone()
        }
    }
}

@JvmName("loadAndShowNativeAdOf")
fun Activity.loadAndShowNativeAd(frame: ViewGroup, layout: Int, nativeAdId: String) =
    loadAndShowNativeAd(this, frame, layout, nativeAdId)
