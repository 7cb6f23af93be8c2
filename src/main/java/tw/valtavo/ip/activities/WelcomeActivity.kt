/*
 * Shows a welcome screen where the user picks one of two cards before continuing, with an optional
 * native ad in flAdNative. When the device is online and not subscribed, and the remote flag
 * "welcome_native" is true, it observes the app-wide nativeWelcome LiveData and renders each
 * non-null ad. If "welcome_native_dup" is also true, it starts loading a second ad into
 * nativeWelcomeDup. A card tap switches the slot to the nativeWelcomeDup LiveData until a
 * duplicate has been shown, and it enables Continue. Continue then opens OnBoardingActivity or
 * HomeActivity, depending on introDone, and finishes.
 */
package tw.valtavo.ip.activities

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.enableEdgeToEdge
import com.google.android.gms.ads.nativead.NativeAd
import com.google.firebase.remoteconfig.get
import tw.valtavo.ip.ApplicationClass
import tw.valtavo.ip.R
import tw.valtavo.ip.ads.loadHighOrLowNativeAd
import tw.valtavo.ip.ads.showLoadedNativeAd
import tw.valtavo.ip.databinding.ActivityWelcomeBinding
import tw.valtavo.ip.extensions.beGone
import tw.valtavo.ip.extensions.beInvisible
import tw.valtavo.ip.extensions.getBaseConfig
import tw.valtavo.ip.extensions.hideNavigationBar
import tw.valtavo.ip.extensions.isNetworkAvailable
import tw.valtavo.ip.helper.adjustUiWithSDK

class WelcomeActivity : BaseClass<ActivityWelcomeBinding>() {

    /**
     * Read once here, then used by onCreate for the ad flags and by the Continue handler for
     * "welcome_screen".
     */
    private val remoteConfig = getRemoteConfig()

    /**
     * Becomes true only after a non-null duplicate ad has been rendered; from then on, card taps
     * stop calling showWelcomeNativeDupAd.
     */
    private var isNativeDupLoaded = false
    /**
     * Gates Continue: false until either card is tapped, and never reset afterwards.
     */
    private var isItemSelectionChanged = false


    override fun getViewBinding() = ActivityWelcomeBinding.inflate(this.layoutInflater)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            enableEdgeToEdge()
        }

        adjustUiWithSDK(binding)




        // Offline or subscribed users get no ad; beInvisible hides the slot but keeps its space in
        // the layout.
        if (isNetworkAvailable() && !getBaseConfig().isSubscribed) {

            val welcomeNative = remoteConfig.get("welcome_native").asBoolean()
            val welcomeNativeDup = remoteConfig.get("welcome_native_dup").asBoolean()

            if (welcomeNative) {
                // The observer is tied to this activity's lifecycle; if the instance or the
                // LiveData is null, nothing is observed.
                ApplicationClass.instance?.nativeWelcome?.observe(this) {

                    if (it != null) {
                        showWelcomeNativeAd(it)
                        // The duplicate ad is preloaded so it can replace this one after a selection
                        if (welcomeNativeDup) {
                            loadWelcomeNativeDupAd()
                        }
                    }
                    else{
                        binding.flAdNative.beInvisible()
                    }
                }
            }

        }
        else{
            binding.flAdNative.beInvisible()
        }

        // The two cards behave as a radio pair: each tap highlights its own card, clears the
        // other, and enables Continue.
        binding.cvSurfAnonymously.setOnClickListener {

            binding.cvSurfAnonymously.setCardBackgroundColor(resources.getColor(R.color.transparent_appcolor))
            binding.imvCheck1.setImageResource(R.drawable.ic_check_done)
            binding.cvProtectYourData.setCardBackgroundColor(resources.getColor(R.color.white))
            binding.imvCheck2.setImageResource(R.drawable.ic_check_empty)


                // Each tap re-subscribes until a duplicate is shown; the observer fires only once
                // nativeWelcomeDup holds a value.
                if (!isNativeDupLoaded) {
                    showWelcomeNativeDupAd()
                }


            isItemSelectionChanged = true
            binding.cvContinue.alpha = 1f


        }


        binding.cvProtectYourData.setOnClickListener {

            binding.cvProtectYourData.setCardBackgroundColor(resources.getColor(R.color.transparent_appcolor))
            binding.imvCheck2.setImageResource(R.drawable.ic_check_done)
            binding.cvSurfAnonymously.setCardBackgroundColor(resources.getColor(R.color.white))
            binding.imvCheck1.setImageResource(R.drawable.ic_check_empty)

                if (!isNativeDupLoaded) {
                    showWelcomeNativeDupAd()
                }


            isItemSelectionChanged = true
            binding.cvContinue.alpha = 1f
        }


        // Continue starts at half opacity and ignores taps until a card tap sets full alpha and
        // the selection flag.
        binding.cvContinue.alpha = 0.5f
        binding.cvContinue.setOnClickListener {
            if (!isItemSelectionChanged) {
                return@setOnClickListener
            }

            // Only the exact string "1" sets welcomeDone. Any other value leaves the flag
            // untouched.
            val welcomeScreenState = remoteConfig.get("welcome_screen").asString()
            if (welcomeScreenState == "1") {
                getBaseConfig().welcomeDone = true
            }
            // finish() after startActivity removes the welcome screen from the back stack, so Back
            // does not return here.
            if (!getBaseConfig().introDone)  startActivity(Intent(this, OnBoardingActivity::class.java))
            else
                startActivity(Intent(this, HomeActivity::class.java))
            finish()

        }

    }

    /**
     * Passes a high and a low ad unit ID to loadHighOrLowNativeAd; whatever the callback returns
     * is posted, so observers receive null when no ad is obtained.
     */
    private fun loadWelcomeNativeDupAd() {
        loadHighOrLowNativeAd(
            this,
            getString(R.string.native_welcome_dup_high),
            getString(R.string.native_welcome_dup_low),
        ) { nativeAd, adType ->
            Log.d("nativeAdFlow", "WelcomeDupLoaded: nativeAd:$nativeAd  adType:$adType")

            if (nativeAd != null) {
                ApplicationClass.instance?.nativeWelcomeDup?.postValue(nativeAd)
            } else {
                ApplicationClass.instance?.nativeWelcomeDup?.postValue(null)
            }

        }
    }

    private fun showWelcomeNativeAd(nativeAd: NativeAd) {
        Log.e("WelcomeTAG", "showWelcomeNativeAd 1")

        // Clears the container's background before the ad view is placed in it.
        binding.flAdNative.background = null
            showLoadedNativeAd(this, binding.flAdNative, R.layout.layout_native_large_new, nativeAd)

    }

    private fun showWelcomeNativeDupAd() {

            ApplicationClass.instance?.nativeWelcomeDup?.observe(this) {
                if (it != null) {
                    binding.flAdNative.background = null
                    showLoadedNativeAd(this, binding.flAdNative, R.layout.layout_native_large_new, it)
                    isNativeDupLoaded = true

                    }
                    else{
                        // A null duplicate collapses the slot with beGone, which frees its space,
                        // unlike the beInvisible used for the first ad.
                        binding.flAdNative.beGone()
                }
            }


    }


    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the navigation bar is hidden again each time the activity
        // returns to the foreground.
        hideNavigationBar(this, true)
    }
}
