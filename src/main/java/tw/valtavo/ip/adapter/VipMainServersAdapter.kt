/*
 * RecyclerView adapter that shows VIP server rows mixed with native ad slots in one list. setData
 * swaps in a list of ServerModel entries and Int markers, and getItemViewType picks the row or ad
 * layout from each entry's runtime type. A server row shows its country name, which arrives
 * asynchronously, a flag image read from assets, a ping icon, and a checkbox that reflects the
 * saved country. Subscribers who tap the checkbox save that country and move the checkmark to the
 * row; others are sent to the purchase screen. A tap on the row itself goes to the listener given
 * to setOnItemClickListener.
 */
package tw.valtavo.ip.adapter

import android.app.Activity
import android.content.Intent
import android.content.res.AssetManager
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlin.random.Random
import tw.valtavo.ip.R
import tw.valtavo.ip.activities.HomeActivity
import tw.valtavo.ip.activities.PointsPurchaseActivity
import tw.valtavo.ip.ads.loadAndShowNativeAd
import tw.valtavo.ip.ApplicationClass
import tw.valtavo.ip.databinding.ItemViewNativeAdBinding
import tw.valtavo.ip.databinding.ItemviewVipServerListBinding
import tw.valtavo.ip.extensions.beInvisible
import tw.valtavo.ip.extensions.getBaseConfig
import tw.valtavo.ip.helper.getServerPingImage
import tw.valtavo.ip.vpn.ServerModel

class VipMainServersAdapter(
    private val mContext: Activity,
    private val lifecycleOwner: LifecycleOwner
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val TAG = "VipMainServersAdapter"
    /**
     * Holds ServerModel entries for rows and Int entries for ad slots; setData replaces this
     * reference, so the caller's list is the one indexed.
     */
    private var mDataset = ArrayList<Any>()
    private val assetManager: AssetManager = mContext.assets
    /**
     * Adapter position of the row last shown as checked, or -1 before any row has matched.
     */
    private var lastSelectedPos:Int = -1
    private var ITEM_VIEW_TYPE_ITEM = 0
    private val ITEM_VIEW_TYPE_AD = 1

    private fun serverSelected(server: ServerModel) = onClickListener?.invoke(server)
    /**
     * Builds the asset path from the lowercased title, so a title "FR.png" opens "flag/fr.png",
     * and a null title becomes the literal path "flag/null". It reads the whole file into memory
     * and passes the bytes to Glide. The callback runs after the load is requested, not after the
     * image is drawn.
     */
    private fun showFlagImage(serverModel: ServerModel, imvFlag: ImageView, callback: () -> Unit) {
        try {
            val imageName = "${serverModel.title?.lowercase()}"
            val inputStream = assetManager.open("flag/$imageName")

            // Read the asset into a byte array and hand it to Glide
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(1024)
            var bytesRead: Int
            // read returns the byte count, or -1 at end of stream; also stores that count so only
            // the filled part of the buffer is written.
            while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                output.write(buffer, 0, bytesRead)
            }
            inputStream.close()
            val imageBytes = output.toByteArray()

            Glide.with(mContext)
                .load(imageBytes)
                .into(imvFlag)

            callback()
        } catch (e: IOException) {
            // Fall back to the generic flag
            Log.e("flagmissed", "Flag not Found: ${e.message}")
            // Any IOException above, such as a missing flag asset, falls back to this generic
            // image; an error opening it is not caught here.
            val inputStream = assetManager.open("flag/ic_random_connection.png")

            // Read the asset into a byte array and hand it to Glide
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(1024)
            var bytesRead: Int
            while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                output.write(buffer, 0, bytesRead)
            }
            inputStream.close()
            val imageBytes = output.toByteArray()

            Glide.with(mContext)
                .load(imageBytes)
                .into(imvFlag)

            callback()
        }
    }

    inner class ViewHolderItems(val binding:ItemviewVipServerListBinding): RecyclerView.ViewHolder(binding.root) {

        fun onBind(serverModel: ServerModel) {
            Log.w("flagmissed","serverModel: "+serverModel+" ")
            // The country code is the title up to its first dot, e.g. "fr.png" gives "fr"; a null
            // title throws here. The label is set only when the lookup calls back, and not at all
            // if the application instance is null.
            ApplicationClass.instance?.getCountryNameFromCode(serverModel.title!!.split(".")[0]) { fetchedName ->
                binding.regionTitle.text = fetchedName
                Log.d("flagmissed", "code: ${serverModel.title} fetched name: $fetchedName")
            }

            showFlagImage(serverModel, binding.regionImage) {}
            // A random value from 1 to 100 is drawn on every bind, so the icon is not a measured
            // ping.
            binding.imvServerPing.setImageResource(getServerPingImage(Random.nextInt(100) + 1))

            // Runs only when a saved country is non-empty. The first matching entry checks the row
            // and updates lastSelectedPos; with no match the icon is unchecked.
            mContext.getBaseConfig().selectedServerCountry?.let {
                if(it.isNotEmpty()) {
                    for (server in serverModel.data.orEmpty()) {
                        // Saved country and server id are compared ignoring case.
                        if(mContext.getBaseConfig().selectedServerCountry.equals(server.id, true)) {
                            binding.selectionCheckBox.setImageResource(R.drawable.ic_server_checked)
                            lastSelectedPos = this.position
                            break
                        } else {
                            binding.selectionCheckBox.setImageResource(R.drawable.ic_server_unchecked)
                        }
                    }
                }
            }

            binding.selectionCheckBox.setOnClickListener {
                if(mContext.getBaseConfig().isSubscribed){
                    binding.selectionCheckBox.setImageResource(R.drawable.ic_server_checked)
                    // Saves the id of the first data entry, or null if the server has no data.
                    mContext.getBaseConfig().selectedServerCountry = serverModel.data?.firstOrNull()?.id
                    HomeActivity.serverChanged = true
                    // Rebinding the previously checked row makes it recompute its icon against the
                    // newly saved country, which unchecks it. After that, this row becomes the
                    // recorded selection.
                    this@VipMainServersAdapter.notifyItemChanged(this@VipMainServersAdapter.lastSelectedPos)
                    this@VipMainServersAdapter.lastSelectedPos = this.position
                }
                else{
                    // Non-subscribers are sent to the purchase screen and nothing is saved.
                    mContext.startActivity(Intent(mContext, PointsPurchaseActivity::class.java))
                }

            }

            // Only subscribers have the paid badge hidden; for others the view is left as inflated
            // or recycled.
            if(mContext.getBaseConfig().isSubscribed){
                binding.imvPaid.beInvisible()
            }

            binding.root.setOnClickListener {
                this@VipMainServersAdapter.serverSelected(serverModel)
            }
        }

    }
    
    inner class AdViewHolder(val binding: ItemViewNativeAdBinding) : RecyclerView.ViewHolder(binding.root) {
        fun setAd() {
            // Clears the container background before the native ad is loaded into it.
            binding.flAdNative.background = null
            loadAndShowNativeAd(
                mContext, binding.flAdNative,
                R.layout.layout_native_main_large, mContext.getString(R.string.native_Home_low)
            )
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Int entries mark ad slots; every other entry is treated as a ServerModel in
        // onBindViewHolder.
        return if(mDataset[position] is Int)
            ITEM_VIEW_TYPE_AD
        else
            ITEM_VIEW_TYPE_ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == ITEM_VIEW_TYPE_ITEM) {
            val layoutInflater = LayoutInflater.from(mContext)
            val binding: ItemviewVipServerListBinding = ItemviewVipServerListBinding.inflate(layoutInflater, parent, false)
            return ViewHolderItems(binding)
        } else {
            val layoutInflater = LayoutInflater.from(mContext)
            val binding: ItemViewNativeAdBinding = ItemViewNativeAdBinding.inflate(layoutInflater, parent, false)
            return AdViewHolder(binding)
        }
    }

    override fun getItemCount(): Int {
        return mDataset.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == ITEM_VIEW_TYPE_ITEM) {
            (holder as ViewHolderItems).onBind(mDataset[position] as ServerModel)
        } else {
            (holder as AdViewHolder).setAd()
        }
    }

    fun setData(dataset: ArrayList<Any>) {
        mDataset = dataset
        // Redraws the whole list, because no per-item diff is available after the reference swap.
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(clickListener: (ServerModel) -> Unit) {
        onClickListener = clickListener
    }

    /**
     * Null until setOnItemClickListener is called, so row taps do nothing before then.
     */
    private var onClickListener: ((ServerModel) -> Unit)? = null
}
