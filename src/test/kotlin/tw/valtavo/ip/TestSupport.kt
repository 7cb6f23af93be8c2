package tw.valtavo.ip

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.RemoteConfigServer
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import org.strongswan.android.logic.VpnStateService
import servers.ServersStub
import tw.valtavo.ip.model.MainServerModel
import tw.valtavo.ip.vpn.Constant

/** What the phone and its user do around the app in the tests: the servers stand-in, permissions, the VPN service. */
object TestSupport {
    private var serversStarted = false

    val app: ApplicationClass get() = ApplicationProvider.getApplicationContext()

    /** The VPN state service that the screens bind. */
    lateinit var vpnService: VpnStateService

    /** The servers stand-in on this machine (once per test JVM: ApiService keeps its first base URL). */
    fun serversUrl(): String {
        if (!serversStarted) {
            ServersStub.start(0)
            serversStarted = true
        }
        return ServersStub.baseUrl()
    }

    /** A phone on which the user has allowed notifications and VPN, with Remote Config holding the servers address. */
    fun phone(vararg remoteConfig: Pair<String, String>) {
        RemoteConfigServer.clear()
        RemoteConfigServer.put("servers_base_url", serversUrl())
        remoteConfig.forEach { RemoteConfigServer.put(it.first, it.second) }
        FirebaseRemoteConfig.getInstance().fetchAndActivate()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowVpnService.setPrepareResult(null)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "tw.valtavo.ip.androidx-startup")
        vpnService = Robolectric.setupService(VpnStateService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, VpnStateService::class.java), vpnService.onBind(Intent())
        )
        Constant.mConnectionTimerRunning = false
        tw.valtavo.ip.activities.HomeActivity.connectionCountDownTimer?.cancel()
        tw.valtavo.ip.activities.HomeActivity.serverChanged = false
        idle(0)
    }

    /** The server list as the splash loads it. */
    fun loadServers(): MainServerModel {
        app.getServers(serversUrl())
        waitUntil { app.serverResponseModel.value != null }
        return app.serverResponseModel.value!!
    }

    /** Runs the main looper (and lets background threads work) until the condition holds. */
    fun waitUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
    }

    fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
}
