/*
 * Shows the screen after a connection: the chosen server's name, the device's public IP and a list
 * of servers that can be switched to over strongSwan IKEv2-EAP. On create it binds to
 * VpnStateService and loads a local CA certificate in the background, importing a bundled PEM
 * asset if none is stored yet. Tapping a server sets `server`. setupProfile then builds and stores
 * a VpnProfile. prepareVpnService asks for VPN consent, and onActivityResult connects and
 * finishes. If a tunnel is already up, stopIPSec disconnects it first and the new server is
 * started 100 ms later. The tap path cannot connect until `mService` and `trustedCertificateEntry`
 * are both set.
 */
package tw.valtavo.ip.activities

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

import androidx.activity.enableEdgeToEdge
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.firebase.remoteconfig.get

import java.io.FileNotFoundException
import java.io.IOException
import java.net.URL
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.ArrayList
import java.util.Scanner
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.strongswan.android.data.VpnProfile
import org.strongswan.android.data.VpnProfileDataSource
import org.strongswan.android.data.VpnProfileSource
import org.strongswan.android.data.VpnType
import org.strongswan.android.logic.TrustedCertificateManager
import org.strongswan.android.logic.VpnStateService
import org.strongswan.android.security.TrustedCertificateEntry

import tw.valtavo.ip.ApplicationClass
import tw.valtavo.ip.R
import tw.valtavo.ip.adapter.MainServersAdapter
import tw.valtavo.ip.ads.showLoadedNativeAd
import tw.valtavo.ip.databinding.ActivitySuccessBinding
import tw.valtavo.ip.dialogs.NetworkAuthenticationDialog
import tw.valtavo.ip.dialogs.NetworkUnavailableDialog
import tw.valtavo.ip.dialogs.NoTimeDialog
import tw.valtavo.ip.extensions.beGone
import tw.valtavo.ip.extensions.beVisible
import tw.valtavo.ip.extensions.getBaseConfig
import tw.valtavo.ip.extensions.hideNavigationBar
import tw.valtavo.ip.extensions.isNetworkAvailable
import tw.valtavo.ip.extensions.toast
import tw.valtavo.ip.helper.adjustUiWithSDK
import tw.valtavo.ip.vpn.Constant
import tw.valtavo.ip.vpn.Server

/**
 * Screen that holds the server switcher; the binding is inflated in getViewBinding.
 */
class SuccessActivity : BaseClass<ActivitySuccessBinding>() {
    override val TAG: String = "SuccessActivity"

    /**
     * Created in initCountryList; stays null until a non-empty server list arrives.
     */
    private var serversListAdapter: MainServersAdapter? = null
    /**
     * Server for the next connection. setupProfile reads it, stopIPSec's delayed runnable clears
     * it, and a SERVER_POSITION result can replace it.
     */
    var server: Server? = null
    /**
     * Opened in initVPNProfiles and closed in onDestroy. setupProfile inserts each new profile
     * here and stopIPSec deletes the current one.
     */
    private var dataSource: VpnProfileDataSource? = null // database
    /**
     * Main-looper handler used only by stopIPSec to post the disconnect.
     */
    private val mUIHandler = Handler(Looper.getMainLooper())

    /**
     * Holds the profile bundle between prepareVpnService and onActivityResult, because the system
     * consent screen returns asynchronously.
     */
    private var mProfileInfo: Bundle? = null
    /**
     * Reset to 0 in initSetupIP, or restored from saved state when the bundle has
     * "error_connection_id".
     */
    private var mErrorConnectionID: Long = 0
    private var mDismissedConnectionID: Long = 0

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. Every connect or disconnect
     * path checks it first, so taps made before binding completes cannot start a tunnel.
     */
    var mService: VpnStateService? = null
    /**
     * Last profile built by setupProfile or loaded by startVpnProfile(Intent); stopIPSec deletes
     * this row from the database.
     */
    private var profile: VpnProfile? = null
    /**
     * First LOCAL CA entry, written from the IO coroutine in loadCACertificates. The not-connected
     * tap path only shows "getting things ready" while it is null.
     */
    var trustedCertificateEntry: TrustedCertificateEntry? = null
    var certificateManager: TrustedCertificateManager? = null

    /**
     * Read in handleNativeAd for the "success_native" flag.
     */
    private val remoteConfig = getRemoteConfig()

    /**
     * Replaced by the `freeServers` list from the shared response. The adapter, the "auto" pick
     * and the `connected` resets all work on this list.
     */
    private var serverArrayList: ArrayList<Server> = ArrayList()
    override fun getViewBinding(): ActivitySuccessBinding {
        return ActivitySuccessBinding.inflate(layoutInflater)
    }

    /**
     * Views and click handlers are set up before initVPNProfiles, which opens the database, binds
     * the service and starts the certificate load.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge is enabled only on API 34 and above; adjustUiWithSDK runs on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            enableEdgeToEdge()
        }
        adjustUiWithSDK(binding)
        initViews()
        handleClicks()
        initVPNProfiles(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the navigation bar is hidden again after dialogs or the consent
        // screen return.
        hideNavigationBar(true)
    }

    override fun onDestroy() {
        applicationContext.unbindService(mServiceConnection)
        dataSource?.close()
        super.onDestroy()
    }

    /**
     * Fills the server list from the application-wide response LiveData when online; when offline
     * it toasts and finishes.
     */
    private fun initVPNProfiles(savedInstanceState: Bundle?) {
        if (isNetworkAvailable()) {
            binding.loadingLyt.beVisible()
            // The observer is tied to this activity's lifecycle and may fire more than once. Each
            // non-empty update replaces serverArrayList and rebuilds the adapter.
            ApplicationClass.instance?.serverResponseModel?.observe(this) {
                if (it != null) {
                    binding.loadingLyt.beGone()
                    // The ad and list are built only when `status` is true and `freeServers` has
                    // entries. Otherwise the loading view is hidden and nothing else is shown.
                    if (it.status) {
                        if (!it.freeServers.isNullOrEmpty()) {
                            it.freeServers?.let { servers ->
                                serverArrayList = servers
                            }
                            Log.d(TAG, "server list: $serverArrayList")
                            if (serverArrayList.isNotEmpty()) {
                                handleNativeAd()
                                initCountryList()
                            }
                        }
                    }
                } else {
                    // A null response is treated as "no records".
                    binding.loadingLyt.beGone()
                    binding.noRecordLyt.beVisible()
                }
            }
        } else {
            toast(getString(R.string.no_internet_connection))
            finish()
        }

        // The database is opened and the service bound whichever branch above ran.
        dataSource = VpnProfileSource(this)
        dataSource?.open()
        initSetupIP(savedInstanceState)
    }

    /**
     * Shows the "ServerName" intent extra at once. The public IP is filled in later from a
     * background fetch, or left blank if it fails.
     */
    private fun initViews() {
        val serverName = intent?.getStringExtra("ServerName")
        Log.d(TAG, "initViews: $serverName")
        binding.tvVpnCountryName.text = serverName
        getPublicIP { publicIP ->
            Log.d("splashConfiguration", "publicIP= $publicIP")
            binding.tvVpnIpName.text = publicIP
        }

    }

    private fun handleClicks() {
        binding.ivBack.setOnClickListener {
            // The back arrow behaves the same as the system back action.
            onBackPressed()
        }
    }

    /**
     * The native ad shows only when online, not subscribed and the remote "success_native" flag is
     * true. Every other case hides the container.
     */
    private fun handleNativeAd() {
        if (isNetworkAvailable() && !getBaseConfig().isSubscribed) {
            if (remoteConfig.get("success_native").asBoolean()) {
                // The LiveData may deliver null before an ad loads; null hides the container, and
                // a later non-null value shows it.
                ApplicationClass.instance?.nativeSuccess?.observe(this) {
                    if (it != null) {
                        binding.flAdNative.beVisible()
                        binding.flAdNative.background = null
                        showLoadedNativeAd(
                            this,
                            binding.flAdNative,
                            R.layout.layout_native_large_new,
                            it

                        )
                    } else {
                        binding.flAdNative.beGone()
                    }
                }
            } else {
                binding.flAdNative.beGone()
            }
        } else {
            binding.flAdNative.beGone()
        }
    }

    private fun initCountryList() {
        serversListAdapter = MainServersAdapter(this)
        binding.rcMoreServers.apply {
            layoutManager = LinearLayoutManager(this@SuccessActivity)
            adapter = serversListAdapter
            // The view cache is sized to the list, so every row's view is kept rather than
            // recycled.
            setItemViewCacheSize(serverArrayList.size)
        }
        serversListAdapter?.setData(serverArrayList)
        binding.loadingLyt.beGone()
        // Decides what a tap does. Offline shows the network dialog. A zero start time without a
        // subscription shows NoTimeDialog. Otherwise a new connection starts, or the current
        // tunnel is replaced.
        serversListAdapter?.setOnItemClickListener { server ->
            val context: Context = this@SuccessActivity

            if (context.isNetworkAvailable()) {
                // A stored start time of 0 is read as no time left, unless the user is subscribed.
                if (getBaseConfig().vpnConnectionStartTime == 0L && !context.getBaseConfig().isSubscribed) {
                    NoTimeDialog(this) { recreateApp ->
                        if (recreateApp) {
                            finish()
                        }
                    }
                } else {
                    // Fresh-connect path, taken also when the tunnel is in an error state, because
                    // isConnected needs NO_ERROR.
                    if (!isConnected()) {
                        if (trustedCertificateEntry != null) {
                            Log.d("checkStartvpn", "TrustedCertificateEntry!=null...")

                            // Entries whose IP is the literal "down" or "auto" are placeholders,
                            // not gateways.
                            if (server.serverIP == "down") {
                                Log.d("checkStartvpn", "serverIP=down...")

                                context.toast(context.getString(R.string.server_down))
                            } else if (server.serverIP == "auto") {
                                Log.d("checkStartvpn", "serverIP=auto...")
                                context.toast("Auto")
                                // Picks one of the list's real servers, leaving out the "auto"
                                // and "down" entries.
                                this@SuccessActivity.server = serverArrayList.filter { it.serverIP != "auto" && it.serverIP != "down" }.randomOrNull()
                                // randomOrNull gives null when the list has only "auto" and "down"
                                // entries. setupProfile then does nothing, though the "searching"
                                // toast still shows.
                                context?.getBaseConfig()?.vpnIsRandom = true
                                loadCertificate()
                                context.toast(getString(R.string.searching_for_stable_server))
                            } else {
                                // `!= false` is true when the config is null or the flag is still
                                // true. Only that first connection also shows the network
                                // authentication dialog and clears the flag.
                                if (context?.getBaseConfig()?.isFirstConnection != false) {
                                    Log.d("checkStartvpn", "serverIP=else...")
                                    this@SuccessActivity.server = server
                                    // Clears every entry's `connected` marker before the new one
                                    // starts.
                                    for (s in serverArrayList) {
                                        s.connected = 0
                                    }

                                    loadCertificate()
                                    context.toast("Connecting " + server.serverName)
                                    showNetworkAuthDialog()
                                    context?.getBaseConfig()?.isFirstConnection = false
                                } else {
                                    Log.d("checkStartvpn", "serverIP=else...")
                                    this@SuccessActivity.server = server
                                    for (s in serverArrayList) {
                                        s.connected = 0
                                    }
                                    loadCertificate()
                                    context.toast("Connecting " + server.serverName)
                                }
                            }
                        } else {
                            // The CA certificate has not finished loading yet, so no profile can
                            // be built.
                            context.toast(getString(R.string.getting_things_ready))
                        }
                    } else {
                        // Switching while the countdown runs saves the remaining time as the new
                        // start time and clears the running timer. For example, 120000 ms left
                        // makes vpnConnectionStartTime and both Constant fields 120000, with the
                        // timer flags false and the other stored times 0.
                        if (Constant.mConnectionTimerRunning) {
                            Log.d(TAG, "initCountryList: SuccessActivity")
                            context.getBaseConfig().vpnConnectionStartTime =
                                Constant.mConnectionTimeLeftInMillis
                            HomeActivity.connectionCountDownTimer?.cancel()

                            Constant.mConnectionStartTimeinMillis =
                                context.getBaseConfig().vpnConnectionStartTime
                            Constant.mConnectionTimeLeftInMillis =
                                Constant.mConnectionStartTimeinMillis
                            Constant.mConnectionTimerRunning = false
                            context.getBaseConfig().vpnIsTimerRunning = false
                            context.getBaseConfig().vpnConnectionEndTime = 0
                            context.getBaseConfig().vpnRemainingTime = 0
                            context.getBaseConfig().vpnStartTime = 0
                        }
                        // stopIPSec posts its disconnect with a 1 ms delay, and that runnable sets
                        // `server` to null. Both handlers use the main looper, so the 100 ms post
                        // below runs after it and its new `server` is not wiped out.
                        stopIPSec()
                        Handler(Looper.getMainLooper()).postDelayed({
                            this@SuccessActivity.server = server
                            for (s in serverArrayList) {
                                s.connected =0
                            }
                            loadCertificate()
                            context.toast("Connecting " + server.serverName)
                            // On a later switch the activity finishes right away; on the first one
                            // it shows the authentication dialog instead.
                            if (context?.getBaseConfig()?.isFirstConnection == false) {
                                finish()
                            } else {
                                showNetworkAuthDialog()
                                context?.getBaseConfig()?.isFirstConnection = false
                            }
                        }, 100)

                    }
                }
            } else {
                // The offline dialog's callback takes no action.
                NetworkUnavailableDialog(this@SuccessActivity) { recreateApp ->

                }
            }
        }

    }

    /**
     * Binds through the application context; onDestroy unbinds through the same context.
     * BIND_AUTO_CREATE starts the service if needed.
     */
    private fun initSetupIP(bundle: Bundle?) {
        getApplicationContext()?.let {
            it.bindService(
                Intent(
                    it,
                    VpnStateService::class.java
                ), mServiceConnection, Context.BIND_AUTO_CREATE
            )
        }

        // The callback runs on the main thread after the background load, so the certificate
        // manager and connection IDs are set later than this call returns.
        loadCACertificates { certificateManager ->
            this.certificateManager = certificateManager
            Log.d("checkStartvpn", "loadCACertificates: certificateManager: $certificateManager")
            mErrorConnectionID = 0
            mDismissedConnectionID = 0
            if (bundle != null && bundle.containsKey("error_connection_id")) {
                // The saved values are read back with getSerializable and cast to Long.
                mErrorConnectionID = bundle.getSerializable("error_connection_id") as Long
                mDismissedConnectionID = bundle.getSerializable("dismissed_connection_id") as Long
            }
        }
    }

    private val mServiceConnection: ServiceConnection = object : ServiceConnection {

        // The binder is cast to strongSwan's LocalBinder to reach the service. The launching
        // intent's action then decides whether to start or drop a profile.
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            mService = (service as VpnStateService.LocalBinder).service
            Log.d("checkStartvpn", "onServiceConnected()...")
            intent?.let {
                if ("org.strongswan.android.action.START_PROFILE" == it.action) {
                    Log.d("checkStartvpn", "startVpnProfile()...")
                    startVpnProfile(it)
                } else if ("org.strongswan.android.action.DISCONNECT" == it.action) {
                    Log.d("checkStartvpn", "disconnectVpn()...")
                    disconnectVpn(it)
                }
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            mService = null
        }
    }

    /**
     * Looks up the profile named by the string ID extra, with the database open only for that
     * read. It then disconnects if the service is CONNECTED or CONNECTING. Both inner branches
     * call disconnect, so the lookup does not change the outcome.
     */
    private fun disconnectVpn(intent: Intent) {
        var profile: VpnProfile? = null
        val profileID = intent.getStringExtra("org.strongswan.android.VPN_PROFILE_ID")
        if (profileID != null) {
            val dataSource = VpnProfileSource(this)
            dataSource.open()
            profile = dataSource.getVpnProfile(profileID)
            dataSource.close()
        }
        if (mService != null && (mService?.state == VpnStateService.State.CONNECTED || mService?.state == VpnStateService.State.CONNECTING)) {
            if ((profile != null) && (profile == mService?.profile)) {
                mService?.disconnect()
            } else {
                mService?.disconnect()
            }
        }
    }

    /**
     * True only when bound, free of errors and CONNECTED or CONNECTING. A tunnel in any error
     * state counts as not connected.
     */
    private fun isConnected(): Boolean {
        return (mService != null &&
                mService!!.errorState == VpnStateService.ErrorState.NO_ERROR
                && (mService!!.state == VpnStateService.State.CONNECTED || mService!!.state == VpnStateService.State.CONNECTING))
    }

    /**
     * Packs the profile into a bundle under the keys strongSwan's connect call reads. It goes on
     * to prepareVpnService only when the service is not already CONNECTED.
     */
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
        if (mService != null && mService?.state == VpnStateService.State.CONNECTED) {
            profileInfo.putBoolean(
                "org.strongswan.android.MainActivity.RECONNECT",
                (mService!!.profile.id == profile.id)
            )
        } else {
            Log.d("checkStartvpn", "start prepareVpnService...")
            prepareVpnService(profileInfo)
        }
    }

    /**
     * VpnService.prepare returns a consent intent when the user has not yet allowed this app as a
     * VPN, and null when consent already exists. In that case onActivityResult is called directly
     * with RESULT_OK. mProfileInfo is stored first so both routes find it.
     */
    private fun prepareVpnService(profileInfo: Bundle) {
        Log.d("checkStartvpn", "prepareVpnService()...")

        try {
            val vpnPrepareIntent = VpnService.prepare(this)
            mProfileInfo = profileInfo

            if (vpnPrepareIntent != null) {
                try {
                    startActivityForResult(vpnPrepareIntent, PREPARE_VPN_SERVICE)
                    Log.d("checkStartvpn", "prepareVpnService() startActivityForResult...")

                } catch (ex: ActivityNotFoundException) {
                    toast(getString(R.string.vpn_not_supported))
                }
            } else {
                onActivityResult(PREPARE_VPN_SERVICE, RESULT_OK, null)
                Log.d("checkStartvpn", "prepareVpnService() onActivityResult...")

            }
        } catch (ex: IllegalStateException) {
            toast(getString(R.string.vpn_not_supported_during_lockdown))
            Log.v("VPN", "vpn_not_supported_during_lockdown")

        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d("checkStartvpn", "onActivityResult...")

        when (requestCode) {
            PREPARE_VPN_SERVICE -> {
                // Connects only when consent was given and both the bundle and the service are
                // present. A declined consent leaves the screen open and does nothing.
                if (resultCode == RESULT_OK && mProfileInfo != null && mService != null) {
                    mService?.connect(mProfileInfo, true)
                    finish()
                }
            }

            SERVER_POSITION -> {
                Log.d("checkStartvpn", "requestCode != 0...")

                if (resultCode == RESULT_OK) {
                    // Replaces the pending server with the one returned by the picker screen.
                    server = data?.getSerializableExtra("server") as Server?
                }
            }

            else -> {
                Log.d("checkStartvpn", "requestCode != 0...")

                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }


    /**
     * The profile ID extra is tried as a String first and then as a Long, with 0 as the default.
     * The database stays open only for the lookup.
     */
    private fun startVpnProfile(intent: Intent) {
        val dataSource = VpnProfileSource(this)
        dataSource.open()
        val profileID = intent.getStringExtra("org.strongswan.android.VPN_PROFILE_ID")


        if (profileID != null) {
            profile = dataSource.getVpnProfile(profileID)
        } else {
            Log.d("checkStartvpn", "stringExtra else...")

            profile = dataSource.getVpnProfile(intent.getLongExtra("org.strongswan.android.VPN_PROFILE_ID", 0))
        }
        dataSource.close()
        Log.d("checkStartvpn", "vpn profile " + profile + "...")

        profile?.let { startVpnProfile(it) }
    }

    /**
     * Builds the same bundle as onVpnProfileSelected but without "_id". This path uses
     * isConnected, so CONNECTING also counts, and it compares profiles by UUID.
     */
    private fun startVpnProfile(vpnProfile: VpnProfile) {
        val profileInfo = Bundle()
        profileInfo.putString("_uuid", vpnProfile.uuid.toString())
        profileInfo.putString("username", vpnProfile.username)
        profileInfo.putString("password", vpnProfile.password)
        profileInfo.putBoolean(
            "org.strongswan.android.MainActivity.REQUIRES_PASSWORD",
            vpnProfile.vpnType.has(VpnType.VpnTypeFeature.USER_PASS)
        )
        profileInfo.putString("org.strongswan.android.MainActivity.PROFILE_NAME", vpnProfile.name)
        if (isConnected()) {
            profileInfo.putBoolean(
                "org.strongswan.android.MainActivity.RECONNECT",
                (mService!!.profile.uuid == vpnProfile.uuid)
            )
        } else {
            Log.v("size", "startVpnProfile")
            prepareVpnService(profileInfo)
        }
    }

    /**
     * Does nothing when the service is not bound. Otherwise it deletes the current profile row at
     * once and posts the disconnect. The posted runnable also clears the random flag and `server`.
     */
    private fun stopIPSec() {
        if (mService != null) {
            if (profile != null) {
                Log.v("profile", profile!!.id.toString() + "")
                dataSource?.deleteVpnProfile(profile)
            }
            mUIHandler.postDelayed(Runnable {
                mService?.disconnect()
                getBaseConfig().vpnIsRandom = false
                server = null
            }, 1)
        }
    }

    // importing certificates
    private fun loadCACertificates(callback: (TrustedCertificateManager) -> Unit) {
        // Runs on an IO coroutine and fills trustedCertificateEntry from there. If no LOCAL CA
        // exists, it imports the bundled asset, reloads the manager and tries again. The callback
        // always runs on the main thread, even if the import failed.
        CoroutineScope(Dispatchers.IO).launch {
            var certificateManager = TrustedCertificateManager.getInstance().load()
            val certs = certificateManager
                .getCACertificates(TrustedCertificateManager.TrustedCertificateSource.LOCAL)


            val certificateEntries = ArrayList<TrustedCertificateEntry>()
            for (entry in certs.entries) {
                certificateEntries.add(TrustedCertificateEntry(entry.key, entry.value))
            }

            Log.v("size", certificateEntries.size.toString() + "")

            if (certificateEntries.size != 0) {
                trustedCertificateEntry = certificateEntries[0]
            } else {
                val value = importCertificate()
                if (value) {
                    // The manager must be reloaded after the import, since storeCertificate resets
                    // the cached instance.
                    certificateManager = TrustedCertificateManager.getInstance().load()
                    val certs2 = certificateManager
                        .getCACertificates(TrustedCertificateManager.TrustedCertificateSource.LOCAL)
                    certificateEntries.clear()
                    for (entry in certs2.entries) {
                        certificateEntries.add(TrustedCertificateEntry(entry.key, entry.value))
                    }

                    Log.v("size", certificateEntries.size.toString() + "")

                    if (certificateEntries.size != 0) {
                        trustedCertificateEntry = certificateEntries[0]
                    }

                }
            }
            CoroutineScope(Dispatchers.Main).launch {
                callback.invoke(certificateManager)
            }
        }
    }

    /**
     * Without a certificate entry nothing happens, so the tap paths that call this cannot connect
     * until loadCACertificates has finished.
     */
    private fun loadCertificate() {
        Log.d("checkStartvpn", "loadCertificate...")
        if (trustedCertificateEntry != null) {
            Log.d("checkStartvpn", "TrustedCertificateEntry !=null...")
            setupProfile(trustedCertificateEntry!!)
        }
    }

    /**
     * True only when both parsing the asset and storing it succeed.
     */
    private fun importCertificate(): Boolean {
        val x509Certificate = parseCertificate()
        return if (x509Certificate != null) {
            storeCertificate(x509Certificate)
        } else {
            false
        }
    }

    /**
     * Reads the "ca-cert.pem" asset as an X.509 certificate. Any certificate or I/O error is
     * printed and null is returned.
     */
    private fun parseCertificate(): X509Certificate? {
        try {
            val certFactory = CertificateFactory.getInstance("X.509")
            val caInput = assets?.open("ca-cert.pem")
            return certFactory.generateCertificate(caInput) as X509Certificate
        } catch (e: CertificateException) {
            e.printStackTrace()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Writes the certificate into strongSwan's "LocalCertificateStore" KeyStore and resets the
     * manager so the next load sees it. Any exception gives false.
     */
    private fun storeCertificate(x509Certificate: X509Certificate): Boolean {
        return try {
            KeyStore.getInstance("LocalCertificateStore").apply {
                load(null, null)
                setCertificateEntry(null, x509Certificate)
            }
            TrustedCertificateManager.getInstance().reset()
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Builds an IKEv2-EAP profile from `server` with a fresh random UUID. Each connect therefore
     * inserts a new row. The name falls back to the IP when serverName is empty, and an empty
     * password is stored as null. A null name or password throws at the `!!`.
     */
    private fun setupProfile(trustedCertificateEntry: TrustedCertificateEntry?) {
        Log.d("checkStartvpn", "setupProfile...")

        if (server != null) {
            val profile = VpnProfile()
            val name = server?.serverName
            val ip = server?.serverIP
            profile.name = if (name!!.isEmpty()) ip else name
            profile.gateway = ip
            profile.vpnType = VpnType.IKEV2_EAP
            profile.uuid = UUID.randomUUID()
            if (profile.vpnType.has(VpnType.VpnTypeFeature.USER_PASS)) {
                profile.username = server?.userName
                val pass = server?.pass
                profile.password = if (pass!!.isEmpty()) null else pass
            }

            Log.d(
                "checkStartvpn",
                "setupProfile... ip:$ip name:$" + profile.username + "  pas:$***"
            )

            // The row is stored and remembered in `profile` before the consent step, so stopIPSec
            // can delete it later.
            dataSource?.insertProfile(profile)
            this.profile = profile
            onVpnProfileSelected(profile)
        }
    }

    /**
     * Shows the network authentication dialog under the tag "fragment_alert"; the user can cancel
     * it.
     */
    private fun showNetworkAuthDialog() {
        val fm = supportFragmentManager
        val dialogFragment = NetworkAuthenticationDialog.newInstance()
        dialogFragment.show(fm, "fragment_alert")
        dialogFragment.isCancelable = true
    }

    /**
     * Fetches this device's public IP from a plain-text HTTPS service. The "\\A" delimiter makes
     * next() return the whole body as one token. An IOException reports an empty string, and both
     * results are delivered on the main thread.
     */
    private fun getPublicIP(callback: (String) -> Unit) {
        var publicIP = ""
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val url = URL("https://api.ipify.org")
                val stream = withContext(Dispatchers.IO) {
                    url.openStream()
                }
                publicIP = Scanner(stream, "UTF-8").useDelimiter("\\A").use { it.next() }

                CoroutineScope(Dispatchers.Main).launch {
                    callback(publicIP)
                }

            } catch (e: IOException) {
                e.printStackTrace()
                CoroutineScope(Dispatchers.Main).launch {
                    callback("")
                }
            }
        }
    }

    companion object {
        /**
         * Request code for the VPN consent screen, handled in onActivityResult.
         */
        private const val PREPARE_VPN_SERVICE = 0
        /**
         * Request code for a screen that returns a "server" extra.
         */
        private const val SERVER_POSITION = 123

    }
}
