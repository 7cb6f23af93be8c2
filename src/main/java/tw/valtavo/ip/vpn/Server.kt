/*
 * Describes one VPN server as Gson reads it from JSON, where the SerializedName keys differ from
 * the property names, and as it passes between Android components in a Parcel. writeToParcel and
 * createFromParcel must handle the same twelve values in the same order, because the parcel holds
 * them by position only. connected and cert have no Expose or SerializedName annotation, so a Gson
 * built with excludeFieldsWithoutExposeAnnotation leaves them at their defaults.
 */
package tw.valtavo.ip.vpn

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class Server(
    @field:Expose
    @field:SerializedName("id")
    var id: String? = null,
    @field:Expose
    @field:SerializedName("title")
    var serverName: String? = null,
    @field:Expose
    @field:SerializedName("region")
    var serverRegion: String? = null,
    @field:Expose
    @field:SerializedName("iso")
    var flag: String? = null,
    @field:Expose
    @field:SerializedName("ip")
    var serverIP: String? = null,
    @field:Expose
    @field:SerializedName("username")
    var userName: String? = null,
    @field:Expose
    @field:SerializedName("password")
    var pass: String? = null,
    @field:Expose
    @field:SerializedName("server_points")
    var serverPoint: String? = null,
    @field:Expose
    @field:SerializedName("server_ping")
    var serverPing:Int = 5,
    @field:Expose
    @field:SerializedName("free")
    var free: Boolean = false,
    var connected: Int = 0,
    var cert: String? = null,
) : Parcelable {
    /**
     * The companion must be named CREATOR so that Android finds the Parcelable.Creator on Server.
     */
    companion object CREATOR : Parcelable.Creator<Server> {
        /**
         * Arguments are positional and must match both the constructor order and the write order
         * below, so adding a field means updating all three.
         */
        override fun createFromParcel(parcel: Parcel): Server {
            return Server(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readInt(),
                parcel.readInt() != 0,
                parcel.readInt(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<Server?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Lists only id, name, region and iso flag; the IP and credentials are left out.
     */
    override fun toString(): String {
        return "id=$id, serverName:$serverName, serverRegion:$serverRegion isoflag:$flag"
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(serverName)
        parcel.writeString(serverRegion)
        parcel.writeString(flag)
        parcel.writeString(serverIP)
        parcel.writeString(userName)
        parcel.writeString(pass)
        parcel.writeString(serverPoint)
        parcel.writeInt(serverPing)
        parcel.writeInt(if (free) 1 else 0)
        parcel.writeInt(connected)
        parcel.writeString(cert)
    }

}
