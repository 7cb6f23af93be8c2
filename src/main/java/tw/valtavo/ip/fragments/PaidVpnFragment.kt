/*
 * Lists the paid servers delivered through a LiveData on the application object, and drives a
 * strongSwan IKEv2 EAP connection through VpnStateService. When the view is created, the fragment
 * observes the server response, opens a VpnProfileSource, binds to the state service and loads a
 * CA certificate on an IO coroutine. Once the service binds, the hosting activity's intent action
 * decides whether a stored profile is started or the VPN is disconnected. Starting a profile
 * stores an argument Bundle and asks VpnService.prepare for consent. onActivityResult with request
 * code 0 then passes that bundle to connect. onDestroyView unbinds the service and closes the data
 * source.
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
import tw.valtavo.ip.activities.VipServerListsActivity
import tw.valtavo.ip.adapter.VipMainServersAdapter
import tw.valtavo.ip.ads.BannerState
import tw.valtavo.ip.ads.showBannerAdmob
import tw.valtavo.ip.databinding.FragmentPaidVpnBinding
import tw.valtavo.ip.dialogs.NetworkAuthenticationDialog
import tw.valtavo.ip.extensions.baseConfig
import tw.valtavo.ip.extensions.beGone
import tw.valtavo.ip.extensions.beVisible
import tw.valtavo.ip.extensions.isNetworkAvailable
import tw.valtavo.ip.extensions.toast
import tw.valtavo.ip.vpn.Constant
import tw.valtavo.ip.vpn.Server
import tw.valtavo.ip.vpn.ServerModel

class PaidVpnFragment : BaseFragment() {

    var canShowAd = false
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; it stays null until the bind
     * completes, so every caller checks for null first.
     */
    var mService: VpnStateService? = null
    /**
     * Assigned only inside the loadCACertificates callback, which runs on the main dispatcher.
     */
    var certificateManager: TrustedCertificateManager? = null
    private lateinit var binding: FragmentPaidVpnBinding
    private var vipServersListAdapter: VipMainServersAdapter? = null
    /**
     * Supplies the boolean flags "paid_fragment_banner" and "paid_fragment_scroll_native", read in
     * handleBannerAD and initVipCountryList.
     */
    private val remoteConfig = getRemoteConfig()
    /**
     * Ad spacing: one placeholder goes after this many servers, then one after every
     * numberOfLinesForNextAds further servers.
     */
    private var numberOfLinesForFirstAd = 2
    private var numberOfLinesForNextAds = 10
    var server: Server? = null
    /**
     * The observer replaces this list as a whole, and onResume reuses it to rebuild the adapter
     * data with no ad placeholders.
     */
    private var vipServersList = ArrayList<ServerModel>()
    /**
     * Both connection IDs reset to 0 on each setup; they take saved values only when the saved
     * state holds "error_connection_id".
     */
    private var mDismissedConnectionID: Long = 0
    private var mErrorConnectionID: Long = 0
    /**
     * The profile last loaded or created here; stopIPSec deletes this profile from the data
     * source.
     */
    private var profile: VpnProfile? = null
    private var dataSource: VpnProfileDataSource? = null
    /**
     * Holds the connection arguments between prepareVpnService and onActivityResult; without it,
     * the consent result would have nothing to connect with.
     */
    private var mProfileInfo: Bundle? = null
    /**
     * The first local CA entry found by loadCACertificates, written from the IO coroutine;
     * loadCertificate acts only once it is non-null.
     */
    var trustedCertificateEntry: TrustedCertificateEntry? = null


    private val TAG = "PaidVpnFragment"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        binding = FragmentPaidVpnBinding.inflate(inflater, container, false)
        return binding.root
    }


    override fun onResume() {
        super.onResume()

        // A subscribed user gets the plain server list, so the integer ad markers inserted by
        // initVipCountryList disappear; a null adapter, before the list first loads, makes this a
        // no-op.
        context?.let { context ->
            if(context.baseConfig?.isSubscribed == true){
                binding.bannerAdViewLyt.beGone()
                val list = ArrayList<Any>()
                list.addAll(vipServersList)
                vipServersListAdapter?.setData(list)
            }
        }
    }

    override fun onDestroyView() {
        // Unbinds through the application context, the same context initSetupIP used to bind, so
        // the pair matches even after the fragment detaches.
        context?.applicationContext?.unbindService(mServiceConnection)
        dataSource?.close()
        super.onDestroyView()
    }

    /**
     * Looks up the profile named by the intent's profile ID extra in a short-lived data source; a
     * missing ID leaves the profile null.
     */
    private fun disconnectVpn(intent: Intent) {
        var profile: VpnProfile? = null
        val profileID = intent.getStringExtra("org.strongswan.android.VPN_PROFILE_ID")
        if (profileID != null) {
            val vpnProfileDataSource = VpnProfileSource(activity as Context)
            vpnProfileDataSource.open()
            profile = vpnProfileDataSource.getVpnProfile(profileID)
            vpnProfileDataSource.close()
        }

        // A service that is CONNECTED or CONNECTING gets disconnected whether or not the looked-up
        // profile equals the active one; a matching profile returns early after its single
        // disconnect.
        mService?.let {
            if (it.state == VpnStateService.State.CONNECTED || mService!!.state == VpnStateService.State.CONNECTING) {
                mService?.let {
                    if (profile == mService!!.profile) {
                        mService?.disconnect()
                        return
                    }
                }
                mService?.disconnect()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        activity?.let {
            // With no network, the user sees a toast and the host activity finishes, but the data
            // source and service setup below still run.
            if (it.isNetworkAvailable()) {
                binding.loadingLyt.beVisible()
                // The observer is tied to viewLifecycleOwner, so it stops with the view. A null
                // response shows the no-record layout. A false status or an empty paid list only
                // hides the loader.
                ApplicationClass.instance?.serverResponseModel?.observe(viewLifecycleOwner){serverResponseModel->
                    if (serverResponseModel!= null){
                        binding.loadingLyt.beGone()
                        if (serverResponseModel.status){

                            if (!serverResponseModel.paidServers.isNullOrEmpty()){
                                serverResponseModel.paidServers?.let {
                                    vipServersList = it
                                }


                                Log.d(TAG, "vip server list: $vipServersList ")

                                if (vipServersList.isNotEmpty()) {
                                    initVipCountryList()
                                    context?.baseConfig?.let { baseConfig ->
                                        if (!baseConfig.isSubscribed) {
                                            handleBannerAD()
                                        }
                                    }
                                }
                            }

                        }


                    }else{
                        binding.loadingLyt.beGone()
                        binding.noRecordLyt.beVisible()
                    }

                }


            } else {
                activity?.toast(getString(R.string.no_internet_connection))
                activity?.finish()
            }
        }

        // The data source stays open for the view's lifetime because setupProfile and
        // stopIPSec write through it.
        dataSource = VpnProfileSource(activity as Context)
        dataSource?.open()
        initSetupIP(savedInstanceState)
    }

    private fun handleBannerAD() {
        // The banner loads only when the remote flag is true; otherwise its layout stays hidden.
        val canLoadBannerAdAtPaidLocation = remoteConfig["paid_fragment_banner"].asBoolean()
        if (canLoadBannerAdAtPaidLocation) {
            showBannerAdmob(
                binding.bannerAdView.bannerContainer,
                requireActivity(),
                getString(R.string.banner_ad_id)
            ) {
                // On LOADED, the shimmer placeholder is swapped for the real container; any other
                // state hides the whole banner layout.
                if (it == BannerState.LOADED) {
                    binding.bannerAdViewLyt.beVisible()
                    binding.bannerAdView.flShimemr.beGone()
                    binding.bannerAdView.bannerContainer.beVisible()
                } else {
                    binding.bannerAdViewLyt.beGone()
                }
            }

        } else {
            binding.bannerAdViewLyt.beGone()
        }
    }


    private fun initVipCountryList() {
        vipServersListAdapter = activity?.let {
            VipMainServersAdapter(
                it,
                viewLifecycleOwner
            )
        }
        binding.rcvVipServers.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = vipServersListAdapter
            setItemViewCacheSize(vipServersList.size)
        }


        // Ad placeholders are inserted only when all four conditions hold: the device is online,
        // the remote flag is set, a base config exists and the user is not subscribed.
        val canLoadListAd = remoteConfig["paid_fragment_scroll_native"].asBoolean()

        val finalServersList = ArrayList<Any>()
        val config = context?.baseConfig
        if (context?.isNetworkAvailable() == true && canLoadListAd && (config != null && !config.isSubscribed)) {
            var isFirstTime = false
            for (i in 0 until vipServersList.size) {
                finalServersList.add(vipServersList[i])


                // The Integer 1 is the ad marker mixed into the List<Any>. With 12 servers,
                // spacing 2 and 10: at i=1 a marker follows server 2; at i=11, (12-2)%10==0, so
                // another follows server 12, giving 14 items.
                if ((!isFirstTime) && i + 1 == numberOfLinesForFirstAd) {
                    finalServersList.add(1)
                    isFirstTime = true
                } else if (isFirstTime) {
                    if ((i + 1 - numberOfLinesForFirstAd) % numberOfLinesForNextAds == 0) {
                        finalServersList.add(1)
                    }
                }
            }
        } else {
            finalServersList.addAll(vipServersList)
        }


        vipServersListAdapter?.setData(finalServersList)

        vipServersListAdapter?.setOnItemClickListener { serverModel ->

            VipServerListsActivity.serverModel = serverModel
            //put data into before starting the VipServerListsActivity then call

            val intent = Intent(context, VipServerListsActivity::class.java)
            startActivity(intent)
        }


    }


    private fun initSetupIP(savedInstanceState: Bundle?) {

        // Bound through the application context until onDestroyView; onServiceConnected can
        // still run after the fragment detaches, hence the null-safe activity access there.
        context?.applicationContext?.let {
            it.bindService(
                Intent(it, VpnStateService::class.java),
                mServiceConnection,
                Context.BIND_AUTO_CREATE
            )
        }

        // The callback restores the connection IDs only after the certificates load, so the saved
        // state is read later than the service bind.
        loadCACertificates { trustedCertificateManager ->
            certificateManager = trustedCertificateManager

            Log.d("checkStartvpn", "loadCACertificates: certificateManager: $certificateManager")

            mErrorConnectionID = 0
            mDismissedConnectionID = 0
            if (savedInstanceState?.containsKey("error_connection_id") == true) {

                mErrorConnectionID = savedInstanceState["error_connection_id"] as Long
                mDismissedConnectionID = savedInstanceState["dismissed_connection_id"] as Long
            }
        }


    }

    /**
     * Main-looper handler, used by stopIPSec to post the disconnect onto the UI thread.
     */
    private val mUIHandler = Handler(Looper.getMainLooper())

    private val mServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {

            // The binder is cast to VpnStateService.LocalBinder, so the service must run in this
            // process.
            mService = (service as VpnStateService.LocalBinder).service
            Log.d("checkStartvpn", "onServiceConnected()...")


            // Only the START_PROFILE and DISCONNECT actions of the host activity's intent trigger
            // work; any other action leaves the service bound and idle.
            activity?.intent?.let {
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
     * Does nothing when no server has been chosen. Otherwise it builds a fresh IKEv2 EAP profile
     * with a random UUID, persists it through dataSource and passes it on to onVpnProfileSelected.
     */
    private fun setupProfile(trustedCertificateEntry: TrustedCertificateEntry) {
        Log.d("checkStartvpn", "setupProfile...")

        var profile: VpnProfile
        if (server != null) {
            profile = VpnProfile()
            // An empty server name falls back to the server IP as the profile name.
            profile.name = if (server?.serverName!!.isNotEmpty()) server?.serverName else server?.serverIP
            profile.gateway = server?.serverIP
            profile.vpnType = VpnType.IKEV2_EAP
            profile.uuid = UUID.randomUUID()
            if (VpnType.IKEV2_EAP.has(VpnType.VpnTypeFeature.USER_PASS)) {

                profile.username = server?.userName
                // An empty password is stored as null rather than as an empty string.
                profile.password = if (server?.pass!!.isNotEmpty()) server?.pass else null
            }



            Log.d("checkStartvpn", "setupProfile... ip:${server?.serverIP}" + " name:$${profile.username}")

            dataSource?.insertProfile(profile)

            this.profile = profile
            onVpnProfileSelected(profile)
        }

    }

    /**
     * Packs the profile into the Bundle layout that the state service's connect expects, including
     * the database id and whether a password is required.
     */
    private fun onVpnProfileSelected(profile: VpnProfile) {
        Log.d("checkStartvpn", "onVpnProfileSelected... profile:$profile")
        val args = Bundle()
        args.putString("_uuid", profile.uuid.toString())
        args.putLong("_id", profile.id)
        args.putString("username", profile.username)
        args.putString("password", profile.password)

        args.putBoolean("org.strongswan.android.MainActivity.REQUIRES_PASSWORD", profile.vpnType.has(VpnType.VpnTypeFeature.USER_PASS))
        args.putString("org.strongswan.android.MainActivity.PROFILE_NAME", profile.name)

        // Only a service that is not CONNECTED leads on to prepareVpnService; when it is
        // connected, the only change is a RECONNECT flag marking whether the active profile has
        // the same id.
        if (mService?.state == VpnStateService.State.CONNECTED) {
            args.putBoolean("org.strongswan.android.MainActivity.RECONNECT", mService!!.profile.id == profile.id)
        } else {


            Log.d("checkStartvpn", "start prepareVpnService...")
            prepareVpnService(args)

        }

    }

    private fun showNetworkAuthDialog() {
        val fm = activity?.supportFragmentManager
        val alertDialog: NetworkAuthenticationDialog = NetworkAuthenticationDialog.newInstance()
        fm?.let { alertDialog.show(it, "fragment_alert") }
        alertDialog.isCancelable = true
    }


    private fun prepareVpnService(args: Bundle) {
        Log.d("checkStartvpn", "prepareVpnService()...")

        try {
            // VpnService.prepare returns a consent Intent when the user must approve this app as a
            // VPN, and null when approval already exists.
            val intent = VpnService.prepare(activity as Context)
            // Stored before either branch, so both the consent round trip and the direct call
            // below find the arguments.
            mProfileInfo = args

            if (intent != null) {
                try {
                    startActivityForResult(intent, 0)
                    Log.d("checkStartvpn", "prepareVpnService() startActivityForResult...")
                } catch (ex: ActivityNotFoundException) {

                    activity?.toast(getString(R.string.vpn_not_supported))
                }

            } else {
                // Already approved: calling onActivityResult directly with RESULT_OK reuses the
                // same connect path as a granted consent screen.
                onActivityResult(0, Activity.RESULT_OK, null)
                Log.d("checkStartvpn", "prepareVpnService() onActivityResult...")
            }
        } catch (ex: IllegalStateException) {

            activity?.toast(getString(R.string.vpn_not_supported_during_lockdown))
            Log.v("VPN", "vpn_not_supported_during_lockdown")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d("checkStartvpn", "onActivityResult...")
        when (requestCode) {
            0 -> {
                //0 mean start vpn..
                if (resultCode == Activity.RESULT_OK && mProfileInfo != null && mService != null) {
                    mService?.connect(mProfileInfo, true)


                    activity?.finish()
                }
            }
            123 -> {
                Log.d("checkStartvpn", "requestCode != 0...")
                if (resultCode == Activity.RESULT_OK) {
                    // Request 123 replaces the chosen server with the Serializable "server" extra;
                    // a null data Intent sets it to null.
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
     * Any error state counts as not connected, even when the service reports CONNECTING.
     */
    private fun isConnected(): Boolean {
        if (mService != null && mService!!.errorState == VpnStateService.ErrorState.NO_ERROR) {
            return mService!!.state == VpnStateService.State.CONNECTED || mService!!.state == VpnStateService.State.CONNECTING
        }
        return false
    }


    private fun startVpnProfile(intent: Intent) {

        val vpnProfileDataSource = VpnProfileSource(activity as Context)
        vpnProfileDataSource.open()

        // A String extra is looked up as the profile UUID; otherwise the same key is read as a
        // Long, defaulting to 0.
        val stringExtra = intent.getStringExtra("org.strongswan.android.VPN_PROFILE_ID")
        if (stringExtra != null) {
            profile = vpnProfileDataSource.getVpnProfile(stringExtra)
        } else {
            Log.d("checkStartvpn", "stringExtra else...")

            // A numeric ID names the profile by its database id.
            profile = vpnProfileDataSource.getVpnProfile(intent.getLongExtra("org.strongswan.android.VPN_PROFILE_ID", 0L))

        }

        vpnProfileDataSource.close()
        Log.d("checkStartvpn", "vpn profile $profile...")


        // An unknown ID leaves profile null, so nothing starts.
        profile?.let { startVpnProfile(it) }
    }


    /**
     * Unlike onVpnProfileSelected, this omits "_id", uses isConnected (so CONNECTING with no error
     * also counts) and compares profiles by UUID.
     */
    private fun startVpnProfile(profile: VpnProfile) {


        val args = Bundle()
        args.putString("_uuid", profile.uuid.toString())

        args.putString("username", profile.username)
        args.putString("password", profile.password)
        args.putBoolean("org.strongswan.android.MainActivity.REQUIRES_PASSWORD", profile.vpnType.has(VpnType.VpnTypeFeature.USER_PASS))
        args.putString("org.strongswan.android.MainActivity.PROFILE_NAME", profile.name)


        if (isConnected()) {

            args.putBoolean("org.strongswan.android.MainActivity.RECONNECT", mService!!.profile.uuid == profile.uuid)


        } else {


            Log.v("size", "startVpnProfile")
            prepareVpnService(args)

        }

    }

    /**
     * Deletes the current profile from the data source first, then posts the disconnect, which
     * also clears vpnIsRandom and the chosen server, with a 1 ms delay on the main looper.
     */
    private fun stopIPSec() {
        if (mService != null) {
            if (profile != null) {
                Log.v("profile", profile?.id.toString())
                dataSource?.deleteVpnProfile(profile!!)
            }
            mUIHandler.postDelayed({
                mService?.disconnect()
                activity?.baseConfig?.vpnIsRandom = false
                server = null
            }, 1)

            if (activity != null && activity?.isFinishing == false) {
                val reportedError = Constant.reportedError
            }
        }
    }


    /**
     * Builds a profile only after loadCACertificates has found an entry; before that, the call
     * does nothing.
     */
    private fun loadCertificate() {
        Log.d("checkStartvpn", "loadCertificate...")
        trustedCertificateEntry?.let {
            Log.d("checkStartvpn", "TrustedCertificateEntry !=null...")
            setupProfile(it)
        }
    }

    /**
     * Reads the LOCAL CA certificates off the main thread and keeps the first entry in the map's
     * iteration order. If there are none, it imports the bundled certificate and reads them again.
     * The callback always receives the latest manager, even if no entry was found.
     */
    private fun loadCACertificates(callback: (TrustedCertificateManager) -> Unit) {

        val coroutineScope = CoroutineScope(Dispatchers.IO)
        // Launch a coroutine for the background task
        coroutineScope.launch {
            var certificateManager = TrustedCertificateManager.getInstance().load()
            val certificates = certificateManager.getCACertificates(TrustedCertificateManager.TrustedCertificateSource.LOCAL)

            val entries = ArrayList<TrustedCertificateEntry>()
            for (entry in certificates.entries) {
                entries.add(TrustedCertificateEntry(entry.key, entry.value))
            }
            Log.v("size", "${entries.size}")
            if (entries.size != 0) {
                trustedCertificateEntry = entries.get(0)
            } else {
                // No local CA yet: import the bundled one and reload
                if (importCertificate()) {
                    // Reloads after the import so the newly stored certificate appears among the
                    // LOCAL entries; if the list is still empty, trustedCertificateEntry stays
                    // null.
                    certificateManager = TrustedCertificateManager.getInstance().load()
                    val certificates = certificateManager.getCACertificates(TrustedCertificateManager.TrustedCertificateSource.LOCAL)

                    entries.clear()
                    for (entry in certificates.entries) {
                        entries.add(TrustedCertificateEntry(entry.key, entry.value))
                    }
                    Log.v("size", "${entries.size}")
                    if (entries.size != 0) {
                        trustedCertificateEntry = entries.get(0)

                    }
                }
            }

            // Switch to the main thread for UI updates
            CoroutineScope(Dispatchers.Main).launch {
                callback(certificateManager)
            }
        }
    }


    /**
     * Returns false when the bundled certificate cannot be parsed, skipping the store step.
     */
    private fun importCertificate(): Boolean {
        val caCertificate = parseCertificate()
        return if (caCertificate != null) storeCertificate(caCertificate) else false
    }

    private fun parseCertificate(): X509Certificate? {
        return try {
            val factory = CertificateFactory.getInstance("X.509")
            // Parses the "ca-cert.pem" asset as X.509; certificate or I/O failures are printed and
            // return null.
            factory.generateCertificate(activity?.assets?.open("ca-cert.pem")) as X509Certificate
        } catch (e: CertificateException) {
            e.printStackTrace()
            null
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            null
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }

    private fun storeCertificate(cert: X509Certificate): Boolean {
        return try {
            // Adds the certificate to the "LocalCertificateStore" keystore under a null alias,
            // then resets TrustedCertificateManager ahead of the reload in loadCACertificates; any
            // exception returns false.
            val store = KeyStore.getInstance("LocalCertificateStore")
            store.load(null, null)
            store.setCertificateEntry(null, cert)
            TrustedCertificateManager.getInstance().reset()

            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }


}
