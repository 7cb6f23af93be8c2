/*
 * Runs the main screen of a VPN client. It binds to the strongSwan `VpnStateService`, listens for
 * its state changes, and turns the chosen server into an IKEv2 EAP profile that it stores and
 * hands to the service. Connecting flows through `onConnectClicked`, `pickServerToConnect`,
 * `loadCertificate`, `setupProfile`, `onVpnProfileSelected`, `prepareVpnService` and
 * `onActivityResult`, and needs both the bound service and a loaded CA certificate. Free time left
 * is persisted in `baseConfig` and mirrored in `Constant`; a `CountDownTimer` held in the
 * companion counts it down while connected and stops the tunnel at zero. Ads are shown or skipped
 * according to remote config flags, the network and the subscription.
 */
package tw.valtavo.ip.activities

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.MutableLiveData
import com.google.android.gms.ads.nativead.NativeAd
import com.google.firebase.remoteconfig.get
import java.io.IOException
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.strongswan.android.data.VpnProfile
import org.strongswan.android.data.VpnProfileDataSource
import org.strongswan.android.data.VpnProfileSource
import org.strongswan.android.data.VpnType
import org.strongswan.android.logic.TrustedCertificateManager
import org.strongswan.android.logic.VpnStateService
import org.strongswan.android.security.TrustedCertificateEntry
import tw.valtavo.ip.ApplicationClass
import tw.valtavo.ip.R
import tw.valtavo.ip.ads.BannerState
import tw.valtavo.ip.ads.loadAdmobInterstitial
import tw.valtavo.ip.ads.loadAndReturnAd
import tw.valtavo.ip.ads.showAdmobInterstitial
import tw.valtavo.ip.ads.showBannerAdmob
import tw.valtavo.ip.ads.showLoadedNativeAd
import tw.valtavo.ip.databinding.ActivityHomeBinding
import tw.valtavo.ip.dialogs.AddTimeSuccessDialog
import tw.valtavo.ip.dialogs.ConfirmationDialog
import tw.valtavo.ip.dialogs.ConnectingDialog
import tw.valtavo.ip.dialogs.DisconnectDialog
import tw.valtavo.ip.dialogs.ExitDialog
import tw.valtavo.ip.dialogs.FeedbackDialog
import tw.valtavo.ip.dialogs.NetworkUnavailableDialog
import tw.valtavo.ip.dialogs.NoTimeDialog
import tw.valtavo.ip.dialogs.WatchAdDialog
import tw.valtavo.ip.extensions.baseConfig
import tw.valtavo.ip.extensions.beGone
import tw.valtavo.ip.extensions.beVisible
import tw.valtavo.ip.extensions.hideNavigationBar
import tw.valtavo.ip.extensions.isNetworkAvailable
import tw.valtavo.ip.extensions.toast
import tw.valtavo.ip.helper.adjustUiWithSDK
import tw.valtavo.ip.model.MainServerModel
import tw.valtavo.ip.vpn.Constant
import tw.valtavo.ip.vpn.Server

/**
 * The main screen: selected server, VPN state, free time left, and the entries to every other
 * part. The tunnel is driven through the bound VpnStateService, and the free-time countdown runs
 * here while connected.
 */
class HomeActivity : BaseClass<ActivityHomeBinding>(), VpnStateService.VpnStateListener {

    override val TAG: String = "HomeActivity"

    /**
     * Resolved while the object is constructed, through the base class, so settings and defaults
     * are applied once per screen.
     */
    private val remoteConfig = getRemoteConfig()

    /**
     * Set when the bound service connects and cleared if it disconnects; most actions check it for
     * null before using it.
     */
    var mService: VpnStateService? = null
    /**
     * The server being connected. It is set just before `loadCertificate` and cleared by the
     * delayed disconnect in `stopIPSec`.
     */
    var server: Server? = null
    /**
     * Filled on an IO thread by `loadCACertificates`; a connect tap is refused with a toast until
     * this is set.
     */
    var trustedCertificateEntry: TrustedCertificateEntry? = null
    private var dataSource: VpnProfileDataSource? = null
    private var profile: VpnProfile? = null
    /**
     * Profile data kept between `prepareVpnService` and `onActivityResult`, because the system VPN
     * consent screen may come in between.
     */
    private var mProfileInfo: Bundle? = null
    private val mUIHandler = Handler(Looper.getMainLooper())

    private var serverResponse: MainServerModel? = null
    /**
     * The previous state seen, so `stateChanged` acts on transitions only. For example, a second
     * CONNECTED report neither restarts the timer nor reopens the success screen.
     */
    private var lastState: VpnStateService.State? = null
    private var connectingDialog: ConnectingDialog? = null

    override fun getViewBinding(): ActivityHomeBinding {
        return ActivityHomeBinding.inflate(layoutInflater)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            enableEdgeToEdge()
        }
        adjustUiWithSDK(binding)
        // A run that reached home: the language screen shows its back arrow from then on.
        baseConfig.appRunCount = baseConfig.appRunCount + 1

        handleClicks()
        handleAds()

        // The server list can arrive after this screen is created; each new value refreshes the
        // labels.
        ApplicationClass.instance?.serverResponseModel?.observe(this) {
            serverResponse = it
            updateUi()
        }

        // A selection in the VIP list is handled here directly, instead of waiting for the next
        // resume.
        VipServerListsActivity.registerOnServerSelectedListener(object :
            VipServerListsActivity.OnServerSelectedListener {
            override fun onServerSelected(server: Server) {
                onVipServerSelected(server)
            }
        })

        // Back goes through the exit dialog; only a confirmed exit shows the exit interstitial and
        // then finishes.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                ExitDialog(this@HomeActivity, this@HomeActivity).showExitPopUpDialog { exit ->
                    if (exit) {
                        showInterstitialThen("exit_interstitial") { finish() }
                    }
                }
            }
        })

        // Opened here and closed in `onDestroy`. `setupProfile` and `stopIPSec` insert and delete
        // profiles through it.
        dataSource = VpnProfileSource(this)
        dataSource?.open()
        // Starts binding the service and loading the CA certificate right away, so both are
        // usually ready by the first connect tap.
        initSetupIP()
    }

    override fun onResume() {
        super.onResume()
        hideNavigationBar(true)

        // Subscribers have no time limit, so any running count is saved and stopped, and both ad
        // slots are hidden.
        if (baseConfig.isSubscribed) {
            stopConnectionTimer()
            binding.flAdNative.beGone()
            binding.bannerContainer.beGone()
        }

        // A server picked in the lists while this screen was hidden. The free list connects it
        // itself, so only a CONNECTED tunnel on another server asks to switch.
        if (serverChanged) {
            serverChanged = false
            val selected = findSelectedServer()
            // For example, the tunnel is CONNECTED to gateway A and the selection is server B, so
            // the user is asked to switch. A selection whose IP equals the gateway, or any state
            // other than CONNECTED, asks nothing.
            if (selected != null && selected.serverIP != "auto" && selected.serverIP != "down" &&
                mService?.state == VpnStateService.State.CONNECTED &&
                mService?.profile?.gateway != selected.serverIP
            ) {
                askSwitchServer(selected)
            }
        }
        updateUi()
    }

    override fun onDestroy() {
        mService?.unregisterListener(this)
        // Unbinds through the application context, because `initSetupIP` bound through it.
        applicationContext.unbindService(mServiceConnection)
        // The persisted end time keeps counting; the next home screen picks the count up again.
        if (timerOwner === this) {
            if (Constant.mConnectionTimerRunning) {
                connectionCountDownTimer?.cancel()
                Constant.mConnectionTimerRunning = false
            }
            timerOwner = null
        }
        dataSource?.close()
        super.onDestroy()
    }

    private fun handleClicks() {
        binding.btnConnect.setOnClickListener { onConnectClicked() }
        binding.btnServers.setOnClickListener {
            showInterstitialThen("countries_list_interstitial") {
                startActivity(Intent(this, ServerListsActivity::class.java))
            }
        }
        binding.btnAddTwentyMinutes.setOnClickListener {
            WatchAdDialog(this, 1) { earned -> if (earned) addTime(20) }
        }
        binding.btnAddOneHour.setOnClickListener {
            WatchAdDialog(this, 2) { earned -> if (earned) addTime(60) }
        }
        binding.btnPremium.setOnClickListener {
            startActivity(Intent(this, PointsPurchaseActivity::class.java))
        }
        binding.btnLanguage.setOnClickListener {
            startActivity(Intent(this, LanguageActivity::class.java))
        }
        binding.btnPrivacyPolicy.setOnClickListener {
            startActivity(Intent(this, PrivacyPolicyActivity::class.java))
        }
        binding.btnFeedback.setOnClickListener {
            FeedbackDialog(this) { result ->
                if (result) sendFeedbackMail()
            }
        }
    }

    private fun sendFeedbackMail() {
        // `ACTION_SENDTO` with a mailto URI is handled by email apps; if none is installed, the
        // toast is shown instead.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.home_feedback_email)))
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.home_feedback_subject))
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            toast(getString(R.string.home_no_email_app))
        }
    }

    // ---- screen texts ----

    private fun updateUi() {
        binding.tvSelectedServer.text = getString(R.string.home_selected_server, selectedServerLabel())
        // Any other state, including no bound service, is shown as disconnected.
        val stateText = when (mService?.state) {
            VpnStateService.State.CONNECTING -> R.string.home_state_connecting
            VpnStateService.State.CONNECTED -> R.string.home_state_connected
            VpnStateService.State.DISCONNECTING -> R.string.home_state_disconnecting
            else -> R.string.home_state_disconnected
        }
        binding.tvVpnState.text = getString(R.string.home_vpn_state, getString(stateText))
        binding.btnConnect.text = getString(if (isConnected()) R.string.home_disconnect else R.string.connect)
        showTimeLeft()
    }

    private fun showTimeLeft() {
        if (baseConfig.isSubscribed) {
            binding.tvTimeLeft.text = getString(R.string.home_time_unlimited)
        } else {
            // When no count is running, the stored start time holds the time left, because
            // `stopConnectionTimer` saves the remainder there.
            val left = if (Constant.mConnectionTimerRunning) Constant.mConnectionTimeLeftInMillis
            else baseConfig.vpnConnectionStartTime
            binding.tvTimeLeft.text = getString(R.string.home_time_left, formatTime(left))
        }
    }

    private fun formatTime(millis: Long): String {
        // Negative values show as zero, and `Locale.US` keeps ASCII digits whatever the app
        // language. For example, 3 723 000 ms gives 3723 s, which prints as 01:02:03.
        val totalSecs = maxOf(0L, millis) / 1000
        return String.format(Locale.US, "%02d:%02d:%02d", totalSecs / 3600, (totalSecs / 60) % 60, totalSecs % 60)
    }

    private fun selectedServerLabel(): String {
        val selected = findSelectedServer()
        if (selected == null || selected.serverIP == "auto") return getString(R.string.home_auto_server)
        return serverLabel(selected)
    }

    private fun serverLabel(server: Server): String {
        // The country name replaces `serverName` only if `getCountryNameFromCode` invokes its
        // callback before this method returns. The code is the flag's text before the first dot,
        // so "de.png" gives "de".
        var country = server.serverName ?: ""
        server.flag?.split(".")?.get(0)?.let { code ->
            ApplicationClass.instance?.getCountryNameFromCode(code) { country = it }
        }
        // For example, country "Germany" with region "Frankfurt" gives "Germany - Frankfurt"; an
        // empty region gives just "Germany".
        return if (server.serverRegion.isNullOrEmpty()) country else "$country - ${server.serverRegion}"
    }

    // ---- servers ----

    /**
     * The stored selection is a server id, of a free server or a VIP location.
     */
    private fun findSelectedServer(): Server? {
        val selected = baseConfig.selectedServerCountry
        if (selected.isNullOrEmpty()) return null
        val response = serverResponse ?: return null
        // Ids are compared ignoring case. Free servers are searched before every VIP group, and
        // the first match wins.
        response.freeServers?.firstOrNull { selected.equals(it.id, true) }?.let { return it }
        response.paidServers?.forEach { model ->
            model.data?.firstOrNull { selected.equals(it.id, true) }?.let { return it }
        }
        return null
    }

    /**
     * Compares ids exactly, unlike `findSelectedServer`.
     */
    private fun isPaidServer(server: Server): Boolean =
        serverResponse?.paidServers?.any { model -> model.data?.any { it.id == server.id } == true } == true

    /**
     * The server to connect, or null after telling the user why there is none.
     */
    private fun pickServerToConnect(): Server? {
        val response = serverResponse
        if (response == null) {
            toast(getString(R.string.home_no_servers))
            return null
        }
        val selected = findSelectedServer()
        if (selected == null || selected.serverIP == "auto") {
            // As the list's "auto" entry: a random free server.
            val random = response.freeServers
                ?.filter { it.serverIP != "auto" && it.serverIP != "down" }
                ?.randomOrNull()
            if (random == null) {
                toast(getString(R.string.home_no_servers))
                return null
            }
            // Marks the connection as random; the delayed part of `stopIPSec` clears this flag
            // again.
            baseConfig.vpnIsRandom = true
            toast(getString(R.string.searching_for_stable_server))
            return random
        }
        // A "down" server is refused with a toast and nothing is started.
        if (selected.serverIP == "down") {
            toast(getString(R.string.server_down))
            return null
        }
        // A VIP location unlocked by ads stays open for one hour, as in the VIP list.
        if (!baseConfig.isSubscribed && isPaidServer(selected) &&
            System.currentTimeMillis() - baseConfig.serverSelectedStartTime(selected.id.toString()) > (3600 * 1000)
        ) {
            // For example, a location unlocked 61 minutes ago has 3 660 000 ms elapsed, which is
            // more than 3 600 000 ms. It is therefore refused, and the server lists open.
            toast(getString(R.string.home_vip_locked))
            startActivity(Intent(this, ServerListsActivity::class.java))
            return null
        }
        return selected
    }

    private fun onConnectClicked() {
        // Without a network only the dialog is shown; no other check runs.
        if (!isNetworkAvailable()) {
            NetworkUnavailableDialog(this) { }
            return
        }
        // A tap while CONNECTING also counts as connected, so it offers to disconnect too.
        if (isConnected()) {
            DisconnectDialog(this, this).showDisconnectPopUpDialog { yes ->
                if (yes) {
                    stopConnectionTimer()
                    stopIPSec()
                }
            }
            return
        }
        // A stored time of zero means the free allowance is used up; subscribers skip this check.
        if (baseConfig.vpnConnectionStartTime == 0L && !baseConfig.isSubscribed) {
            // One earned ad gives 20 minutes, as in WatchAdDialog.
            NoTimeDialog(this) { earned -> if (earned) addTime(20) }
            return
        }
        // The service binding and the certificate load both finish asynchronously after
        // `onCreate`, so a tap before both are done is refused.
        if (trustedCertificateEntry == null || mService == null) {
            toast(getString(R.string.getting_things_ready))
            return
        }
        val selected = pickServerToConnect() ?: return
        // Stored so that `setupProfile` builds the profile from it and `openSuccess` can label it.
        server = selected
        loadCertificate()
    }

    private fun onVipServerSelected(selected: Server) {
        if (isFinishing || isDestroyed) return
        // Cleared so that `onResume` does not ask about the same selection a second time.
        serverChanged = false
        updateUi()
        if (mService?.state == VpnStateService.State.CONNECTED) {
            askSwitchServer(selected)
        }
    }

    /**
     * Asks before replacing the connected tunnel; on yes the time left is saved, the tunnel is
     * stopped and the new server is connected, as the server lists switch.
     */
    private fun askSwitchServer(newServer: Server) {
        val args = Bundle()
        args.putString(
            "org.strongswan.android.MainActivity.PROFILE_NAME",
            if (newServer.serverName.isNullOrEmpty()) newServer.serverIP else newServer.serverName
        )
        // RECONNECT is true only when the new server's IP equals the connected gateway.
        args.putBoolean(
            "org.strongswan.android.MainActivity.RECONNECT",
            mService?.profile?.gateway == newServer.serverIP
        )
        ConfirmationDialog(this, args) { yes ->
            if (yes) {
                // The time left is saved before the tunnel stops, so the DISABLED state that
                // follows finds no running count to save again.
                stopConnectionTimer()
                stopIPSec()
                // Runs after stopIPSec's 1 ms disconnect, which also clears server.
                Handler(Looper.getMainLooper()).postDelayed({
                    server = newServer
                    loadCertificate()
                }, 100)
            } else {
                updateUi()
            }
        }
    }

    // ---- free time ----

    private fun addTime(minutes: Int) {
        // For example, 20 minutes gives 1 200 000 ms.
        val added = minutes * 60 * 1000L
        // A running count is stopped first, so its remainder is saved into the start time before
        // the addition. It then restarts from the sum: 5 minutes left plus 20 restarts at 25
        // minutes.
        if (Constant.mConnectionTimerRunning) {
            stopConnectionTimer()
            baseConfig.vpnConnectionStartTime = baseConfig.vpnConnectionStartTime + added
            startConnectionTimer()
        } else {
            baseConfig.vpnConnectionStartTime = baseConfig.vpnConnectionStartTime + added
        }
        showTimeLeft()
        AddTimeSuccessDialog(this, minutes) { }
    }

    /**
     * Counts the time left down while connected. A count left running by an earlier home screen
     * (such as the one a language change replaces) goes on from its persisted end time.
     */
    private fun startConnectionTimer() {
        // Returns early for subscribers and when this screen already runs the count; a count owned
        // by another screen is taken over.
        if (baseConfig.isSubscribed || (Constant.mConnectionTimerRunning && timerOwner === this)) return
        val now = System.currentTimeMillis()
        // A persisted end time resumes the count: an end time 10 minutes ahead gives 600 000 ms
        // left. Otherwise, the saved remainder is used.
        val left = if (baseConfig.vpnIsTimerRunning && baseConfig.vpnConnectionEndTime > 0L) {
            baseConfig.vpnConnectionEndTime - now
        } else {
            baseConfig.vpnConnectionStartTime
        }
        // With nothing left, the connection ends at once instead of starting a timer.
        if (left <= 0L) {
            onTimeOver()
            return
        }
        Constant.mConnectionStartTimeinMillis = left
        Constant.mConnectionTimeLeftInMillis = left
        Constant.mConnectionEndTime = now + left
        Constant.mConnectionTimerRunning = true
        // The end time is persisted so that a later screen, or a new process, can resume the count
        // from it.
        baseConfig.vpnStartTime = now
        baseConfig.vpnConnectionEndTime = Constant.mConnectionEndTime
        baseConfig.vpnRemainingTime = left
        baseConfig.vpnIsTimerRunning = true

        // Cancels any timer an earlier screen started, so only one counts down.
        connectionCountDownTimer?.cancel()
        timerOwner = this
        connectionCountDownTimer = object : CountDownTimer(left, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                Constant.mConnectionTimeLeftInMillis = millisUntilFinished
                baseConfig.vpnRemainingTime = millisUntilFinished
                showTimeLeft()
            }

            override fun onFinish() {
                onTimeOver()
            }
        }.start()
    }

    /**
     * Saves the time left as the new start time and clears the running count, as the server
     * lists do when they switch servers.
     */
    private fun stopConnectionTimer() {
        // There is nothing to save when neither the in-memory count nor the persisted count is
        // running.
        if (!Constant.mConnectionTimerRunning && !baseConfig.vpnIsTimerRunning) return
        // Without an in-memory count, for example after the process restarted, the remainder comes
        // from the persisted end time, floored at zero.
        val left = if (Constant.mConnectionTimerRunning) Constant.mConnectionTimeLeftInMillis
        else maxOf(0L, baseConfig.vpnConnectionEndTime - System.currentTimeMillis())
        baseConfig.vpnConnectionStartTime = left
        connectionCountDownTimer?.cancel()
        Constant.mConnectionStartTimeinMillis = baseConfig.vpnConnectionStartTime
        Constant.mConnectionTimeLeftInMillis = Constant.mConnectionStartTimeinMillis
        Constant.mConnectionTimerRunning = false
        baseConfig.vpnIsTimerRunning = false
        baseConfig.vpnConnectionEndTime = 0
        baseConfig.vpnRemainingTime = 0
        baseConfig.vpnStartTime = 0
        showTimeLeft()
    }

    /**
     * Clears all time, in memory and persisted, and then stops the tunnel; the next connect tap
     * then opens `NoTimeDialog`.
     */
    private fun onTimeOver() {
        connectionCountDownTimer?.cancel()
        Constant.mConnectionStartTimeinMillis = 0
        Constant.mConnectionTimeLeftInMillis = 0
        Constant.mConnectionTimerRunning = false
        baseConfig.vpnConnectionStartTime = 0
        baseConfig.vpnIsTimerRunning = false
        baseConfig.vpnConnectionEndTime = 0
        baseConfig.vpnRemainingTime = 0
        baseConfig.vpnStartTime = 0
        stopIPSec()
        showTimeLeft()
    }

    // ---- VPN state ----

    override fun stateChanged() {
        // Ignored while no service is bound.
        val state = mService?.state ?: return
        val previous = lastState
        lastState = state
        when (state) {
            VpnStateService.State.CONNECTING -> {
                // Opens the connecting dialog only once per CONNECTING run.
                if (previous != VpnStateService.State.CONNECTING && connectingDialog == null) {
                    connectingDialog = ConnectingDialog(this, this).also { it.showDialog() }
                }
            }

            VpnStateService.State.CONNECTED -> {
                if (previous != VpnStateService.State.CONNECTED) {
                    startConnectionTimer()
                    val dialog = connectingDialog
                    connectingDialog = null
                    // The success screen opens after the dialog finishes dismissing, or at once
                    // when there was no dialog.
                    if (dialog != null) dialog.dismissDialog { openSuccess() } else openSuccess()
                }
            }

            VpnStateService.State.DISABLED -> {
                // DISABLED saves the remainder and closes any open connecting dialog.
                stopConnectionTimer()
                connectingDialog?.dismissDialog { }
                connectingDialog = null
            }

            else -> {}
        }
        updateUi()
    }

    private fun openSuccess() {
        if (isFinishing || isDestroyed) return
        val connectedProfile = mService?.profile
        // `server` is null when the tunnel was started by another screen or already cleared. In
        // that case the server whose IP matches the profile's gateway is looked up, and the
        // profile name is the last fallback.
        val connected = server ?: allServers().firstOrNull { it.serverIP == connectedProfile?.gateway }
        val serverName = if (connected != null) serverLabel(connected) else connectedProfile?.name
        showInterstitialThen("success_interstitial") {
            startActivity(Intent(this, SuccessActivity::class.java).putExtra("ServerName", serverName))
        }
    }

    /**
     * Free servers come first, then every VIP group in order.
     */
    private fun allServers(): List<Server> {
        val list = ArrayList<Server>()
        serverResponse?.freeServers?.let { list.addAll(it) }
        serverResponse?.paidServers?.forEach { model -> model.data?.let { list.addAll(it) } }
        return list
    }

    /**
     * Counts as connected only while there is no error and the state is CONNECTED or CONNECTING.
     */
    private fun isConnected(): Boolean {
        return (mService != null &&
                mService!!.errorState == VpnStateService.ErrorState.NO_ERROR
                && (mService!!.state == VpnStateService.State.CONNECTED || mService!!.state == VpnStateService.State.CONNECTING))
    }

    private fun initSetupIP() {
        // Binding through the application context ties the connection to the application, not to
        // this activity; `onDestroy` unbinds it.
        applicationContext.bindService(
            Intent(applicationContext, VpnStateService::class.java),
            mServiceConnection,
            Context.BIND_AUTO_CREATE
        )
        loadCACertificates()
    }

    private val mServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder?) {
            // A binder of any other type leaves `mService` null.
            mService = (service as? VpnStateService.LocalBinder)?.service
            Log.d("checkStartvpn", "onServiceConnected()...")
            mService?.let {
                lastState = it.state
                it.registerListener(this@HomeActivity)
                // The tunnel may have been left up or down while no home screen was counting.
                if (it.state == VpnStateService.State.CONNECTED) startConnectionTimer()
                else if (it.state == VpnStateService.State.DISABLED) stopConnectionTimer()
            }
            updateUi()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            mService = null
        }
    }

    private fun setupProfile() {
        Log.d("checkStartvpn", "setupProfile...")
        // Without a chosen server, nothing is set up.
        val server = server ?: return
        val profile = VpnProfile()
        profile.name = if (server.serverName.isNullOrEmpty()) server.serverIP else server.serverName
        profile.gateway = server.serverIP
        profile.vpnType = VpnType.IKEV2_EAP
        // A fresh UUID each time means each connect stores a new profile; `stopIPSec` deletes it
        // again.
        profile.uuid = UUID.randomUUID()
        if (profile.vpnType.has(VpnType.VpnTypeFeature.USER_PASS)) {
            profile.username = server.userName
            // An empty password is stored as null rather than as an empty string.
            profile.password = if (server.pass.isNullOrEmpty()) null else server.pass
        }
        dataSource?.insertProfile(profile)
        this.profile = profile
        onVpnProfileSelected(profile)
    }

    private fun onVpnProfileSelected(profile: VpnProfile) {
        Log.d("checkStartvpn", "onVpnProfileSelected... profile:$profile")

        val profileInfo = Bundle()
        profileInfo.putString("_uuid", profile.uuid.toString())
        profileInfo.putLong("_id", profile.id)
        profileInfo.putString("username", profile.username)
        profileInfo.putString("password", profile.password)
        profileInfo.putBoolean(
            "org.strongswan.android.MainActivity.REQUIRES_PASSWORD",
            profile.vpnType.has(VpnType.VpnTypeFeature.USER_PASS)
        )
        profileInfo.putString("org.strongswan.android.MainActivity.PROFILE_NAME", profile.name)
        // The connection is started only when the tunnel is not CONNECTED. While CONNECTED, the
        // bundle only gets the RECONNECT flag and nothing further happens here.
        if (mService != null && mService?.state == VpnStateService.State.CONNECTED) {
            profileInfo.putBoolean(
                "org.strongswan.android.MainActivity.RECONNECT",
                (mService!!.profile.id == profile.id)
            )
        } else {
            prepareVpnService(profileInfo)
        }
    }

    private fun prepareVpnService(profileInfo: Bundle) {
        Log.d("checkStartvpn", "prepareVpnService()...")
        try {
            // A null result means consent already exists, so the result path below is called
            // directly with `RESULT_OK`.
            val vpnPrepareIntent = VpnService.prepare(this)
            mProfileInfo = profileInfo
            if (vpnPrepareIntent != null) {
                try {
                    startActivityForResult(vpnPrepareIntent, PREPARE_VPN_SERVICE)
                } catch (ex: ActivityNotFoundException) {
                    toast(getString(R.string.vpn_not_supported))
                }
            } else {
                onActivityResult(PREPARE_VPN_SERVICE, RESULT_OK, null)
            }
        } catch (ex: IllegalStateException) {
            toast(getString(R.string.vpn_not_supported_during_lockdown))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == PREPARE_VPN_SERVICE) {
            // Connects only after consent, with a saved profile bundle and a bound service; a
            // denial does nothing.
            if (resultCode == RESULT_OK && mProfileInfo != null && mService != null) {
                mService?.connect(mProfileInfo, true)
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun stopIPSec() {
        // With no bound service, nothing is deleted or stopped.
        if (mService != null) {
            if (profile != null) {
                dataSource?.deleteVpnProfile(profile)
                profile = null
            }
            // The disconnect is posted 1 ms later rather than made inline. The random flag and
            // `server` are cleared together with it, which `askSwitchServer` waits for.
            mUIHandler.postDelayed({
                mService?.disconnect()
                baseConfig.vpnIsRandom = false
                server = null
            }, 1)
        }
    }

    private fun loadCertificate() {
        Log.d("checkStartvpn", "loadCertificate...")
        if (trustedCertificateEntry != null) setupProfile()
    }

    /**
     * Takes the first local CA certificate, importing the bundled one first when there is none.
     */
    private fun loadCACertificates() {
        // Runs on an IO thread, and `trustedCertificateEntry` is assigned from that thread.
        CoroutineScope(Dispatchers.IO).launch {
            var certs = TrustedCertificateManager.getInstance().load()
                .getCACertificates(TrustedCertificateManager.TrustedCertificateSource.LOCAL)
            // The bundled certificate is imported only when the local store has none, and then the
            // store is loaded again.
            if (certs.isEmpty() && importCertificate()) {
                certs = TrustedCertificateManager.getInstance().load()
                    .getCACertificates(TrustedCertificateManager.TrustedCertificateSource.LOCAL)
            }
            // Only the first entry of the map is used.
            certs.entries.firstOrNull()?.let { trustedCertificateEntry = TrustedCertificateEntry(it.key, it.value) }
        }
    }

    private fun importCertificate(): Boolean {
        val x509Certificate = parseCertificate() ?: return false
        return storeCertificate(x509Certificate)
    }

    /**
     * Any read or parse failure is logged and yields null, so nothing is imported.
     */
    private fun parseCertificate(): X509Certificate? = try {
        assets.open("ca-cert.pem").use {
            CertificateFactory.getInstance("X.509").generateCertificate(it) as X509Certificate
        }
    } catch (e: CertificateException) {
        e.printStackTrace()
        null
    } catch (e: IOException) {
        e.printStackTrace()
        null
    }

    private fun storeCertificate(x509Certificate: X509Certificate): Boolean {
        return try {
            KeyStore.getInstance("LocalCertificateStore").apply {
                load(null, null)
                setCertificateEntry(null, x509Certificate)
            }
            // Reset so that the next `load()` reads the store again, including the new
            // certificate.
            TrustedCertificateManager.getInstance().reset()
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    // ---- ads ----

    private fun canShowAds(): Boolean = isNetworkAvailable() && !baseConfig.isSubscribed

    /**
     * Shows the interstitial of the given flag first when it applies; the action runs once the
     * ad closes or fails.
     */
    private fun showInterstitialThen(flagKey: String, action: () -> Unit) {
        if (canShowAds() && remoteConfig[flagKey].asBoolean()) {
            // `done` lets the action run at most once, even if both the close handler and the
            // failure handler fire.
            var done = false
            val once = {
                if (!done) {
                    done = true
                    action()
                }
            }
            showAdmobInterstitial(getString(R.string.inter_splash_low), once, once)
        } else {
            action()
        }
    }

    private fun handleAds() {
        // Without a network, or with a subscription, both slots are hidden and no ad is loaded.
        if (!canShowAds()) {
            binding.flAdNative.beGone()
            binding.bannerContainer.beGone()
            return
        }

        if (remoteConfig["main_native"].asBoolean()) {
            // Observes the shared slot, so an ad that finishes loading later still appears.
            ApplicationClass.instance?.nativeMain?.observe(this) {
                if (it != null) {
                    binding.flAdNative.beVisible()
                    binding.flAdNative.background = null
                    showLoadedNativeAd(this, binding.flAdNative, R.layout.layout_native_main_large, it)
                } else {
                    binding.flAdNative.beGone()
                }
            }
        } else {
            binding.flAdNative.beGone()
        }

        if (remoteConfig["main_banner"].asBoolean()) {
            showBannerAdmob(binding.bannerContainer, this, getString(R.string.banner_ad_id)) {
                if (it == BannerState.LOADED) binding.bannerContainer.beVisible()
                else binding.bannerContainer.beGone()
            }
        } else {
            binding.bannerContainer.beGone()
        }

        // The interstitial is preloaded when any of the three flags is on, since all three show
        // the same ad unit.
        if (remoteConfig["countries_list_interstitial"].asBoolean() ||
            remoteConfig["success_interstitial"].asBoolean() ||
            remoteConfig["exit_interstitial"].asBoolean()
        ) {
            loadAdmobInterstitial(getString(R.string.inter_splash_low))
        }

        // The slots other screens only observe.
        val app = ApplicationClass.instance
        preloadNativeAd("native_exit", app?.nativeExit, R.string.native_Home_low)
        preloadNativeAd("connecting_dialog_native", app?.nativeConnectingDialog, R.string.native_Home_low)
        preloadNativeAd("disconnecting_dialog_native", app?.nativeDisonnectingDialog, R.string.native_Home_low)
        preloadNativeAd("success_native", app?.nativeSuccess, R.string.native_success_and_congratulation)
        preloadNativeAd("free_fragment_native", app?.nativeFreeFragment, R.string.native_Home_low)
    }

    private fun preloadNativeAd(flagKey: String, slot: MutableLiveData<NativeAd>?, adId: Int) {
        // A disabled flag posts null, which clears the slot that other screens observe.
        if (remoteConfig[flagKey].asBoolean()) {
            loadAndReturnAd(this, getString(adId)) { slot?.postValue(it) }
        } else {
            slot?.postValue(null)
        }
    }

    companion object {
        /**
         * Set by the server lists when a new server is selected; read on resume.
         */
        var serverChanged = false

        /**
         * The free-time countdown; the server lists cancel it when they switch servers.
         */
        var connectionCountDownTimer: CountDownTimer? = null

        /**
         * The home screen whose countdown is running.
         */
        private var timerOwner: HomeActivity? = null

        /**
         * Request code for the VPN consent screen; `onActivityResult` passes every other code on
         * to `super`.
         */
        private const val PREPARE_VPN_SERVICE = 0
    }
}
