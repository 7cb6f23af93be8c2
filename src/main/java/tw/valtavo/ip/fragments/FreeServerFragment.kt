/*
 * Lists free VPN servers taken from an application-wide observed response and, when a row is
 * tapped, builds a strongSwan IKEv2-EAP profile for that server, stores it and starts the tunnel
 * through the bound VpnStateService. onViewCreated observes the list, opens the profile data
 * source and calls initSetupIP, which binds the service and loads CA certificates on an IO
 * coroutine. A tap runs loadCertificate, setupProfile, onVpnProfileSelected and prepareVpnService;
 * onActivityResult with code 0 then connects and finishes the host activity. The mutable fields
 * server, trustedCertificateEntry, mService, profile and mProfileInfo carry state between these
 * steps. Taps on a disconnected list only show a "getting ready" toast until certificate loading
 * sets trustedCertificateEntry.
 */
package tw.valtavo.ip.fragments

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.firebase.remoteconfig.get
import java.io.FileNotFoundException
import java.io.IOException
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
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
import tw.valtavo.ip.activities.HomeActivity
import tw.valtavo.ip.adapter.MainServersAdapter
import tw.valtavo.ip.ads.showLoadedNativeAd
import tw.valtavo.ip.databinding.FragmentFreeServerBinding
import tw.valtavo.ip.dialogs.NetworkAuthenticationDialog
import tw.valtavo.ip.dialogs.NetworkUnavailableDialog
import tw.valtavo.ip.dialogs.NoTimeDialog
import tw.valtavo.ip.extensions.beGone
import tw.valtavo.ip.extensions.beVisible
import tw.valtavo.ip.extensions.getBaseConfig
import tw.valtavo.ip.extensions.isNetworkAvailable
import tw.valtavo.ip.extensions.toast
import tw.valtavo.ip.vpn.Constant
import tw.valtavo.ip.vpn.Server

class FreeServerFragment : BaseFragment() {

    private lateinit var binding: FragmentFreeServerBinding

    /**
     * Assigned on the main thread by the loadCACertificates callback inside initSetupIP.
     */
    var certificateManager: TrustedCertificateManager? = null
    /**
     * First LOCAL CA entry found by loadCACertificates, written from the IO coroutine. While it is
     * null, a tap on a disconnected list shows a toast instead of connecting, and loadCertificate
     * does nothing.
     */
    var trustedCertificateEntry: TrustedCertificateEntry? = null

    /**
     * Opened in onViewCreated and closed in onDestroyView. setupProfile inserts profiles through
     * it and stopIPSec deletes them.
     */
    private var dataSource: VpnProfileDataSource? = null
    /**
     * Last profile created by setupProfile or loaded by startVpnProfile(Intent). stopIPSec deletes
     * exactly this profile from the data source.
     */
    private var profile: VpnProfile? = null
    private var serversListAdapter: MainServersAdapter? = null
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected. Every connect and
     * disconnect path checks it first.
     */
    var mService: VpnStateService? = null
    private val remoteConfig = getRemoteConfig()

    /**
     * Replaced wholesale by the observed response's freeServers. It is never merged with an
     * earlier list.
     */
    private var serverArrayList: ArrayList<Server> = arrayListOf()
    /**
     * Target server that setupProfile turns into a profile. The delayed task in stopIPSec sets it
     * back to null.
     */
    var server: Server? = null
    private var mErrorConnectionID: Long = 0

    /**
     * Connection bundle stored by prepareVpnService. The request-code-0 branch of onActivityResult
     * hands it to mService.connect.
     */
    private var mProfileInfo: Bundle? = null
    private var mDismissedConnectionID: Long = 0
    /**
     * Main-looper handler used by stopIPSec to post its delayed disconnect.
     */
    private val mUIHandler = Handler(Looper.getMainLooper())


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        binding = FragmentFreeServerBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Runs on every resume, so the ad container is hidden if the user subscribed after the view
     * was created.
     */
    override fun onResume() {
        super.onResume()
        if (context?.getBaseConfig()?.isSubscribed == true) binding.flAdNative.beGone()
    }

    override fun onDestroyView() {
        // Pairs with the bindService call in initSetupIP, which also goes through the application
        // context. The data source is closed after unbinding, so no service callback runs against
        // a closed source.
        context?.applicationContext?.unbindService(mServiceConnection)
        dataSource?.close()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d("checkStartmvpn", "onViewCreated: ")

        // A null config makes this comparison false, so no ad is requested when the config is
        // unavailable.
        if (context?.getBaseConfig()?.isSubscribed == false) {
            handleNativeAd()
        }

        // Without network the host activity is finished with a toast. The code below still opens
        // the data source and binds the service.
        if (activity?.isNetworkAvailable() == true) {
            binding.loadingLyt.beVisible()
            // The observer is tied to viewLifecycleOwner, so it is dropped when the view is
            // destroyed. A null response shows the no-record layout. A response with false status
            // or empty freeServers only hides the loader and leaves the current list in place.
            ApplicationClass.instance?.serverResponseModel?.observe(viewLifecycleOwner) { response ->
                if (response != null) {
                    binding.loadingLyt.beGone()
                    if (response.status) {
                        if (response.freeServers?.isNotEmpty() == true) {
                            response.freeServers?.let {
                                serverArrayList = it
                            }
                            Log.d("FreeServerFragment", "server list: $serverArrayList")
                            // The adapter is rebuilt every time the observed value delivers a
                            // non-empty list.
                            if (serverArrayList.isNotEmpty()) { initCountryList() }
                        }
                    }

                } else {
                    binding.loadingLyt.beGone()
                    binding.noRecordLyt.beVisible()
                }
            }
        } else {
            activity?.toast(getString(R.string.no_internet_connection))
            activity?.finish()
        }

        dataSource = VpnProfileSource(activity)
        dataSource?.open()
        initSetupIP(savedInstanceState)
    }

    /**
     * The ad container becomes visible only when the network is up, the remote flag
     * free_fragment_native is true and the observed ad is non-null. Every other case hides it.
     * Each new ad value emitted by the observer re-renders the container.
     */
    private fun handleNativeAd() {
        val activity = requireActivity()
        if (activity.isNetworkAvailable()) {

            if (remoteConfig["free_fragment_native"].asBoolean()) {
                ApplicationClass.instance?.nativeFreeFragment?.observe(viewLifecycleOwner) {
                    if (it != null) {
                        binding.flAdNative.beVisible()
                        binding.flAdNative.background = null
                        showLoadedNativeAd(
                            requireActivity(),
                            binding.flAdNative, R.layout.layout_native_large_new, it
                        )

                    } else
                        binding.flAdNative.beGone()

                }

            } else
                binding.flAdNative.beGone()

        } else
            binding.flAdNative.beGone()

    }

    /**
     * Disconnects when the service is CONNECTED or CONNECTING, whether or not the intent's profile
     * ID matches the running profile. A match only causes an early return after the same
     * disconnect call. A missing ID leaves profile null and still disconnects.
     */
    private fun disconnectVpn(intent: Intent) {
        Log.d("checkStartmvpn", "disconnectVpn: ")
        var profile: VpnProfile? = null
        val profileId = intent.getStringExtra("org.strongswan.android.VPN_PROFILE_ID")
        if (profileId != null) {
            // Uses a short-lived data source of its own and closes it right after the lookup.
            val dataSource = VpnProfileSource(activity)
            dataSource.open()
            profile = dataSource.getVpnProfile(profileId)
            dataSource.close()
        }

        if (mService != null) {
            if (mService!!.state == VpnStateService.State.CONNECTED || mService!!.state == VpnStateService.State.CONNECTING) {
                if (profile != null && profile == if (mService != null) mService!!.profile else null) {
                    mService?.disconnect()
                    return
                }
                mService?.disconnect()
            }
        }
    }

    /**
     * Importing the certificate from the assets
     */

    private fun importCertificate(): Boolean {
        Log.d("checkStartmvpn", "importCertificate: ")
        // Called from the IO coroutine in loadCACertificates. It returns false when parsing yields
        // null, otherwise the result of storeCertificate.
        val cert = parseCertificate()
        return if (cert != null) {
            storeCertificate(cert)
        } else false
    }

    private fun initCountryList() {
        Log.d("checkStartmvpn", "initCountryList: ")
        // A null activity leaves the adapter null, so the click listener below is never set.
        serversListAdapter = activity?.let { MainServersAdapter(it) }
        binding.rcvFreeServers.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = serversListAdapter

            // Setting the view cache to the list size keeps every row's view cached instead of
            // recycling it.
            setItemViewCacheSize(serverArrayList.size)
        }
        serversListAdapter?.setData(serverArrayList)
        binding.loadingLyt.beGone()
        serversListAdapter?.setOnItemClickListener { itemServer ->

            if (activity?.isNetworkAvailable() == true) {
                // A non-subscribed user whose stored start time is zero has no remaining time. The
                // dialog's callback finishes the activity when it receives true.
                if (activity?.getBaseConfig()?.vpnConnectionStartTime == 0L && activity?.getBaseConfig()?.isSubscribed == false) {
                    NoTimeDialog(requireActivity()) {
                        if (it) {
                            activity?.finish()
                        }
                    }
                } else {
                    // isConnected also counts CONNECTING, so a tap during connection setup takes
                    // the reconnect branch below.
                    if (!isConnected()) {
                        if (trustedCertificateEntry != null) {
                            Log.d("checkStartmvpn", "TrustedCertificateEntry!=null...")
                            // Rows whose serverIP is the sentinel "down" only show a toast.
                            if (itemServer.serverIP == "down") {
                                Log.d("checkStartmvpn", "serverIP=down...")

                                context?.toast(getString(R.string.server_down))

                            } else {
                                if (itemServer.serverIP == "auto") {

                                    Log.d("checkStartmvpn", "serverIP=auto...")
                                    context?.toast("Auto")


                                    // This picks uniformly from the list's real servers, leaving
                                    // out the "auto" and "down" entries. This path neither resets
                                    // connected flags nor shows the auth dialog.
                                    server = serverArrayList.filter { it.serverIP != "auto" && it.serverIP != "down" }.randomOrNull()
                                    // vpnIsRandom marks a randomly chosen server and is cleared
                                    // again by stopIPSec. If the filtered list is empty, server
                                    // becomes null and setupProfile returns without creating a
                                    // profile.
                                    activity?.getBaseConfig()?.vpnIsRandom = true
                                    loadCertificate()

                                    context?.toast(getString(R.string.searching_for_stable_server))
                                } else {

                                    // Uses != false so that a null config also counts as a first
                                    // connection. Only the first connection shows the network
                                    // authentication dialog before the flag is cleared.
                                    if (activity?.getBaseConfig()?.isFirstConnection != false) {

                                        Log.d("checkStartmvpn", "serverIP=else...")
                                        server = itemServer

                                        // Clears the connected marker on every server before the
                                        // new connection starts.
                                        for (p in serverArrayList) {
                                            p.connected = 0
                                        }
                                        loadCertificate()
                                        context?.toast("Connecting " + itemServer.serverName)
                                        showNetworkAuthDialog()
                                        activity?.getBaseConfig()?.isFirstConnection = false

                                    } else {
                                        Log.d("checkStartmvpn", "serverIP=else...")
                                        server = itemServer

                                        for (p in serverArrayList) {
                                            p.connected = 0
                                        }
                                        loadCertificate()
                                        context?.toast("Connecting " + itemServer.serverName)
                                    }
                                }
                            }
                        } else {
                            context?.toast(getString(R.string.getting_things_ready))
                        }
                    } else {
                        // When the countdown is running, the remaining time is saved as the new
                        // start time and the timer is stopped. Example: 90000 ms left gives
                        // vpnConnectionStartTime 90000, and then mConnectionStartTimeinMillis and
                        // mConnectionTimeLeftInMillis are both 90000. The end, remaining and start
                        // fields are reset to 0.
                        if (Constant.mConnectionTimerRunning) {
                            Log.d("checkStartmvpn", "initCountryList: FreeServerFragment")
                            activity?.getBaseConfig()?.vpnConnectionStartTime =
                                Constant.mConnectionTimeLeftInMillis
                            HomeActivity.connectionCountDownTimer?.cancel()

                            Constant.mConnectionStartTimeinMillis =
                                activity?.getBaseConfig()!!.vpnConnectionStartTime
                            Constant.mConnectionTimeLeftInMillis =
                                Constant.mConnectionStartTimeinMillis
                            Constant.mConnectionTimerRunning = false
                            activity?.getBaseConfig()?.setVpnIsTimerRunning(false)
                            activity?.getBaseConfig()?.vpnConnectionEndTime = 0
                            activity?.getBaseConfig()?.vpnRemainingTime = 0
                            activity?.getBaseConfig()?.vpnStartTime = 0
                        }
                        // stopIPSec posts its disconnect with a 1 ms delay, and that task sets
                        // server to null. The task below is posted to the same main looper with
                        // 100 ms, so it runs afterwards and its assignment of itemServer is not
                        // wiped.
                        stopIPSec()

                        android.os.Handler(Looper.getMainLooper()).postDelayed({
                            server = itemServer
                            for (p in serverArrayList) {
                                p.connected = 0
                            }
                            loadCertificate()
                            context?.toast("Connecting " + itemServer.serverName)

                            // On a reconnect that is not the first connection, the activity is
                            // finished right after loadCertificate. prepareVpnService may already
                            // have connected and finished it through onActivityResult.
                            if (activity?.getBaseConfig()?.isFirstConnection != false) {

                                showNetworkAuthDialog()
                                activity?.getBaseConfig()?.isFirstConnection = false
                            } else {
                                activity?.finish()
                            }


                        }, 100)



                    }
                }
            } else {
                // The dialog's answer is ignored, so nothing is retried.
                activity?.let { activity ->
                    NetworkUnavailableDialog(requireActivity()) { answer ->

                    }
                }
            }
        }
    }

    private fun initSetupIP(savedInstanceState: Bundle?) {
        Log.d("checkStartmvpn", "initSetupIP()...")

        // Binding uses the application context; onDestroyView unbinds it.
        context?.applicationContext?.let { appContext ->
            appContext.bindService(
                Intent(appContext, VpnStateService::class.java),
                mServiceConnection,
                Context.BIND_AUTO_CREATE
            )
        }
        // Certificates load off the main thread, and the callback runs on Main. It first resets
        // both connection IDs to 0 and then restores them only when saved state holds
        // error_connection_id.
        loadCACertificates { certificateManager ->
            this.certificateManager = certificateManager
            Log.d("checkStartmvpn", "loadCACertificates: certificateManager: $certificateManager")

            mErrorConnectionID = 0
            mDismissedConnectionID = 0

            if (savedInstanceState != null && savedInstanceState.containsKey("error_connection_id")) {
                mErrorConnectionID =
                    savedInstanceState.getSerializable("error_connection_id") as Long
                mDismissedConnectionID =
                    savedInstanceState.getSerializable("dismissed_connection_id") as Long
            }
        }
    }

    /**
     * Created with the fragment, so the same instance is used for bindService in initSetupIP and
     * unbindService in onDestroyView.
     */
    private val mServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            mService = (service as VpnStateService.LocalBinder).service
            Log.d("checkStartmvpn", "onServiceConnected()...")
            // Acts on the host activity's launching intent. Only the START_PROFILE and DISCONNECT
            // actions do anything, and any other action is ignored.
            activity?.intent?.apply {
                when (action) {
                    "org.strongswan.android.action.START_PROFILE" -> {
                        Log.d("checkStartvpn", "startVpnProfile()...")
                        startVpnProfile(this)
                    }

                    "org.strongswan.android.action.DISCONNECT" -> {
                        Log.d("checkStartvpn", "disconnectVpn()...")
                        disconnectVpn(this)
                    }

                    else -> {}
                }
            }
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            mService = null
        }
    }

    /**
     * True only while the service is bound, reports NO_ERROR and is CONNECTED or CONNECTING. An
     * errored session counts as disconnected, so a tap starts a fresh connection.
     */
    private fun isConnected(): Boolean =
        mService != null && mService!!.errorState == VpnStateService.ErrorState.NO_ERROR && (mService!!.state == VpnStateService.State.CONNECTED || mService!!.state == VpnStateService.State.CONNECTING)


    private fun loadCACertificates(callback: (manager: TrustedCertificateManager) -> Unit) {
        Log.d("checkStartmvpn", "loadCACertificates: ")

        // The scope is created per call and is not tied to the fragment lifecycle. The callback is
        // posted to Main from inside the IO job.
        CoroutineScope(Dispatchers.IO).launch {
            var certificateManager = TrustedCertificateManager.getInstance().load()
            val certificates = certificateManager.getCACertificates(
                TrustedCertificateManager.TrustedCertificateSource.LOCAL
            )
            val caCertificates: ArrayList<TrustedCertificateEntry> = arrayListOf()
            for ((key, value) in certificates) {
                caCertificates.add(TrustedCertificateEntry(key, value))
            }

            Log.v("size", caCertificates.size.toString() + "")
            if (caCertificates.size != 0) {
                // The first entry in the map's iteration order becomes the trusted CA.
                trustedCertificateEntry = caCertificates[0]
            } else {
                // With no local CA, the bundled asset certificate is imported. storeCertificate
                // resets the manager, so load() is called again to see the new entry. If the
                // import fails, trustedCertificateEntry stays null.
                if (importCertificate()) {
                    certificateManager = TrustedCertificateManager.getInstance().load()
                    val certificates = certificateManager.getCACertificates(
                        TrustedCertificateManager.TrustedCertificateSource.LOCAL
                    )
                    caCertificates.clear()
                    for ((key, value) in certificates) {
                        caCertificates.add(TrustedCertificateEntry(key, value))
                    }

                    Log.v("size", caCertificates.size.toString() + "")
                    if (caCertificates.size != 0) {
                        trustedCertificateEntry = caCertificates[0]
                    }

                }
            }


            CoroutineScope(Dispatchers.Main).launch {
                callback(certificateManager)
            }
        }

    }

    /**
     * Silently does nothing when certificate loading has not produced an entry yet.
     */
    private fun loadCertificate() {
        Log.d("checkStartmvpn", "loadCertificate...")

        if (trustedCertificateEntry != null) {
            Log.d("checkStartmvpn", "TrustedCertificateEntry !=null...")
            setupProfile(trustedCertificateEntry!!)
        }

    }

    /**
     * Copies the profile into a bundle using strongSwan's extra keys. When the service is already
     * CONNECTED, only the RECONNECT flag (true when the profile IDs match) is added and
     * prepareVpnService is not called. Unlike startVpnProfile, this check uses only CONNECTED and
     * compares numeric IDs.
     */
    private fun onVpnProfileSelected(profile: VpnProfile) {
        Log.d("checkStartmvpn", "onVpnProfileSelected... profile:$profile")
        val bundle = Bundle()
        bundle.putString("_uuid", profile.uuid.toString())
        bundle.putLong("_id", profile.id)
        bundle.putString("username", profile.username)
        bundle.putString("password", profile.password)
        bundle.putBoolean(
            "org.strongswan.android.MainActivity.REQUIRES_PASSWORD",
            profile.vpnType.has(VpnType.VpnTypeFeature.USER_PASS)
        )
        bundle.putString("org.strongswan.android.MainActivity.PROFILE_NAME", profile.name)
        if (mService != null && mService!!.state == VpnStateService.State.CONNECTED) {
            bundle.putBoolean(
                "org.strongswan.android.MainActivity.RECONNECT",
                mService!!.profile.id == profile.id
            )
        } else {
            Log.d("checkStartmvpn", "start prepareVpnService...")
            prepareVpnService(bundle)
        }
    }

    /**
     * Parsing the certificate from the given assets
     */

    private fun parseCertificate(): X509Certificate? {
        try {
            Log.d("checkStartmvpn", "parseCertificate: ")
            // Reads ca-cert.pem from the app assets. Any CertificateException,
            // FileNotFoundException or IOException is printed and turned into a null return.
            val cf = CertificateFactory.getInstance("X.509")
            val caInput = activity?.assets?.open("ca-cert.pem")
            return cf.generateCertificate(caInput) as X509Certificate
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
     * VpnService.prepare returns an intent when the user has not yet granted VPN consent, and null
     * when consent already exists. In the null case the result handler is called directly with
     * request code 0 and RESULT_OK. mProfileInfo is set first so that either route finds the
     * bundle.
     */
    private fun prepareVpnService(data: Bundle) {
        Log.d("checkStartmvpn", "prepareVpnService()...")
        try {
            val intent = VpnService.prepare(activity as Context)
            mProfileInfo = data
            if (intent != null) {
                try {
                    startActivityForResult(intent, 0)
                    Log.d("checkStartmvpn", "prepareVpnService() startActivityForResult...")
                } catch (ex: ActivityNotFoundException) {
                    activity?.toast(getString(R.string.vpn_not_supported))
                }

            } else {
                onActivityResult(0, Activity.RESULT_OK, null)
                Log.d("checkStartmvpn", "prepareVpnService() onActivityResult...")
            }
        } catch (ex: IllegalStateException) {
            // An IllegalStateException from this block is reported as the lockdown message.
            activity?.toast(getString(R.string.vpn_not_supported_during_lockdown))
            Log.v("checkStartmvpn", "vpn_not_supported_during_lockdown")
        }
    }

    /**
     * Each call creates a new profile with a random UUID and inserts it. The name falls back to
     * serverIP when serverName is null or empty. An empty password is stored as null. Keeping the
     * profile in this.profile lets stopIPSec delete it later. A null server makes the method a
     * no-op.
     */
    private fun setupProfile(trustedCertificateEntry: TrustedCertificateEntry) {
        Log.d("checkStartmvpn", "setupProfile...")
        server?.let {
            val profile = VpnProfile()
            val name = it.serverName
            val ipAdd = it.serverIP
            profile.name = if (name.isNullOrEmpty()) {
                ipAdd
            } else {
                name
            }
            profile.gateway = ipAdd
            profile.vpnType = VpnType.IKEV2_EAP
            profile.uuid = UUID.randomUUID()
            // The check is on the constant type IKEV2_EAP, so it gives the same answer for every
            // server.
            if (VpnType.IKEV2_EAP.has(VpnType.VpnTypeFeature.USER_PASS)) {
                profile.username = it.userName
                profile.password = if (it.pass.isNullOrEmpty()) null else it.pass
            }

            Log.d(
                "checkStartvpn",
                "setupProfile... ip:$ipAdd name:$${profile.username}"
            )
            dataSource?.insertProfile(profile)

            this.profile = profile
            onVpnProfileSelected(profile)
        }
    }

    /**
     * The dialog is shown only when a host activity supplies a FragmentManager. isCancelable is
     * set after show.
     */
    private fun showNetworkAuthDialog() {
        Log.d("checkStartmvpn", "showNetworkAuthDialog: ")
        val fm: FragmentManager? = activity?.supportFragmentManager
        val newFragment: NetworkAuthenticationDialog = NetworkAuthenticationDialog.newInstance()
        if (fm != null) {
            newFragment.show(fm, "fragment_alert")
        }
        newFragment.isCancelable = true
    }

    private fun startVpnProfile(intent: Intent) {
        Log.d("checkStartmvpn", "startVpnProfile: ")
        // Opens its own data source, closed again before the profile is used.
        val dataSource = VpnProfileSource(activity)
        dataSource.open()
        // The profile ID comes as a string (UUID) extra or as a numeric one.
        val profileId = intent.getStringExtra("org.strongswan.android.VPN_PROFILE_ID")
        if (profileId != null) {
            profile = dataSource.getVpnProfile(profileId)
        } else {
            Log.d("checkStartmvpn", "stringExtra else...")
            // Falls back to the numeric form with default 0 when no string extra is present.
            profile = dataSource.getVpnProfile(intent.getLongExtra("org.strongswan.android.VPN_PROFILE_ID", 0))
        }
        dataSource.close()

        Log.d("checkStartmvpn", "vpn profile $profile...")
        profile?.let {
            startVpnProfile(it)
        }
    }

    /**
     * Builds the same bundle as onVpnProfileSelected, without "_id". It uses isConnected and
     * compares UUIDs to set RECONNECT. Only when not connected does it go on to prepareVpnService.
     */
    private fun startVpnProfile(profile: VpnProfile) {
        Log.d("checkStartmvpn", "startVpnProfile: ")

        val bundle = Bundle()
        bundle.putString("_uuid", profile.uuid.toString())
        bundle.putString("username", profile.username)
        bundle.putString("password", profile.password)
        bundle.putBoolean(
            "org.strongswan.android.MainActivity.REQUIRES_PASSWORD",
            profile.vpnType.has(VpnType.VpnTypeFeature.USER_PASS)
        )
        bundle.putString("org.strongswan.android.MainActivity.PROFILE_NAME", profile.name)
        if (isConnected()) {
            bundle.putBoolean(
                "org.strongswan.android.MainActivity.RECONNECT",
                mService!!.profile.uuid == profile.uuid
            )
        } else {
            Log.v("checkStartmvpn", "startVpnProfile")
            prepareVpnService(bundle)
        }
    }

    /**
     * IP setup stop IPSec
     */

    private fun stopIPSec() {
        // Does nothing unless the service is bound. It deletes the stored profile at once, while
        // the disconnect, the vpnIsRandom reset and the server reset run 1 ms later on the main
        // looper.
        Log.d("checkStartmvpn", "stopIPSec: ")
        if (mService != null) {
            if (profile != null) {
                Log.v("profile", "" + profile?.id)
                dataSource?.deleteVpnProfile(profile)
            }
            mUIHandler.postDelayed({
                if (mService != null)
                    mService?.disconnect()
                activity?.getBaseConfig()?.vpnIsRandom = false
                server = null
            }, 1)

            if (activity != null && !activity!!.isFinishing && Constant.reportedError) {

            }
        }
    }

    /**
     * Storing the imported certificate to the store
     *
     * @param caCert : parsed certificate
     */

    private fun storeCertificate(caCert: X509Certificate): Boolean {
        return try {
            Log.d("checkStartmvpn", "storeCertificate: ")
            // LocalCertificateStore is loaded with null parameters before the certificate is
            // added. Resetting the manager makes its next load() reread the store. Any exception
            // gives false.
            val store = KeyStore.getInstance("LocalCertificateStore")
            store.load(null, null)
            store.setCertificateEntry(null, caCert)
            TrustedCertificateManager.getInstance().reset()
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }



    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d("checkStartmvpn", "onActivityResult...")

        // Request code 0 is the one used by prepareVpnService, either through the consent activity
        // or through its direct call.
        when (requestCode) {
            123 -> {
                Log.d("checkStartmvpn", "requestCode != 0...")
                if (resultCode == Activity.RESULT_OK) {
                    // On RESULT_OK, server is replaced by the Serializable "server" extra, which
                    // may be null.
                    server = data?.getSerializableExtra("server") as Server?
                }
            }

            0 -> {
                // Connects only when consent was given, a bundle is pending and the service is
                // bound. Otherwise the result is dropped and the activity stays open.
                if (resultCode == Activity.RESULT_OK && mProfileInfo != null && mService != null) {
                    mService!!.connect(mProfileInfo, true)
                    activity?.finish()
                }
            }


            else -> {
                Log.d("checkStartmvpn", "requestCode != 0...")
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }
}
