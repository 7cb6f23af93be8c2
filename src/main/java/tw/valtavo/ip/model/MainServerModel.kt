/*
 * Carries the server-list reply: a status flag, a message, and optional lists of paid and free
 * servers, with Gson mapping the snake_case JSON keys. It also implements Parcelable by hand, so
 * it can be written to an Android Parcel and rebuilt from one. writeToParcel and
 * CREATOR.createFromParcel must walk the fields in the same order. Each list is framed by a
 * presence flag and a count, so a null list and an empty list stay distinct.
 */
package tw.valtavo.ip.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import tw.valtavo.ip.vpn.Server
import tw.valtavo.ip.vpn.ServerModel

data class MainServerModel(
    @SerializedName("status")
    val status: Boolean,
    @SerializedName("message")
    var message: String,
    @SerializedName("paid_servers")
    var paidServers: ArrayList<ServerModel>?,
    @SerializedName("free_servers")
    var freeServers: ArrayList<Server>?
) : Parcelable {

    /**
     * Layout is status as 0/1, message, then for each list a flag (0 for null), its size and its
     * items. For example, null paid servers and two free servers give 0, then 1, 2 and two Server
     * records.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(if (status) 1 else 0)
        parcel.writeString(message)
        // The 0 marker alone stands for null, so the reader skips both the count and the items.
        if (paidServers == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(paidServers!!.size)
            for (serverModel in paidServers!!) {
                serverModel.writeToParcel(parcel, flags)
            }
        }
        if (freeServers == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(freeServers!!.size)
            for (server in freeServers!!) {
                server.writeToParcel(parcel, flags)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<MainServerModel> {

        override fun createFromParcel(parcel: Parcel): MainServerModel {
            // Reads back in exactly the order written; any mismatch would shift every later value.
            val status = parcel.readInt() != 0
            val message = parcel.readString()

            var paidServers: ArrayList<ServerModel>? = null
            if (parcel.readInt() != 0) {
                val size = parcel.readInt()

                // The stored count sizes the list and also bounds how many ServerModel records are
                // read.
                paidServers = ArrayList(size)
                for (i in 0 until size) {
                    paidServers.add(ServerModel.CREATOR.createFromParcel(parcel))
                }
            }

            var freeServers: ArrayList<Server>? = null
            if (parcel.readInt() != 0) {
                val size = parcel.readInt()
                freeServers = ArrayList(size)
                for (i in 0 until size) {
                    freeServers.add(Server.CREATOR.createFromParcel(parcel))
                }
            }

            // message must be non-null here, so a parcel holding a null string throws at this
            // point.
            return MainServerModel(status, message!!, paidServers, freeServers)
        }

        override fun newArray(size: Int): Array<MainServerModel?> {
            return arrayOfNulls(size)
        }
    }
}
