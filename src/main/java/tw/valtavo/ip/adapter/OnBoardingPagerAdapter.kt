/*
 * Supplies ViewPager2 with three onboarding pages. The fragments are created once with the
 * adapter, and each one is returned by its index, so the count of 3 matches the list.
 */
package tw.valtavo.ip.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

import tw.valtavo.ip.fragments.BaseFragment
import tw.valtavo.ip.fragments.OnboardingFragment1
import tw.valtavo.ip.fragments.OnboardingFragment2
import tw.valtavo.ip.fragments.OnboardingFragment3

class OnBoardingPagerAdapter(fa: FragmentActivity) : FragmentStateAdapter(fa) {
    private val fragments = arrayListOf<BaseFragment>(OnboardingFragment1(), OnboardingFragment2(), OnboardingFragment3())

    override fun getItemCount() = 3

    /**
     * Positions outside 0 to 2 throw IndexOutOfBoundsException.
     */
    override fun createFragment(position: Int): Fragment = fragments[position]
}
