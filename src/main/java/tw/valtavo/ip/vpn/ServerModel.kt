/*
 * Holds a title and an optional list of Server entries that Gson maps from JSON, and passes them
 * between Android components as a Parcelable. writeToParcel writes the title, a presence flag, the
 * count and then each server, and CREATOR reads them back in that same order, so both sides must
 * change together.
 */
package tw.valtavo.ip.vpn

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class ServerModel(
    @SerializedName("title") @Expose var title: String?,
    @SerializedName("data") @Expose var data: ArrayList<Server>?
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        val list = data
        // A leading 0/1 flag marks whether the list is present
        if (list == null) {
            parcel.writeInt(0)
            return
        }
        parcel.writeInt(1)
        // The count goes before the entries so the reader knows how many to read.
        parcel.writeInt(list.size)
        for (server in list) {
            server.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ServerModel> {
        override fun createFromParcel(parcel: Parcel): ServerModel {
            val title = parcel.readString()
            val list: ArrayList<Server>?
            if (parcel.readInt() == 0) {
                // A flag of 0 restores null, not an empty list, so the null and empty cases stay
                // distinct.
                list = null
            } else {
                val size = parcel.readInt()
                list = ArrayList(size)
                for (i in 0 until size) {
                    // Reads each entry with Server's own creator, which must match what
                    // Server.writeToParcel wrote.
                    list.add(Server.CREATOR.createFromParcel(parcel))
                }
            }
            return ServerModel(title, list)
        }

        override fun newArray(size: Int): Array<ServerModel?> {
            return arrayOfNulls(size)
        }
    }
}
