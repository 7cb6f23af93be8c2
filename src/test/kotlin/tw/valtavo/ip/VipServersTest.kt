package tw.valtavo.ip

import android.view.View
import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import tw.valtavo.ip.TestSupport.app
import tw.valtavo.ip.TestSupport.idle
import tw.valtavo.ip.TestSupport.waitUntil
import tw.valtavo.ip.activities.*
import tw.valtavo.ip.extensions.baseConfig
import tw.valtavo.ip.vpn.*

@RunWith(RobolectricTestRunner::class)
class VipServersTest {
    @Before
    fun setUp() {
        // The list must be in app.serverResponseModel before any screen opens; a test that needs
        // other data overwrites it afterwards.
        TestSupport.phone()
        TestSupport.loadServers()
    }

    // Page 1 of the view pager holds the VIP list; the wait lets that page create its RecyclerView
    // and adapter after the switch.
    private fun vipTab(): Pair<ServerListsActivity, RecyclerView> {
        val activity = Robolectric.buildActivity(ServerListsActivity::class.java).setup().get()
        activity.binding.viewPager.setCurrentItem(1, false)
        waitUntil { activity.findViewById<RecyclerView>(R.id.rcvVipServers)?.adapter != null }
        return activity to activity.findViewById(R.id.rcvVipServers)
    }

    // Binds a fresh holder for one position without a layout pass, so any row can be clicked or
    // inspected; the cast lets the star-typed adapter take a generic holder.
    @Suppress("UNCHECKED_CAST")
    private fun row(list: RecyclerView, position: Int): View {
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        return adapter.createViewHolder(list, adapter.getItemViewType(position)).also { adapter.bindViewHolder(it, position) }.itemView
    }

    // Positions whose view type is 1, the ad rows in these tests.
    private fun adRows(list: RecyclerView) = (0 until list.adapter!!.itemCount).filter { list.adapter!!.getItemViewType(it) == 1 }

    @Test
    fun countryListPutsAnAdRowAfterTheSecondCountryThenAfterEveryTenth() {
        // With 25 countries: an ad at 2 after c1 and c2, then c3..c12 at 3..12, an ad at 13,
        // c13..c22 at 14..23, an ad at 24, and c23..c25 after it.
        val countries = ArrayList((1..25).map { ServerModel("c$it.png", arrayListOf(Server(id = "$it"))) })
        app.serverResponseModel.value = app.serverResponseModel.value!!.copy(paidServers = countries)
        val (_, list) = vipTab()
        assertEquals(listOf(2, 13, 24), adRows(list))

        // Subscribing must drop every ad row, checked on a newly built tab.
        app.baseConfig.isSubscribed = true
        assertEquals(emptyList<Int>(), adRows(vipTab().second))
    }

    @Test
    fun countryOpensItsLocationsAndThreeRewardedAdsUnlockOneForAnHour() {
        val (servers, countries) = vipTab()
        row(countries, 0).performClick()   // us.png
        val opened = shadowOf(servers).nextStartedActivity
        assertEquals(VipServerListsActivity::class.java.name, opened.component!!.className)

        // Reusing the started intent gives the location screen the country's extras.
        val vip = Robolectric.buildActivity(VipServerListsActivity::class.java, opened).setup().get()
        val locations = vip.binding.rcvLocations
        assertEquals(2, locations.adapter!!.itemCount)
        row(locations, 0).performClick()   // New York, id 101

        val unlock = ShadowDialog.getLatestDialog()
        val label = unlock.findViewById<TextView>(R.id.tvYes)
        for (left in listOf("(2/3)", "(1/3)", "Continue")) {
            unlock.findViewById<View>(R.id.gotItBtn).performClick()
            waitUntil { label.text.endsWith(left) }
        }
        waitUntil { !unlock.isShowing }

        assertTrue(app.baseConfig.serverSelectedStartTime("101") > 0)
        assertEquals("101", app.baseConfig.selectedServerCountry)
        assertEquals(SuccessVipServerActivity::class.java.name, shadowOf(vip).nextStartedActivity.component!!.className)

        @Suppress("UNCHECKED_CAST")
        val adapter = locations.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        val holder = adapter.createViewHolder(locations, 0).also { adapter.bindViewHolder(it, 0) }
        val newYork = holder.itemView
        // One idle second lets the countdown tick; the regex allows either side of the first tick.
        idle(1000)
        val countdown = newYork.findViewById<TextView>(R.id.tvCountDownTimmer)
        assertEquals(View.VISIBLE, countdown.visibility)
        assertTrue(countdown.text.toString(), countdown.text.matches(Regex("00:59:5\\d|01:00:00")))
        assertEquals(R.drawable.ic_server_checked, newYork.checkId())
        assertEquals(R.drawable.ic_server_unchecked, row(locations, 1).checkId())
        // The row, recycled for the location still locked, shows no countdown.
        adapter.onViewRecycled(holder)
        adapter.bindViewHolder(holder, 1)
        assertEquals(View.GONE, countdown.visibility)
        // The country row is checked when its first location is the one selected.
        assertEquals(R.drawable.ic_server_checked, row(countries, 0).checkId())
    }

    @Test
    fun closingTheServerListsUnbindsTheVpnService() {
        // The count before the screen opens is the baseline; the screen must add two connections
        // and destroy must remove both.
        val bound = shadowOf(app).boundServiceConnections.size
        val screen = Robolectric.buildActivity(ServerListsActivity::class.java).setup()
        screen.get().binding.viewPager.setCurrentItem(1, false)
        waitUntil { screen.get().findViewById<RecyclerView>(R.id.rcvVipServers)?.adapter != null }
        assertEquals(bound + 2, shadowOf(app).boundServiceConnections.size)
        screen.destroy()
        assertEquals(bound, shadowOf(app).boundServiceConnections.size)
    }

    // The resource id that the check box's drawable was created from.
    private fun View.checkId() = shadowOf(findViewById<ImageView>(R.id.selection_check_box).drawable).createdFromResId
}
