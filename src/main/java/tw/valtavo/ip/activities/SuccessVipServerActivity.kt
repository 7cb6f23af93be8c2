/*
 * Shows a confirmation screen after a server unlock. For unsubscribed users who are online, it
 * fills a native ad slot with an ad already loaded by the application object. onCreate applies
 * edge-to-edge and the SDK layout adjustments before handling the ad. The button simply closes the
 * screen.
 */
package tw.valtavo.ip.activities

import android.os.Build
import android.os.Bundle
import androidx.activity.enableEdgeToEdge
import com.google.firebase.remoteconfig.get
import tw.valtavo.ip.ApplicationClass
import tw.valtavo.ip.R
import tw.valtavo.ip.ads.showLoadedNativeAd
import tw.valtavo.ip.databinding.ActivityAddConratulationVipServerBinding
import tw.valtavo.ip.extensions.baseConfig
import tw.valtavo.ip.extensions.beGone
import tw.valtavo.ip.extensions.beVisible
import tw.valtavo.ip.extensions.hideNavigationBar
import tw.valtavo.ip.extensions.isNetworkAvailable
import tw.valtavo.ip.helper.adjustUiWithSDK

class SuccessVipServerActivity : BaseClass<ActivityAddConratulationVipServerBinding>() {

    private val remoteConfig = getRemoteConfig()

    private fun handleNativeAd() {
        // The ad slot is hidden in three cases: offline, subscribed, or the remote flag is off.
        // Only when none of these holds is the shared ad observed.
        if (isNetworkAvailable(this) && !baseConfig.isSubscribed) {
            if (remoteConfig["congratulation_native"].asBoolean()) {
                // Observing with this activity as owner ties updates to its lifecycle. A null
                // value posted later hides the slot again.
                ApplicationClass.instance?.nativeCongratulation?.observe(this) { ad ->
                    if (ad != null) {
                        binding.flAdNative.beVisible()
                        binding.flAdNative.background = null
                        // The slot's background is cleared before the large native layout is
                        // filled with the loaded ad.
                        showLoadedNativeAd(this, binding.flAdNative, R.layout.layout_native_large_new, ad)
                    } else {
                        binding.flAdNative.beGone()
                    }
                }
            } else {
                binding.flAdNative.beGone()
            }
        } else {
            binding.flAdNative.beGone()
        }
    }

    override fun getViewBinding(): ActivityAddConratulationVipServerBinding {
        return ActivityAddConratulationVipServerBinding.inflate(layoutInflater)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            enableEdgeToEdge()
        }
        adjustUiWithSDK(binding)
        handleNativeAd()

        binding.gotItBtn.setOnClickListener {
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume rather than once in onCreate, so the bar is hidden again each time
        // the screen returns to the foreground.
        hideNavigationBar(this, true)
    }
}
