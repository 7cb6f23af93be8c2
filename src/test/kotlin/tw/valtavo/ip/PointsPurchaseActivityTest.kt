/*
 * Follows a user who is not subscribed from the VIP server tab to the purchase screen and back,
 * under Robolectric. Billing never becomes ready here, so Buy only shows a toast and isSubscribed
 * stays false. The test then sets the flag itself and pauses and resumes both screens. After that,
 * the purchase state must read active with Buy disabled, and the VIP rows must drop the paid
 * badge. Both activity controllers are kept so that these lifecycle calls can be made.
 */
package tw.valtavo.ip

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import tw.valtavo.ip.TestSupport.app
import tw.valtavo.ip.TestSupport.idle
import tw.valtavo.ip.TestSupport.waitUntil
import tw.valtavo.ip.activities.PointsPurchaseActivity
import tw.valtavo.ip.activities.ServerListsActivity
import tw.valtavo.ip.extensions.baseConfig

@RunWith(RobolectricTestRunner::class)
class PointsPurchaseActivityTest {
    @Before
    fun setUp() {
        TestSupport.phone()
        TestSupport.loadServers()
    }

    @Test
    fun buyingFromTheVipListLeavesTheUserUnpaidUntilSubscribed() {
        val listsController = Robolectric.buildActivity(ServerListsActivity::class.java).setup()
        val lists = listsController.get()
        // Item 1 of the pager is the VIP tab. Its RecyclerView exists only once that page is
        // created, so vipRows is a lambda that looks it up on each call and may return null while
        // the test waits.
        lists.binding.viewPager.currentItem = 1
        val vipRows = { lists.findViewById<RecyclerView>(R.id.rcvVipServers) }
        waitUntil { (vipRows()?.childCount ?: 0) > 0 }

        assertEquals(View.VISIBLE, vipRows().getChildAt(0).findViewById<View>(R.id.imvPaid).visibility)

        // A user who is not subscribed taps a VIP row's check box: the purchase screen opens.
        vipRows().getChildAt(0).findViewById<View>(R.id.selection_check_box).performClick()
        val intent = shadowOf(lists).nextStartedActivity
        assertEquals(PointsPurchaseActivity::class.java.name, intent.component?.className)

        val purchaseController = Robolectric.buildActivity(PointsPurchaseActivity::class.java, intent).setup()
        val purchase = purchaseController.get()
        // Half a second lets the screen's billing setup run first, so Buy reaches the not-ready
        // branch whose toast is checked.
        idle(500)
        purchase.binding.btnBuy.performClick()
        idle(100)
        assertEquals("BillingClient not ready, check connection & try again", ShadowToast.getTextOfLatestToast())
        assertFalse(app.baseConfig.isSubscribed)
        assertEquals(app.getString(R.string.purchase_state_buy), purchase.binding.tvPurchaseState.text.toString())

        // Subscribed by the test's own call: the screen shows it active, the VIP rows lose the paid badge.
        app.baseConfig.isSubscribed = true
        // Pausing and resuming makes the purchase screen reread the subscription flag that was
        // just set.
        purchaseController.pause().resume()
        assertEquals(app.getString(R.string.purchase_state_active), purchase.binding.tvPurchaseState.text.toString())
        assertFalse(purchase.binding.btnBuy.isEnabled)

        listsController.pause().resume()
        // Resuming the list screen rebinds its rows, and idle(500) waits for that before the first
        // row is read again.
        idle(500)
        val row = vipRows().getChildAt(0)
        assertTrue(row.findViewById<View>(R.id.imvPaid).visibility != View.VISIBLE)
    }
}
