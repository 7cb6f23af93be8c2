/*
 * Gson model for one country, read from the name, code and callingCode JSON keys.
 */
package tw.valtavo.ip.model

import com.google.gson.annotations.SerializedName

data class CountryModel(
    @SerializedName("name")
    val name: String,
    @SerializedName("code")
    val code: String,
    @SerializedName("callingCode")
    val callingCode: String
)
