/*
 * Drives the home screen under Robolectric against the server list that setUp loads, checking
 * connect, disconnect, the time budget, exit, a VIP reconnect and feedback. Each test builds the
 * screen through home(), and tests that need a live tunnel go through connect(), which keeps
 * clicking until the shared VPN service reports CONNECTED. The time budget lives in
 * baseConfig.vpnConnectionStartTime in milliseconds, so a test sets it before building the screen.
 * Dialog buttons are reached through the latest dialog, so click() must come right after the
 * action that opened that dialog.
 */
package tw.valtavo.ip

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.strongswan.android.logic.VpnStateService.State
import tw.valtavo.ip.TestSupport.app
import tw.valtavo.ip.TestSupport.idle
import tw.valtavo.ip.TestSupport.vpnService
import tw.valtavo.ip.TestSupport.waitUntil
import tw.valtavo.ip.activities.HomeActivity
import tw.valtavo.ip.activities.VipServerListsActivity
import tw.valtavo.ip.extensions.baseConfig

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    @Before
    fun setUp() {
        TestSupport.phone()
        TestSupport.loadServers()
    }

    /**
     * setup() runs the screen through create, start and resume, so its binding and views exist
     * when it is returned.
     */
    private fun home() = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

    /** Presses connect until the screen has its certificate and service (it only toasts before). */
    private fun connect(home: HomeActivity) = waitUntil {
        // The button is clicked only while the state is DISABLED. On a connected screen the same
        // button opens the disconnect confirmation, as the first test shows, so clicking it every
        // time would open that dialog.
        if (vpnService.state == State.DISABLED) home.binding.btnConnect.performClick()
        vpnService.state == State.CONNECTED
    }

    private fun connectedToGermany(): HomeActivity {
        // 20 * 60 * 1000 = 1,200,000 ms, which is twenty minutes. With that budget the button
        // connects, whereas with no time left it asks for time.
        app.baseConfig.vpnConnectionStartTime = 20 * 60 * 1000L
        app.baseConfig.selectedServerCountry = "3"
        return home().also { connect(it) }
    }

    /**
     * This only reaches the dialog opened most recently. If that dialog lacks the id, findViewById
     * returns null and the call throws.
     */
    private fun click(id: Int) = ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()

    @Test
    fun connectsTheSelectedServerAndDisconnectsAfterConfirmation() {
        val home = connectedToGermany()
        assertEquals("de1.vpn.example", vpnService.profile.gateway)

        // With the tunnel up, the same button asks before stopping, and yes_btn confirms.
        // idle(100) lets the stop reach the service before the state is checked.
        home.binding.btnConnect.performClick()
        click(R.id.yes_btn)
        idle(100)
        assertEquals(State.DISABLED, vpnService.state)
    }

    @Test
    fun withNoTimeLeftConnectAsksForTimeInsteadOfConnecting() {
        val home = home()
        // Both must be present before the click. Otherwise the button does not get as far as the
        // time check that this test is about.
        waitUntil { home.mService != null && home.trustedCertificateEntry != null }
        home.binding.btnConnect.performClick()
        idle(100)
        assertNotNull(ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnPurchase))
        assertEquals(State.DISABLED, vpnService.state)
    }

    @Test
    fun watchingTheAdAddsTwentyMinutes() {
        // The budget starts at 5 minutes (300,000 ms). After the ad it must be 25 * 60 * 1000 =
        // 1,500,000 ms, and the dialog's minutes text shows the 20 that were added.
        app.baseConfig.vpnConnectionStartTime = 5 * 60 * 1000L
        val home = home()
        home.binding.btnAddTwentyMinutes.performClick()
        click(R.id.gotItBtn)
        waitUntil { app.baseConfig.vpnConnectionStartTime == 25 * 60 * 1000L }
        val minutes = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvMinutes)
        assertEquals(app.getString(R.string.add_mins).format(20), minutes.text.toString())
    }

    @Test
    fun theCountdownReachingZeroDisconnects() {
        // 3000 ms is three seconds, so the countdown runs out soon after connecting. The screen
        // must then stop the VPN, zero the stored time and show 00:00:00.
        app.baseConfig.vpnConnectionStartTime = 3000L
        val home = home()
        connect(home)
        waitUntil { vpnService.state == State.DISABLED }
        assertEquals(0L, app.baseConfig.vpnConnectionStartTime)
        assertTrue(home.binding.tvTimeLeft.text.contains("00:00:00"))
    }

    @Test
    fun backAsksBeforeExitingAndExitsThroughTheAd() {
        val home = home()
        // The first back press opens the exit dialog, and cancel must leave the activity running.
        // The second press with exitAppId finishes it only after the ad path, hence waitUntil
        // rather than an immediate assert.
        home.onBackPressedDispatcher.onBackPressed()
        click(R.id.cancel)
        idle(100)
        assertFalse(home.isFinishing)

        home.onBackPressedDispatcher.onBackPressed()
        click(R.id.exitAppId)
        waitUntil { home.isFinishing }
    }

    @Test
    fun aVipLocationPickedWhileConnectedReconnectsAfterConfirmation() {
        val home = connectedToGermany()

        // Germany's VIP location, unlocked by an ad a minute ago.
        val servers = app.serverResponseModel.value!!
        // The VIP screen reads its location from the static serverModel. It is set before that
        // screen is built and cleared at the end so it does not carry into later tests.
        VipServerListsActivity.serverModel = servers.paidServers!!.first { it.title == "de.png" }
        // The start time is 60,000 ms in the past, so tapping the first row goes straight to the
        // reconnect confirmation.
        app.baseConfig.setServerSelectedStartTime("103", System.currentTimeMillis() - 60_000L)
        val vip = Robolectric.buildActivity(VipServerListsActivity::class.java).setup().get()
        val rows = vip.findViewById<RecyclerView>(R.id.rcvLocations)
        waitUntil { rows.childCount > 0 }
        rows.getChildAt(0).performClick()

        // The wait checks the new gateway as well as CONNECTED, because the state was already
        // CONNECTED before the switch.
        click(R.id.cvYes)
        waitUntil { vpnService.state == State.CONNECTED && vpnService.profile.gateway == "de2.vpn.example" }
        assertEquals("103", app.baseConfig.selectedServerCountry)
        VipServerListsActivity.serverModel = null
    }

    @Test
    fun feedbackOpensAnEmailToTheFeedbackAddress() {
        val home = home()
        home.binding.btnFeedback.performClick()
        click(R.id.feedbackBtn)
        // nextStartedActivity takes the intent the feedback button started. It must be a SENDTO
        // whose data is a mailto URI for the configured address.
        val mail = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:" + app.getString(R.string.home_feedback_email), mail.dataString)
    }
}
