/*
 * Hosts two server lists, free and VIP, as pages of a ViewPager that is linked to a TabLayout. The
 * layout is inflated through the getViewBinding override of BaseClass. onCreate applies the
 * SDK-specific UI adjustment and then builds the tabs in initViews. Tab selection changes are only
 * logged. The companion object holds string keys, and onResume hides the navigation bar again on
 * each return.
 */
package tw.valtavo.ip.activities

import android.os.Build
import android.os.Bundle
import android.util.Log

import androidx.activity.enableEdgeToEdge

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

import tw.valtavo.ip.R
import tw.valtavo.ip.adapter.ExploreTabsAdapter
import tw.valtavo.ip.databinding.ActivityServerListsBinding
import tw.valtavo.ip.extensions.hideNavigationBar
import tw.valtavo.ip.fragments.FreeServerFragment
import tw.valtavo.ip.fragments.PaidVpnFragment
import tw.valtavo.ip.helper.adjustUiWithSDK

class ServerListsActivity : BaseClass<ActivityServerListsBinding>() {
    /**
     * Used as the log tag for the tab listener messages.
     */
    override val TAG = "ServerListsActivity"

    private fun initViews() {
        // The order of the addFragment calls sets the positions: 0 is the free list and 1 is the
        // VIP list.
        val exploreTabsAdapter = ExploreTabsAdapter(this)
        exploreTabsAdapter.addFragment(FreeServerFragment(), getString(R.string.free))
        exploreTabsAdapter.addFragment(PaidVpnFragment(), getString(R.string.vip))

        binding.viewPager.adapter = exploreTabsAdapter

        // The adapter must already be set on the pager, or attach throws. Each tab takes its title
        // from the adapter title at the same position.
        TabLayoutMediator(binding.tabLayout, binding.viewPager) { tab, position ->
            tab.text = exploreTabsAdapter.getFragmentTitle(position)
        }.attach()


        binding.tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // A null tab is skipped and nothing is logged for it.
                if (tab != null) {
                    Log.d(TAG, "onTabSelected: ")
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                Log.d(TAG, "onTabUnselected: ")
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
                Log.d(TAG, "onTabReselected: ")
            }
        })


    }

    /**
     * This is the hook BaseClass uses to get this activity's inflated binding.
     */
    override fun getViewBinding() = ActivityServerListsBinding.inflate(layoutInflater)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            enableEdgeToEdge()
        }
        adjustUiWithSDK(binding)

        // This runs after the UI adjustment, so the tabs are built on the already adjusted layout.
        initViews()


    }


    /**
     * These strings act as keys, so any code that writes and reads them must use exactly these
     * values.
     */
    companion object {
        const val KEY_ERROR_CONNECTION_ID: String = "error_connection_id"
        const val KEY_DISMISSED_CONNECTION_ID: String = "dismissed_connection_id"
        const val PROFILE_NAME: String = "org.strongswan.android.MainActivity.PROFILE_NAME"
        const val PROFILE_REQUIRES_PASSWORD: String =
            "org.strongswan.android.MainActivity.REQUIRES_PASSWORD"
        const val PROFILE_RECONNECT: String = "org.strongswan.android.MainActivity.RECONNECT"
    }

    override fun onResume() {
        super.onResume()
        hideNavigationBar(this, true)
    }

}
