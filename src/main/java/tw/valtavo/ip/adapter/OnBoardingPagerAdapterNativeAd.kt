/*
 * Supplies ViewPager2 with four onboarding pages, the third (index 2) being the full-screen ad
 * fragment. The fragments are created once with the adapter and returned by index, so the count of
 * 4 matches the list.
 */
package tw.valtavo.ip.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

import tw.valtavo.ip.fragments.BaseFragment
import tw.valtavo.ip.fragments.OnBoardingFullScreenAdFrag
import tw.valtavo.ip.fragments.OnboardingFragment1
import tw.valtavo.ip.fragments.OnboardingFragment2
import tw.valtavo.ip.fragments.OnboardingFragment3

class OnBoardingPagerAdapterNativeAd(fa: FragmentActivity) : FragmentStateAdapter(fa) {
    private val fragments = arrayListOf<BaseFragment>(OnboardingFragment1(), OnboardingFragment2(), OnBoardingFullScreenAdFrag(), OnboardingFragment3())

    override fun getItemCount() = 4

    override fun createFragment(position: Int): Fragment = fragments[position]
}
