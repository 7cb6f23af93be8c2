package tw.valtavo.ip.ads

import android.content.Context
import android.os.Build
import android.util.DisplayMetrics
import android.view.Display
import android.widget.FrameLayout
import androidx.annotation.RequiresApi
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

private fun androidVersionIs11OrAbove(): Boolean {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
}

private fun getAdSize(context: Context): AdSize {
    // Determine the screen width (less decorations) to use for the ad width.
    val outMetrics: DisplayMetrics = findRelevantOutMetrics(context)
    val widthPixels = outMetrics.widthPixels.toFloat()
    val density = outMetrics.density
    // Pixels are converted to dp, e.g. 1080 px at density 2.75 gives 392 dp.
    val adWidth = (widthPixels / density).toInt()

    // Get adaptive ad size and return for setting on the ad view.
    return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth)
}

@Suppress("DEPRECATION")
private fun findRelevantOutMetrics(context: Context): DisplayMetrics {
    // API 30 and above read real metrics from the context's display; older versions use the
    // resources' metrics.
    return if (androidVersionIs11OrAbove()) {
        getOutMetricsForApiLevel30orAbove(context)
    } else {
        getOutMetricsForOtherVersions(context)
    }
}

@RequiresApi(Build.VERSION_CODES.R)
private fun getOutMetricsForApiLevel30orAbove(context: Context): DisplayMetrics {
    val display: Display? = context.display
    return DisplayMetrics().also {
        // With a null display the metrics object is returned unfilled.
        display?.getRealMetrics(it)
    }
}

private fun getOutMetricsForOtherVersions(context: Context): DisplayMetrics {
    val resources = context.resources
    return resources.displayMetrics
}

private fun setAdListener(
    admobView: AdView,
    container: FrameLayout,
    adCallBack: (BannerState) -> Unit,
) {
    admobView.adListener = object : AdListener() {
        // On failure the container is left untouched.
        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
            // Code to be executed when an ad request fails.
            adCallBack(BannerState.FAILED)
        }

        override fun onAdLoaded() {
            // Code to be executed when an ad finishes loading.
            adCallBack(BannerState.LOADED)
            // The callback has already run, so during LOADED the container still holds its
            // previous children.
            container.removeAllViews()
            container.addView(admobView)
        }
    }
}

/**
 * adCallBack is optional; without it, load results are dropped.
 */
fun showBannerAdmob(
    container: FrameLayout,
    context: Context,
    bannerId: String,
    adCallBack: ((BannerState) -> Unit)? = null,
) {
    // Create an AdView and set the ad unit ID on it.
    val admobView = AdView(context)
    admobView.adUnitId = bannerId
    // The adaptive size follows the current orientation, so it matches only the orientation at the
    // time of this call.
    admobView.adSize = getAdSize(context)

    val adRequest = AdRequest.Builder().build()

    // Set the adListener to handle different ad events.
    setAdListener(admobView, container) { bannerState ->
        adCallBack?.invoke(bannerState)
    }
    admobView.loadAd(adRequest)
}
