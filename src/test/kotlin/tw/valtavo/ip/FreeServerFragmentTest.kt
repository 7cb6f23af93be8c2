/*
 * Robolectric tests of the free server tab. Tapping a row connects its VPN profile, and the check
 * box stores the selected server. Rows behave as asserted when there is no free time, when the
 * server is down and for the automatic choice. Each test loads the test server list, opens
 * ServerListsActivity and drives the tab's adapter directly. It then checks the fake VPN service
 * state, the stored settings and the dialogs.
 */
package tw.valtavo.ip

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import org.strongswan.android.data.VpnProfileSource
import org.strongswan.android.logic.VpnStateService.State
import tw.valtavo.ip.TestSupport.app
import tw.valtavo.ip.TestSupport.vpnService
import tw.valtavo.ip.TestSupport.waitUntil
import tw.valtavo.ip.activities.*
import tw.valtavo.ip.extensions.baseConfig
import tw.valtavo.ip.fragments.FreeServerFragment
import tw.valtavo.ip.vpn.Server

@RunWith(RobolectricTestRunner::class)
class FreeServerFragmentTest {
    @Before
    fun setUp() {
        TestSupport.phone()
        TestSupport.loadServers()
    }

    /**
     * Kept so a test can destroy the screen and then check that its service bindings are released.
     */
    private lateinit var screen: org.robolectric.android.controller.ActivityController<ServerListsActivity>

    /** Tab 0, once its certificate is loaded and the VPN service bound. */
    private fun freeTab(): Pair<ServerListsActivity, FreeServerFragment> {
        screen = Robolectric.buildActivity(ServerListsActivity::class.java).setup()
        val activity = screen.get()
        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<FreeServerFragment>().single()
        // Both are filled asynchronously, so tapping starts only after they are set.
        waitUntil { fragment.mService != null && fragment.trustedCertificateEntry != null }
        return activity to fragment
    }

    @Suppress("UNCHECKED_CAST")
    private fun row(fragment: FreeServerFragment, position: Int): View {
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.rcvFreeServers)
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // Builds and binds a detached holder of view type 0 at the position, so clicks run the
        // adapter's listeners without laying out the list.
        return adapter.createViewHolder(list, 0).also { adapter.bindViewHolder(it, position) }.itemView
    }

    private fun tap(fragment: FreeServerFragment, position: Int, id: Int = R.id.item) =
        row(fragment, position).findViewById<View>(id).performClick()

    /**
     * The drawable resource the check box was created from, used to compare the checked and
     * unchecked states.
     */
    private fun View.checkId() = shadowOf(findViewById<ImageView>(R.id.selection_check_box).drawable).createdFromResId

    @Test
    fun tappingAServerConnectsItsProfileAndStoresIt() {
        // 20 * 60 * 1000 = 1,200,000 ms of free time, so the tap is not blocked by the no-time
        // dialog.
        app.baseConfig.vpnConnectionStartTime = 20 * 60 * 1000L
        // Counted before the screen opens, so after destroy any binding left over would raise the
        // count.
        val bound = shadowOf(app).boundServiceConnections.size
        val (activity, fragment) = freeTab()
        tap(fragment, 4)   // France
        waitUntil { vpnService.state == State.CONNECTED }

        assertEquals("fr1.vpn.example", vpnService.profile.gateway)
        val stored = VpnProfileSource(app).run { open(); getVpnProfile(vpnService.profile.uuid.toString()).also { close() } }
        assertEquals("fr1.vpn.example", stored.gateway)
        // Row 4 carries server id "5", which becomes the stored selection.
        assertEquals("5", app.baseConfig.selectedServerCountry)
        assertTrue(activity.isFinishing)
        // The list and the first connection's network dialog leave no service binding behind.
        screen.destroy()
        assertEquals(bound, shadowOf(app).boundServiceConnections.size)
    }

    @Test
    fun aServerWithoutAFlagShowsTheGenericOne() {
        val model = app.serverResponseModel.value!!
        // A single server with only an id and an address, so the row binds with its other fields
        // at their defaults.
        app.serverResponseModel.value = model.copy(freeServers = arrayListOf(Server(id = "7", serverIP = "fi1.vpn.example")))
        val (_, fragment) = freeTab()
        assertEquals(R.drawable.ic_server_unchecked, row(fragment, 0).checkId())
    }

    @Test
    fun noTimeDownAndAuto() {
        val (_, fragment) = freeTab()
        // Fresh settings give no free time, and no dialog is shown before the first tap.
        assertNull(ShadowDialog.getLatestDialog())
        tap(fragment, 4)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)   // NoTimeDialog: no free time left
        assertEquals(State.DISABLED, vpnService.state)

        app.baseConfig.vpnConnectionStartTime = 20 * 60 * 1000L
        tap(fragment, 8)   // "down"
        assertEquals(app.getString(R.string.server_down), ShadowToast.getTextOfLatestToast())
        assertEquals(State.DISABLED, vpnService.state)

        // Row 0 is the automatic choice. It may pick any server, so only the gateway pattern is
        // checked, and vpnIsRandom records the random pick.
        tap(fragment, 0)   // "auto"
        waitUntil { vpnService.state == State.CONNECTED }
        assertTrue(vpnService.profile.gateway.matches(Regex("[a-z]{2}1\\.vpn\\.example")))
        assertTrue(app.baseConfig.vpnIsRandom)
    }

    @Test
    fun selectionCheckBoxStoresTheServerIdAndRowsFollowIt() {
        val (_, fragment) = freeTab()
        tap(fragment, 2, R.id.selection_check_box)
        assertEquals("3", app.baseConfig.selectedServerCountry)
        // Changing the selection also raises HomeActivity.serverChanged.
        assertTrue(HomeActivity.serverChanged)
        assertEquals(R.drawable.ic_server_checked, row(fragment, 2).checkId())
        assertEquals(R.drawable.ic_server_unchecked, row(fragment, 3).checkId())
    }
}
