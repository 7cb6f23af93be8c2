/*
 * Drives the second onboarding page: shows a looping swipe hint and arranges two native ads
 * through shared LiveData on ApplicationClass. On view creation it reads the full-screen ad holder
 * once and loads a new ad only if the holder is null. It also decides whether to load the ad that
 * OnboardingFragment3 displays. Each path is gated by a Remote Config boolean, and the third-page
 * path also needs a network; every path that skips or fails posts null so observers receive a
 * definite value.
 */
package tw.valtavo.ip.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.get
import com.google.firebase.remoteconfig.remoteConfig
import tw.valtavo.ip.ApplicationClass
import tw.valtavo.ip.R
import tw.valtavo.ip.ads.loadAndReturnAd
import tw.valtavo.ip.ads.loadHighOrLowNativeAd
import tw.valtavo.ip.databinding.FragmentHelp2Binding
import tw.valtavo.ip.extensions.beInvisible
import tw.valtavo.ip.extensions.beVisible
import tw.valtavo.ip.extensions.isNetworkAvailable

class OnboardingFragment2 : BaseFragment() {
    private lateinit var binding: FragmentHelp2Binding
    /**
     * Flags are read with asBoolean(); a key with no value reads as false, so an unset flag keeps
     * that ad off.
     */
    private val remoteConfig: FirebaseRemoteConfig = Firebase.remoteConfig

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        binding = FragmentHelp2Binding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Reacts to the first value only; the observer removes itself afterwards
        ApplicationClass.instance?.nativeOnBoardingFullScreenAd?.observe(viewLifecycleOwner) { ad ->

            if (ad != null) {
                Log.d(
                    "nativeFullScrLog",
                    "boardingFrag2: nativeOnBoardingFullScreenAd is not null"
                )
            } else {
                Log.d(
                    "nativeFullScrLog",
                    "boardingFrag2: nativeOnBoardingFullScreenAd is null"
                )
                // A non-null ad already in the holder is reused, so a request is made only when
                // nothing is stored.
                loadFullScreenNativeAd()
            }
            binding.swipeLyt.beVisible()
            startSwipeLoading()
            // This drops every observer this owner has on the LiveData, this one included, so a
            // value posted later by loadFullScreenNativeAd never re-enters this block.
            ApplicationClass.instance?.nativeOnBoardingFullScreenAd?.removeObservers(
                viewLifecycleOwner
            )
        }

        // Offline or with the flag off, null is posted at once, and OnboardingFragment3's observer
        // then hides its ad container.
        if (requireActivity().isNetworkAvailable()) {
            if (remoteConfig["onboarding_native_3"].asBoolean()) {
                loadTutorialNativeAds()
            } else ApplicationClass.instance?.nativeOnBoarding3?.postValue(null)
        } else ApplicationClass.instance?.nativeOnBoarding3?.postValue(null)

    }

    private fun loadFullScreenNativeAd() {
        if (remoteConfig["native_onboarding_full_scr"].asBoolean()) {
            requireActivity().let {
                loadHighOrLowNativeAd(
                    it, getString(R.string.native_full_scr_high), getString(R.string.native_full_scr_low)
                ) { nativeAd, adType ->
                    Log.d("nativeFullScrLog", "native_full_scr: nativeAd:$nativeAd  adType:$adType")
                    if (nativeAd != null) {
                        Log.d("nativeFullScrLog", "boardingFrag1: loadFullScreenNativeAd: onNativeAdLoaded")
                        // The observer above is already removed by now, so the swipe hint is shown
                        // and restarted here directly.
                        ApplicationClass.instance?.nativeOnBoardingFullScreenAd?.postValue(nativeAd)
                        binding.swipeLyt.beVisible()
                        startSwipeLoading()
                    } else {
                        Log.d("nativeFullScrLog", "boardingFrag1: loadFullScreenNativeAd: onAdFailedToLoad")
                        ApplicationClass.instance?.nativeOnBoardingFullScreenAd?.postValue(null)
                        // The observer also calls beVisible, so whether the hint ends up hidden
                        // depends on this callback arriving after that call.
                        binding.swipeLyt.beInvisible()
                    }
                }
            }
        } else {
            Log.d("nativeFullScrLog", "boardingFrag2: remote is off don't load ad")
            ApplicationClass.instance?.nativeOnBoardingFullScreenAd?.postValue(null)
        }
    }

    /**
     * Publishes the loaded ad, or null on failure, in nativeOnBoarding3, where OnboardingFragment3
     * displays it.
     */
    private fun loadTutorialNativeAds() {
        requireActivity().let {
            loadAndReturnAd(it, getString(R.string.Native_Onboarding_new_3), callBack = { nativeAd ->
                if (nativeAd != null) {
                    Log.d("NATIVE2=>>>", "boardingFrag1: loadFullScreenNativeAd: onNativeAdLoaded")
                    ApplicationClass.instance?.nativeOnBoarding3?.postValue(nativeAd)
                } else {
                    Log.d("NATIVE2=>>>", "boardingFrag1: loadFullScreenNativeAd: onAdFailedToLoad")
                    ApplicationClass.instance?.nativeOnBoarding3?.postValue(null)
                }
            })
        }
    }

    /**
     * Calling this again, as the success path does after the observer, repeats the same setup and
     * replays the animation.
     */
    private fun startSwipeLoading() {
        binding.run {
            swipeAnimation.setAnimation("onboard_swipe_anim.json")
            swipeAnimation.loop(true)
            swipeAnimation.playAnimation()
        }
    }
}
