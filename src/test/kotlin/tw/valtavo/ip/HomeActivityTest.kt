package tw.valtavo.ip

import android.app.Dialog
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.strongswan.android.logic.VpnStateService.State
import tw.valtavo.ip.TestSupport.idle
import tw.valtavo.ip.TestSupport.vpnService
import tw.valtavo.ip.TestSupport.waitUntil
import tw.valtavo.ip.activities.HomeActivity
import tw.valtavo.ip.extensions.baseConfig

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    @Before
    fun setUp() {
        TestSupport.phone()
        TestSupport.loadServers()
    }

    private fun home() = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

    /** Presses connect until the screen has its certificate and service (it only toasts before). */
    private fun connect(home: HomeActivity) = waitUntil {
        if (vpnService.state == State.DISABLED) home.binding.btnConnect.performClick()
        vpnService.state == State.CONNECTED
    }

    @Test
    fun connectsTheSelectedServerAndDisconnectsAfterConfirmation() {
        TestSupport.app.baseConfig.vpnConnectionStartTime = 20 * 60 * 1000L
        TestSupport.app.baseConfig.selectedServerCountry = "3"
        val home = home()
        connect(home)
        assertEquals("de1.vpn.example", vpnService.profile.gateway)

        home.binding.btnConnect.performClick()
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.yes_btn).performClick()
        idle(100)
        assertEquals(State.DISABLED, vpnService.state)
    }
}
