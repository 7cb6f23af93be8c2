/*
 * Serves pages to a ViewPager2 from two lists that addFragment fills in step, so the title at
 * index i belongs to the page at index i. createFragment hands back the stored instance rather
 * than building a new one.
 */
package tw.valtavo.ip.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

/**
 * Pages and their tab titles, in the order they are added.
 */
class ExploreTabsAdapter(fa: FragmentActivity) : FragmentStateAdapter(fa) {
    private val fragments = ArrayList<Fragment>()
    private val titles = ArrayList<String>()

    fun addFragment(fragment: Fragment, title: String) {
        fragments.add(fragment)
        titles.add(title)
    }

    fun getFragmentTitle(position: Int): String = titles[position]

    override fun getItemCount() = fragments.size

    override fun createFragment(position: Int): Fragment = fragments[position]
}
