/*
 * Shows the third onboarding page's native ad, first from the shared nativeOnBoarding3 LiveData
 * that OnboardingFragment2 fills. After that, it reloads the ad when the user returns to the page.
 * Once a shared ad is shown, a lifecycle observer reloads it on later resumes. isFirstResume and
 * isNativeAdLoading let that observer skip its initial resume and avoid overlapping loads. Both
 * display paths draw into flAdNative with the same layout, and only while the fragment is
 * attached.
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
import tw.valtavo.ip.ApplicationClass
import tw.valtavo.ip.R
import tw.valtavo.ip.ads.loadAndReturnAd
import tw.valtavo.ip.ads.showLoadedNativeAd
import tw.valtavo.ip.databinding.FragmentHelp3Binding
import tw.valtavo.ip.extensions.beInvisible
import tw.valtavo.ip.extensions.isNetworkAvailable

class OnboardingFragment3 : BaseFragment() {
    private lateinit var binding: FragmentHelp3Binding
    /**
     * Set when a reload starts and cleared in both outcomes of the load callback; while set,
     * resumes are ignored.
     */
    var isNativeAdLoading = false

    var isFirstResume = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        binding = FragmentHelp3Binding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Non-null shows the ad and arms the reload observer; null, posted when loading was
        // skipped or failed, only hides the container.
        ApplicationClass.instance?.nativeOnBoarding3?.observe(viewLifecycleOwner) {
            if (it != null) {
                binding.flAdNative.background = null
                showOnBoardingNativeAd(it)
                handleFragNativeAdLoading()
            } else {
                binding.flAdNative.beInvisible()
            }
        }
    }

    // Reloads the native ad on every resume except the first one
    private fun handleFragNativeAdLoading() {
        // The observer is added to the fragment lifecycle, not the view's. When the fragment is
        // already resumed, LifecycleRegistry replays ON_RESUME to the new observer, and
        // isFirstResume swallows that replayed event.
        lifecycle.addObserver(object: LifecycleEventObserver{
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                if (event.targetState == Lifecycle.State.RESUMED) {
                    // Checked before isFirstResume so a resume during a load does not use up the
                    // skip.
                    if (isNativeAdLoading) {
                        Log.w("NATIVE3=>>>", "onStateChanged: NativeAdisLoading...")
                        return
                    } else {
                        Log.d("NATIVE3=>>>", "onStateChanged: RESUMED loadNativeAd frag3")
                    }
                    if (isFirstResume) {
                        isFirstResume = false
                        Log.d("NATIVE3=>>>", "onStateChanged:frag3 firstResume skip")
                        return
                    }
                    // Offline, no load starts and the flag stays false, so the next resume tries
                    // again.
                    if (requireActivity().isNetworkAvailable()) {
                        isNativeAdLoading = true
                        loadNativeOnBoarding3Ad()
                    }
                } else if (event.targetState == Lifecycle.State.DESTROYED) {
                    Log.d("NATIVE3=>>>", "onStateChanged: DESTROYED")
                    lifecycle.removeObserver(this)
                }
            }

        })
    }

    private fun loadNativeOnBoarding3Ad() {

        requireActivity().let {
            loadAndReturnAd(it, getString(R.string.Native_Onboarding_new_3), callBack = { nativeAd ->
                if (nativeAd != null) {
                    Log.w("NATIVE3=>>>", "Native_Onboarding_new_3_high: onNativeAdLoaded")
                    isFirstResume = false
                    isNativeAdLoading = false
                    // The callback can arrive after the fragment is detached, when requireActivity
                    // would throw IllegalStateException.
                    if (activity != null && isAdded) {
                        requireActivity().showLoadedNativeAd(
                            binding.flAdNative,
                            R.layout.layout_native_large_new,
                            nativeAd
                        )
                    } else {
                        Log.e("NATIVE3=>>>", "onNativeAdLoaded: *** not attached ***")
                    }
                } else {
                    Log.d("NATIVE3=>>>", "Native_Onboarding_new_3_high: onAdFailedToLoad")
                    isFirstResume = false
                    isNativeAdLoading = false
                }
            })
        }
    }

    private fun showOnBoardingNativeAd(nativeAd: NativeAd) {
        if (activity != null && isAdded) {
            Log.e("NATIVE3=>>>", "showOnBoardingNativeAd 2")
            requireActivity().showLoadedNativeAd(
                binding.flAdNative,
                R.layout.layout_native_large_new,
                nativeAd
            )
        } else {
            Log.e("NATIVE3=>>>", "onNativeAdLoaded: *** not attached ***")
        }
    }
}
