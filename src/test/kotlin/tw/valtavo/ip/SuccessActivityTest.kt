/*
 * Opens the success screen with a tunnel already up to a US profile. It checks that the screen
 * shows the country from the intent and the public IP, then taps another server from the screen's
 * list. The public-IP lookup is answered in-process by a URL handler that setUp installs. The
 * static Constant timer fields carry the time left, so tearDown zeroes them. Switching must
 * reconnect to the new gateway, store the remaining time as the new budget, stop the timer, finish
 * the screen, and release every service binding once the screen is destroyed.
 */
package tw.valtavo.ip

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import java.io.IOException
import java.net.*
import java.util.UUID
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.strongswan.android.data.*
import org.strongswan.android.logic.VpnStateService.State
import tw.valtavo.ip.TestSupport.app
import tw.valtavo.ip.TestSupport.vpnService
import tw.valtavo.ip.TestSupport.waitUntil
import tw.valtavo.ip.activities.SuccessActivity
import tw.valtavo.ip.extensions.baseConfig
import tw.valtavo.ip.vpn.Constant

private const val PUBLIC_IP = "198.51.100.7"

@RunWith(RobolectricTestRunner::class)
class SuccessActivityTest {
    @Before
    fun setUp() {
        TestSupport.phone()
        TestSupport.loadServers()
        publicIpServiceOnThisMachine()
    }

    @After
    fun tearDown() {
        // These are statics that outlive the test, and zeroing them keeps later tests from
        // starting with time left.
        Constant.mConnectionTimeLeftInMillis = 0; Constant.mConnectionStartTimeinMillis = 0
    }

    /** No outside network in tests: the public-IP service the screen asks answers here, other https fails. */
    private fun publicIpServiceOnThisMachine() = try {
        // The JVM accepts one factory per process, so a second install throws an Error, which is
        // caught while the first handler stays in place. Returning null for protocols other than
        // https leaves them with their default handlers.
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(u: URL) = object : URLConnection(u) {
                    override fun connect() {}
                    override fun getInputStream() =
                        if (u.host == "api.ipify.org") PUBLIC_IP.byteInputStream() else throw IOException("offline")
                }
            }
        }
    } catch (alreadySet: Error) {
    }

    @Test
    fun showsCountryPublicIpAndSwitchesToAnotherServerKeepingTheTimeLeft() {
        val us = VpnProfile().apply { gateway = "us1.vpn.example"; vpnType = VpnType.IKEV2_EAP; uuid = UUID.randomUUID() }
        VpnProfileSource(app).apply { open(); insertProfile(us); close() }
        // Connecting by the stored profile's uuid puts the shared service in CONNECTED before the
        // screen opens.
        vpnService.connect(Bundle().apply { putString("_uuid", us.uuid.toString()) }, true)   // already connected
        app.baseConfig.apply { vpnConnectionStartTime = 1_200_000L; isFirstConnection = false }
        Constant.mConnectionTimerRunning = true
        // The screen's timer shows 600,000 ms left out of the 1,200,000 ms budget. That 600,000 is
        // what a switch should save.
        Constant.mConnectionTimeLeftInMillis = 600_000L
        val intent = Intent(app, SuccessActivity::class.java).putExtra("ServerName", "United States")
        // Bindings are counted before the screen opens, and after destroy the count must return to
        // this number.
        val bound = shadowOf(app).boundServiceConnections.size
        val controller = Robolectric.buildActivity(SuccessActivity::class.java, intent).setup()
        val screen = controller.get()
        waitUntil { screen.mService?.state == State.CONNECTED && screen.trustedCertificateEntry != null && screen.binding.tvVpnIpName.text.isNotEmpty() }

        assertEquals("United States", screen.binding.tvVpnCountryName.text.toString())
        assertEquals(PUBLIC_IP, screen.binding.tvVpnIpName.text.toString())
        val more = screen.binding.rcMoreServers
        assertEquals(9, more.adapter!!.itemCount)

        @Suppress("UNCHECKED_CAST")
        val adapter = more.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // The view holder is created and bound by hand at position 2, and clicking its item must
        // switch to the de1 gateway that the wait expects.
        adapter.createViewHolder(more, 0).also { adapter.bindViewHolder(it, 2) }.itemView.findViewById<View>(R.id.item).performClick()
        waitUntil { vpnService.state == State.CONNECTED && vpnService.profile.gateway == "de1.vpn.example" }

        // The stored budget drops from 1,200,000 to the 600,000 that were left, so switching keeps
        // the time left instead of resetting it.
        assertEquals(600_000L, app.baseConfig.vpnConnectionStartTime)
        assertFalse(Constant.mConnectionTimerRunning)
        assertTrue(screen.isFinishing)
        controller.destroy()
        assertEquals(bound, shadowOf(app).boundServiceConnections.size)
    }
}
