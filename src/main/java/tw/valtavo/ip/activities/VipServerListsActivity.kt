/*
 * Lists the locations of one VIP server group, passed in through the static serverModel, and shows
 * that group's country name and flag. Subscribers switch server at once when they tap a location.
 * Others go through a purchase dialog unless the stored start time for that server is recent
 * enough. Each successful switch stores the server id, sets HomeActivity.serverChanged, refreshes
 * the list and notifies the single static listener. A native ad is loaded only when the device is
 * online, the user is unsubscribed and remote config enables it.
 */
package tw.valtavo.ip.activities

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import androidx.activity.enableEdgeToEdge
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import com.google.firebase.remoteconfig.get
import java.io.ByteArrayOutputStream
import java.io.IOException
import tw.valtavo.ip.ApplicationClass
import tw.valtavo.ip.R
import tw.valtavo.ip.adapter.ServersLocationsAdapter
import tw.valtavo.ip.ads.loadAndShowNativeAd
import tw.valtavo.ip.databinding.ActivityVipServerListsBinding
import tw.valtavo.ip.dialogs.PurchaseServerDialog
import tw.valtavo.ip.extensions.baseConfig
import tw.valtavo.ip.extensions.beGone
import tw.valtavo.ip.extensions.beInvisible
import tw.valtavo.ip.extensions.beVisible
import tw.valtavo.ip.extensions.hideNavigationBar
import tw.valtavo.ip.extensions.isNetworkAvailable
import tw.valtavo.ip.helper.adjustUiWithSDK
import tw.valtavo.ip.vpn.Server
import tw.valtavo.ip.vpn.ServerModel

class VipServerListsActivity : BaseClass<ActivityVipServerListsBinding>() {

    companion object {
        /**
         * Must be set before this activity starts. initViews builds the list from its data, and
         * showFlagImage builds the asset path from its title.
         */
        var serverModel: ServerModel? = null

        /**
         * Holds one listener in a static field shared across instances. Registering again replaces
         * the previous listener.
         */
        private var onServerSelectedListener: OnServerSelectedListener? = null
        fun registerOnServerSelectedListener(listener: OnServerSelectedListener) {
            onServerSelectedListener = listener
        }
    }

    private var adapter: ServersLocationsAdapter? = null

    private val remoteConfig = getRemoteConfig()

    private fun handleNativeAd() {
        if (isNetworkAvailable(this) && !baseConfig.isSubscribed) {
            if (remoteConfig["vip_server_list_activity_native"].asBoolean()) {
                binding.flAdNative.beVisible()
                binding.flAdNative.background = null
                loadAndShowNativeAd(
                    binding.flAdNative, R.layout.layout_native_large_new, getString(R.string.native_vip_servers)
                )
            } else {
                binding.flAdNative.beGone()
            }
        } else {
            binding.flAdNative.beGone()
        }
    }

    override fun getViewBinding(): ActivityVipServerListsBinding {
        return ActivityVipServerListsBinding.inflate(layoutInflater)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            enableEdgeToEdge()
        }
        adjustUiWithSDK(binding)
        initViews()
    }

    private fun initViews() {

        // finish() does not end this method, so the lines below still run. With a null model the
        // safe calls leave the adapter null and skip the country lookup.
        if (serverModel == null) {
            finish()
        } else {
            handleNativeAd()
        }

        val layoutManager = LinearLayoutManager(this)
        binding.rcvLocations.layoutManager = layoutManager
        // A tap on a row calls serverSelected with that row's server.
        adapter = serverModel?.data?.let { ServersLocationsAdapter(this, it) { ser -> serverSelected(ser) } }
        binding.rcvLocations.adapter = adapter

        // The first dot-separated part of the title is taken as the country code; for example, a
        // title "de.png" splits into ["de", "png"] and it[0] is "de".
        val countryCode= serverModel?.title?.split(".")
        countryCode?.let {
            ApplicationClass.instance?.getCountryNameFromCode(it[0]){
                binding.txtPoints1.text = it
            }
        }

        showFlagImage(binding.ivServer)

    }

    private fun serverSelected(server: Server) {

        if (baseConfig.isSubscribed) {
            baseConfig.selectedServerCountry = server.id
            HomeActivity.serverChanged = true
            adapter?.notifyDataSetChanged()
            onServerSelectedListener?.onServerSelected(server)

        } else {
            // Worked case: a time stored ten minutes ago gives a difference of 600000 ms. That is
            // not above 3600000, so the else branch selects the server directly.
            val serverTime = baseConfig.serverSelectedStartTime(server.id.toString())
            // A purchased server stays unlocked for one hour
            if (System.currentTimeMillis() - serverTime > (3600 * 1000)) {

                // Resetting the time to 0 before the dialog opens means the next tap finds an
                // expired time and prompts again if the purchase does not succeed.
                baseConfig.setServerSelectedStartTime(server.id.toString(), 0L)

                // The whole list is hidden while the dialog is up. It is shown again in the
                // callback, whatever the outcome.
                binding.root.beInvisible()

                PurchaseServerDialog(this) {
                    binding.root.beVisible()
                    // On success the purchase time is stored, which starts the unlock window. The
                    // same selection steps as the other branches then run before the confirmation
                    // screen opens.
                    if (it) {

                        val serverSelectedTime = System.currentTimeMillis()
                        baseConfig.setServerSelectedStartTime(server.id.toString(), serverSelectedTime)
                        baseConfig.selectedServerCountry = server.id
                        HomeActivity.serverChanged = true
                        adapter?.notifyDataSetChanged()
                        onServerSelectedListener?.onServerSelected(server)
                        startActivity(Intent(this, SuccessVipServerActivity::class.java))
                    }
                    // As the lambda's last expression, the current subscription state is its
                    // return value to the dialog.
                    baseConfig.isSubscribed
                }

            } else {

                baseConfig.selectedServerCountry = server.id
                HomeActivity.serverChanged = true
                adapter?.notifyDataSetChanged()
                onServerSelectedListener?.onServerSelected(server)
            }
        }
    }

    private fun showFlagImage(imvFlag: ImageView) {
        try {
            // The asset name is the lowercased title. A missing file throws IOException, which
            // switches to the fallback image. Both paths copy the file into memory in 1024-byte
            // chunks and hand the bytes to Glide.
            val stream = assets.open("flag/${serverModel?.title?.lowercase()}")
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(1024)
            var length: Int
            while (stream.read(buffer).also { length = it } != -1) {
                output.write(buffer, 0, length)
            }
            stream.close()

            Glide.with(this).load(output.toByteArray()).into(imvFlag)
        } catch (e: IOException) {
            Log.e("flagmissed", "Flag not Found: ${e.message}")

            // Same copy loop as above, for a generic image shown when the group's own flag is
            // absent.
            val stream = assets.open("flag/ic_random_connection.png")
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(1024)
            var length: Int
            while (stream.read(buffer).also { length = it } != -1) {
                output.write(buffer, 0, length)
            }
            stream.close()

            Glide.with(this).load(output.toByteArray()).into(imvFlag)
        }
    }

    override fun onResume() {
        super.onResume()
        hideNavigationBar(this, true)

        // Checked on each resume, so the ad slot disappears once the stored subscription flag
        // becomes true. The list is then redrawn, so rows reflect any selection made meanwhile.
        if (baseConfig.isSubscribed){
            binding.flAdNative.beGone()
        }
        adapter?.notifyDataSetChanged()

    }

    /**
     * Implemented by whichever screen registers through the companion. It is called after every
     * successful selection.
     */
    interface OnServerSelectedListener {
        fun onServerSelected(server: Server)
    }
}
