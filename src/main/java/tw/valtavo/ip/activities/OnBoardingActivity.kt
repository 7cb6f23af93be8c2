/*
 * Runs the intro pager and picks one of two pager adapters at start. With network and the
 * "native_onboarding_full_scr" flag on, it uses the ad adapter with last index 3; otherwise it
 * uses the plain adapter with last index 2. The next button advances one page; on the last page it
 * sets introDone, opens HomeActivity and finishes. Page selection switches the button label and
 * shows the controls again. The fragment callback onShowNextButton hides them.
 */
package tw.valtavo.ip.activities

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.enableEdgeToEdge
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.firebase.remoteconfig.get
import tw.valtavo.ip.R
import tw.valtavo.ip.adapter.OnBoardingPagerAdapter
import tw.valtavo.ip.adapter.OnBoardingPagerAdapterNativeAd
import tw.valtavo.ip.databinding.ActivityOnBoardingBinding
import tw.valtavo.ip.extensions.baseConfig
import tw.valtavo.ip.extensions.beInvisible
import tw.valtavo.ip.extensions.beVisible
import tw.valtavo.ip.extensions.hideNavigationBar
import tw.valtavo.ip.extensions.isNetworkAvailable
import tw.valtavo.ip.fragments.OnBoardingFullScreenAdFrag
import tw.valtavo.ip.helper.adjustUiWithSDK

class OnBoardingActivity : BaseClass<ActivityOnBoardingBinding>(),
    OnBoardingFullScreenAdFrag.OnShowNextButtonsListener {

    override val TAG: String = "OnBoardingActivity"

    private var previousPosition = 0
    private val remoteConfig = getRemoteConfig()
    /**
     * The index of the last page. moveForward and onPageSelected both compare the current
     * position with it.
     */
    private var lastPageIndex = 3
    private var isWithNativeAd = true
    private fun moveForward() {
        Log.d(TAG, "current item:" + binding.viewPager.currentItem)
        // For example, with lastPageIndex 2 and currentItem 2 the intro ends. At 0 or 1 it scrolls
        // to the next page with animation.
        if (binding.viewPager.currentItem >= lastPageIndex) {
            baseConfig.introDone = true
            startActivity(Intent(this, HomeActivity::class.java))
            finish()
        } else binding.viewPager.setCurrentItem(binding.viewPager.currentItem + 1, true)
    }

    override fun getViewBinding(): ActivityOnBoardingBinding {
        return ActivityOnBoardingBinding.inflate(layoutInflater)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            enableEdgeToEdge()
        }
        adjustUiWithSDK(binding)


        // Being offline overrides the remote flag, so the ad adapter is used only when both the
        // network check and the flag pass.
        if (isNetworkAvailable(this)) {
            if (remoteConfig["native_onboarding_full_scr"].asBoolean()) {
                binding.viewPager.adapter = OnBoardingPagerAdapterNativeAd(this)
                lastPageIndex = 3
                isWithNativeAd = true

            } else {
                binding.viewPager.adapter = OnBoardingPagerAdapter(this)
                lastPageIndex = 2
                isWithNativeAd = false
            }

        } else {
            binding.viewPager.adapter = OnBoardingPagerAdapter(this)
            lastPageIndex = 2
            isWithNativeAd = false
        }

        // Keeps one neighbouring page on each side built ahead of time.
        binding.viewPager.offscreenPageLimit = 1
        binding.viewPager.registerOnPageChangeCallback(object :
            ViewPager2.OnPageChangeCallback() {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageSelected(currentPosition: Int) {
                Log.d(
                    "ViewPagerScroll",
                    "onPageSelected:  currentPosition:$currentPosition ,, previousPosition:$previousPosition"
                )
                // With lastPageIndex 3, position 3 shows get_started and positions 0–2 show next.
                if (currentPosition == lastPageIndex) binding.tvNextStep.text =
                    getString(R.string.get_started)
                else binding.tvNextStep.text = getString(R.string.next)
                // Position 2 is excluded regardless of adapter. Controls hidden by
                // onShowNextButton stay hidden there until another page is selected.
                if (currentPosition != 2) {
                    binding.btnNextStep.beVisible()
                    binding.pageIndicator.beVisible()
                }


            }
        })

        // The empty tab configurator only links the indicator to the pager's pages; tabs get no
        // text.
        TabLayoutMediator(
            binding.pageIndicator,
            binding.viewPager
        ) { tab: TabLayout.Tab, _: Int -> }.attach()

        // Both moving forward and finishing the intro go through moveForward.
        binding.btnNextStep.setOnClickListener {
            moveForward()
        }
    }

    override fun onResume() {
        super.onResume()
        hideNavigationBar(true)
    }

    /**
     * Called through OnBoardingFullScreenAdFrag.OnShowNextButtonsListener. It hides the button and
     * indicator until onPageSelected shows them again on a page other than index 2.
     */
    override fun onShowNextButton() {
        Log.w(TAG, "onShowNextButton ")
        binding.btnNextStep.beInvisible()
        binding.pageIndicator.beInvisible()
    }
}
