/*
 * Shows a native ad on the first onboarding page and starts loading the shared full-screen
 * onboarding native ad. onViewCreated checks the network and two remote config flags. It then
 * watches the app-wide nativeOnBoarding1 value and shows each ad that arrives. Showing an ad also
 * registers a lifecycle observer, which loads a fresh ad on later resumes through
 * loadNativeOnBoarding1Ad. That observer and the load callback share the isNativeAdLoading and
 * isFirstResume flags. Every path of the full-screen load posts either an ad or null to
 * nativeOnBoardingFullScreenAd, so that value is always settled.
 */
package tw.valtavo.ip.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.android.gms.ads.nativead.NativeAd
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.get
import tw.valtavo.ip.ApplicationClass
import tw.valtavo.ip.R
import tw.valtavo.ip.ads.loadAndReturnAd
import tw.valtavo.ip.ads.loadHighOrLowNativeAd
import tw.valtavo.ip.ads.showLoadedNativeAd
import tw.valtavo.ip.databinding.FragmentHelp1Binding
import tw.valtavo.ip.extensions.beInvisible
import tw.valtavo.ip.extensions.isNetworkAvailable

class OnboardingFragment1 : BaseFragment() {
    private lateinit var binding: FragmentHelp1Binding
    private val remoteConfig: FirebaseRemoteConfig = getRemoteConfig()


    /**
     * The observer reacts to each event's target state, not the event itself. The first RESUMED is
     * skipped because the ad just shown came preloaded. Later resumes request a replacement ad.
     */
    private fun handleFragNativeAdLoading() {

        // Add an observer to the lifecycle
        lifecycle.addObserver(object : LifecycleEventObserver {

            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                when (event.targetState) {
                    Lifecycle.State.RESUMED -> {
                        // A request already in flight blocks a second one until its callback
                        // clears the flag.
                        if (isNativeAdLoading) {
                            Log.w("NATIVE1=>>>", "onStateChanged: NativeAdisLoading...")
                            return
                        }
                        Log.d("NATIVE1=>>>", "onStateChanged: RESUMED loadNativeAd frag1")
                        // If the observer is added while the fragment is already resumed, it
                        // receives ON_RESUME right away. That first delivery only flips the flag,
                        // so the next resume reloads.
                        if (isFirstResume) {
                            isFirstResume = false
                            Log.d("NATIVE1=>>>", "onStateChanged:frag1 firstResume skip")
                            return
                        }
                        when {
                            // When offline, nothing happens and the loading flag stays false, so a
                            // later resume retries.
                            requireActivity().isNetworkAvailable() -> {
                                isNativeAdLoading = true
                                loadNativeOnBoarding1Ad()
                            }
                        }
                    }
                    // ON_DESTROY targets DESTROYED, so the observer detaches itself here.
                    Lifecycle.State.DESTROYED -> {
                        Log.d("NATIVE1=>>>", "onStateChanged: DESTROYED")
                        // Remove the observer when the lifecycle is destroyed
                        lifecycle.removeObserver(this)
                    }
                    else -> {

                    }
                }
            }
        })
    }

    /**
     * Passes two unit IDs to loadHighOrLowNativeAd and posts whatever the callback returns.
     * postValue accepts calls from any thread and delivers to observers on the main thread.
     */
    private fun loadFullScreenNativeAd() {
        if (requireActivity().isNetworkAvailable()) {
            loadHighOrLowNativeAd(
                requireActivity(), getString(R.string.native_full_scr_high),
                getString(R.string.native_full_scr_low),
            ) { ad, adType ->
                Log.d("nativeFullScrLog", "native_full_scr: nativeAd:$ad  adType:$adType")
                if (ad != null) {
                    Log.d("nativeFullScrLog", "boardingFrag1: loadFullScreenNativeAd: onNativeAdLoaded")
                    ApplicationClass.instance?.nativeOnBoardingFullScreenAd?.postValue(ad)
                } else {
                    Log.d("nativeFullScrLog", "boardingFrag1: loadFullScreenNativeAd: onAdFailedToLoad")
                    // Posting null on failure lets observers of the shared value stop waiting
                    // instead of holding an old ad.
                    ApplicationClass.instance?.nativeOnBoardingFullScreenAd?.postValue(null)

                }
            }
        } else {
            Log.d("nativeFullScrLog", "boardingFrag1: loadFullScreenNativeAd: network or consent issue failed")
            ApplicationClass.instance?.nativeOnBoardingFullScreenAd?.postValue(null)

        }
    }

    /**
     * Set to true just before a request and cleared in both branches of its callback.
     */
    var isNativeAdLoading = false
    private fun loadNativeOnBoarding1Ad() {
        loadAndReturnAd(
            requireActivity(),
            getString(R.string.Native_Onboarding_new)
        ) { nativeAd ->
            if (nativeAd != null) {
                // Clearing isFirstResume here means the next resume triggers a new load even if
                // the skip never happened.
                isFirstResume = false
                isNativeAdLoading = false
                // The callback can arrive after the fragment is detached, when requireActivity
                // would throw, so the ad is only shown while attached.
                if (activity != null && isAdded) {
                    showLoadedNativeAd(requireActivity(), binding.flAdNative,R.layout.layout_native_large_new,nativeAd)
                } else {
                    Log.e(
                        "NATIVE1=>>>",
                        "onNativeAdLoaded: *** not attached ***"
                    )
                }
            } else {
                Log.d("NATIVE1=>>>", "Native_Onboarding_new_high: onAdFailedToLoad")
                isFirstResume = false
                isNativeAdLoading = false

            }
        }
    }
    var isFirstResume = true

    private fun showOnBoardingNativeAd(nativeAd: NativeAd) {
        if (activity != null && isAdded) {
            Log.e("NATIVE1=>>>", "showOnBoardingNativeAd 1")
            showLoadedNativeAd(requireActivity(), binding.flAdNative,R.layout.layout_native_large_new,nativeAd)
        } else {
            Log.e(
                "NATIVE1=>>>",
                "onNativeAdLoaded: *** not attached ***"
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // binding is lateinit and assigned here, so every method that touches it may run only
        // after onCreateView.
        binding = FragmentHelp1Binding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Offline, the ad slot is hidden and the full-screen value is settled to null.
        if (requireActivity().isNetworkAvailable()) {
            if (remoteConfig["onboarding_native_1"].asBoolean()) {
                // Observing with viewLifecycleOwner stops delivery when the view is destroyed, so
                // binding is not touched after that.
                ApplicationClass.instance?.nativeOnBoarding1?.observe(viewLifecycleOwner) { ad ->
                    if (ad != null) {
                        // Removes the placeholder background once a real ad fills the frame.
                        binding.flAdNative.background = null
                        showOnBoardingNativeAd(ad)
                        handleFragNativeAdLoading()
                    } else {
                        binding.flAdNative.beInvisible()
                    }
                }
            } else {
                binding.flAdNative.beInvisible()

            }

            // When this flag is off, no request is made, but null is still posted so consumers see
            // a final value.
            if (remoteConfig["native_onboarding_full_scr"].asBoolean()) {
                loadFullScreenNativeAd()
            } else {
                Log.d("nativeFullScrLog", "boardingFrag1: remote is off don't load ad")
                ApplicationClass.instance?.nativeOnBoardingFullScreenAd?.postValue(null)
            }
        } else {
            binding.flAdNative.beInvisible()
            ApplicationClass.instance?.nativeOnBoardingFullScreenAd?.postValue(null)
        }

    }
}
