/*
 * Onboarding page that shows a full-screen native ad taken from a value held on
 * ApplicationClass.instance, and shows dataLyt instead when that value is null. When an ad is
 * present it also watches the view lifecycle, so each resume after the first loads a fresh ad into
 * the same container. isNativeAdLoaded, set by that observer, decides in onResume whether the host
 * is told to show its Next button. The host must implement OnShowNextButtonsListener, or onAttach
 * throws.
 */
package tw.valtavo.ip.fragments

import android.content.Context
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
import tw.valtavo.ip.ApplicationClass
import tw.valtavo.ip.R
import tw.valtavo.ip.ads.loadHighOrLowNativeAd
import tw.valtavo.ip.ads.showLoadedNativeAd
import tw.valtavo.ip.databinding.FragmentOnboardingFullScreenAdBinding
import tw.valtavo.ip.extensions.beGone
import tw.valtavo.ip.extensions.beVisible
import tw.valtavo.ip.extensions.isNetworkAvailable

class OnBoardingFullScreenAdFrag : BaseFragment() {
    private lateinit var binding: FragmentOnboardingFullScreenAdBinding
    private var onNextButtonListener: OnShowNextButtonsListener? = null
    /**
     * Set before a load starts and cleared when its callback returns, with or without an ad, so
     * resumes during a load don't start a second one.
     */
    var isNativeAdLoading = false

    private val remoteConfig: FirebaseRemoteConfig = getRemoteConfig()
    /**
     * Starts true, so onResume signals the host unless the observer has already reported a null
     * ad.
     */
    private var isNativeAdLoaded = true

    /**
     * Makes the resume that follows showing the shared ad skip reloading; cleared by that skip or
     * by any successful load.
     */
    var isFirstResume: Boolean = true



    private fun handleFragNativeAdLoading() {

        viewLifecycleOwner.lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                // Only ON_RESUME targets RESUMED, so this runs once per resume; the first such
                // resume is skipped because the shared ad has just been shown.
                if (event.targetState === Lifecycle.State.RESUMED) {
                    if (isNativeAdLoading) {
                        Log.w("nativeFullScrLog", "onStateChanged: NativeAdisLoading...")
                        return
                    }
                    Log.d("nativeFullScrLog", "onStateChanged: RESUMED loadNativeAd frag2")
                    if (isFirstResume) {
                        isFirstResume = false
                        Log.d("nativeFullScrLog", "onStateChanged:frag2 firstResume skip")
                        return
                    }
                    // With no network nothing is loaded and isNativeAdLoading stays false, so the
                    // next resume tries again.
                    if (requireActivity().isNetworkAvailable()) {
                        isNativeAdLoading = true
                        loadFullScreenNativeAd()
                    }

                } else if (event.targetState === Lifecycle.State.DESTROYED) {
                    Log.d("nativeFullScrLog", "onStateChanged: DESTROYED")
                    // Removed on ON_DESTROY so the observer does not outlive the view lifecycle it
                    // was added to.
                    source.lifecycle.removeObserver(this)
                }
            }
        })
    }

    private fun loadFullScreenNativeAd() {
        // The callback gets a nullable ad and its type; a null ad only clears the loading flag and
        // leaves the container as it was.
        loadHighOrLowNativeAd(
            requireActivity(),
            getString(R.string.native_full_scr_high),
            getString(R.string.native_full_scr_low)
        ) { nativeAd, adType ->
            Log.d(
                "nativeFullScrLog",
                "native_full_scr: nativeAd:$nativeAd  adType:$adType"
            )

            nativeAd?.let {
                Log.d("nativeFullScrLog", "tutorialNative 2: onNativeAdLoaded")
                isFirstResume = false
                isNativeAdLoading = false
                // The load finishes asynchronously, so the fragment may have been detached by
                // then; binding and requireActivity are used only while attached.
                if (activity != null && isAdded) {
                    showLoadedNativeAd(
                        requireActivity(),
                        binding.flAdNativeFullScreen,
                        R.layout.custom_native_full_screen,
                        it
                    )
                } else {
                    Log.e(
                        "nativeFullScrLog",
                        "onNativeAdLoaded: *** not attached ***"
                    )
                }
            } ?: run {
                isNativeAdLoading = false
            }
        }
    }


    private fun showFullScreenNativeAd(nativeAd: NativeAd) {
        if (activity != null && isAdded) {
            showLoadedNativeAd(
                requireActivity(),
                binding.flAdNativeFullScreen,
                R.layout.custom_native_full_screen,
                nativeAd
            )
        } else {
            Log.e(
                "nativeFullScrLog",
                "onNativeAdLoaded: *** not attached ***"
            )
        }

    }

    /**
     * Notifies the host activity that its "Next" buttons can be shown.
     */
    interface OnShowNextButtonsListener {
        fun onShowNextButton()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement OnShowNextButtonsListener
        if (context is OnShowNextButtonsListener) {
            onNextButtonListener = context
        } else {
            throw ClassCastException("$context must implement OnButtonClickListener")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned root to the
        // container itself.
        binding = FragmentOnboardingFullScreenAdBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onResume() {
        super.onResume()
        if (isNativeAdLoaded) {
            onNextButtonListener?.onShowNextButton()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Observed with the view as owner, so the observer goes with this fragment's view.
        ApplicationClass.instance?.nativeOnBoardingFullScreenAd?.observe(viewLifecycleOwner) { nativeAd ->
            if (nativeAd != null) {
                Log.d("nativeFullScrLog", "showNativeAd Tutorial FullScreen")
                // The placeholder is hidden and the shared ad shown, then reloading on later
                // resumes is enabled.
                binding.dataLyt.beGone()
                isNativeAdLoaded = true
                showFullScreenNativeAd(nativeAd)
                handleFragNativeAdLoading()
            } else {
                Log.d("nativeFullScrLog", "showNativeAd Tutorial FullScreen is null")
                binding.dataLyt.beVisible()
                // A null ad hides the ad container and clears isNativeAdLoaded, so later onResume
                // calls no longer signal the host.
                binding.flAdNativeFullScreen.beGone()
                isNativeAdLoaded = false
            }
        }
    }
}
