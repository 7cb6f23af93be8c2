/*
 * Shows the list of VPN servers, one row per Server, and records which one the user picks. Each
 * row gets a country name looked up from the flag file name, a flag image read from the assets and
 * loaded through Glide, a random ping icon, and a check mark when its id matches the selected
 * server country saved in the base config. A row click or a check-box click saves the server id
 * and sets HomeActivity.serverChanged. Only a row click also reaches the callback given to
 * setOnItemClickListener. lastSelectedPos is written during binding and read on check-box clicks,
 * so the previously checked row can be redrawn.
 */
package tw.valtavo.ip.adapter

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

import kotlin.random.Random

import tw.valtavo.ip.ApplicationClass
import tw.valtavo.ip.R
import tw.valtavo.ip.activities.HomeActivity
import tw.valtavo.ip.extensions.getBaseConfig
import tw.valtavo.ip.helper.getServerPingImage
import tw.valtavo.ip.vpn.Server

class MainServersAdapter(private val mContext: Context) : RecyclerView.Adapter<MainServersAdapter.MainViewHolder>() {
    private var mDataset = ArrayList<Server>()
    private val assetManager = mContext.assets
    private var onClickListener: ((Server) -> Unit)? = null
    /**
     * Position of the row last bound or clicked as selected; -1 until one is.
     */
    private var lastSelectedPos = -1

    class MainViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var itemLayout: ConstraintLayout = view.findViewById(R.id.item)
        var imvFlag: ImageView = view.findViewById(R.id.region_image)
        var tvServerName: TextView = view.findViewById(R.id.region_title)
        var imvServerPing: ImageView = view.findViewById(R.id.imvServerPing)
        var openLocationsBtn: ImageView = view.findViewById(R.id.showLocationsBtn)
        var selectionCheckBox: ImageView = view.findViewById(R.id.selection_check_box)


    }

    /**
     * Saves the choice before invoking the listener, so the listener already sees the new
     * selectedServerCountry; with no listener set, the choice is still saved.
     */
    private fun serverSelected(server: Server) {
        mContext.getBaseConfig().selectedServerCountry = server.id
        HomeActivity.serverChanged = true
        onClickListener?.invoke(server)
    }


    // Loads the flag from assets, falling back to the random-connection icon when it is missing
    private fun showFlagImage(serverModel: Server, imvFlag: ImageView, callBack: () -> Unit) {
        // The whole file is copied into memory in 1 KB chunks, and Glide is handed the byte array
        // rather than a path. A null flag gives the path "flag/null". An open or read that fails
        // lands in the catch branch below.
        try {
            val inputStream: InputStream = assetManager.open("flag/" + serverModel.flag?.lowercase())
            val buffer = ByteArrayOutputStream()

            val data = ByteArray(1024)
            var bytesRead: Int
            while ((inputStream.read(data).also { bytesRead = it }) != -1) {
                buffer.write(data, 0, bytesRead)
            }
            inputStream.close()

            Glide.with(mContext)
                .load(buffer.toByteArray())
                .into(imvFlag)
            callBack()
        } catch (e: IOException) {
            // The fallback image is read the same way; callBack runs after either branch loads an
            // image.
            Log.e("flagmissed", "Flag not Found: ${e.message}")
            val inputStream: InputStream = assetManager.open("flag/ic_random_connection.png")
            val buffer = ByteArrayOutputStream()

            val data = ByteArray(1024)
            var bytesRead: Int
            while ((inputStream.read(data).also { bytesRead = it }) != -1) {
                buffer.write(data, 0, bytesRead)
            }
            inputStream.close()

            Glide.with(mContext)
                .load(buffer.toByteArray())
                .into(imvFlag)
            callBack()
        }
    }

    override fun getItemCount(): Int {
        return mDataset.size
    }

    override fun onBindViewHolder(holder: MainViewHolder, position: Int) {

        // A log line is written for every bound row.
        val serverModel = mDataset[position]
        Log.w("flagmissed", "serverModel: $serverModel ")
        ApplicationClass.instance?.let { instance ->
            instance.getCountryNameFromCode(serverModel.flag.orEmpty().split(".")[0]) {
                holder.tvServerName.text = it
                Log.d("flagmissed", "code: ${serverModel.flag} fetched name: $it")
            }
        }
        showFlagImage(serverModel, holder.imvFlag) {
        }
        // Random.nextInt(100) + 1 gives 1 to 100, so the ping icon is not measured and can change
        // on every rebind.
        holder.imvServerPing.setImageResource(getServerPingImage(Random.nextInt(100) + 1))
        // The comparison ignores case. A null or empty saved value leaves every row unchecked.
        if (mContext.getBaseConfig().selectedServerCountry.isNullOrEmpty().not()
            && mContext.getBaseConfig().selectedServerCountry.equals(serverModel.id, true)
        ) {
            holder.selectionCheckBox.setImageResource(R.drawable.ic_server_checked)
            // This is recorded so that a later check-box click can refresh the row that was
            // checked before.
            lastSelectedPos = position
        } else {
            holder.selectionCheckBox.setImageResource(R.drawable.ic_server_unchecked)
        }
        holder.selectionCheckBox.setOnClickListener {
            holder.selectionCheckBox.setImageResource(R.drawable.ic_server_checked)
            mContext.getBaseConfig().selectedServerCountry = serverModel.id
            HomeActivity.serverChanged = true
            // Rebinding the old row redraws it as unchecked, because the saved id no longer
            // matches it. This row's own image was already set on the line above.
            notifyItemChanged(lastSelectedPos)
            lastSelectedPos = position
        }
        holder.itemLayout.setOnClickListener {
            serverSelected(serverModel)
        }


    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): MainViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.itemview_server_list, viewGroup, false)
        return MainViewHolder(view)
    }


    fun setData(dataset: ArrayList<Server>) {
        // The list is kept as passed in, and every row is then rebound.
        this.mDataset = dataset
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(clickListener: (Server) -> Unit) {
        this.onClickListener = clickListener
    }
}
