/*
 * Fetches the server list asynchronously through ApiService and hands the caller's callback either
 * the parsed model or null on any failure.
 */
package tw.valtavo.ip.serverSide

import android.content.Context
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import tw.valtavo.ip.model.MainServerModel

object RemoteDatabase {

    fun getAllServers(
        context: Context,
        baseUrl: String = "https://vpn-api.example/",
        OnResult: ((serverModel: MainServerModel?) -> Unit),
    ) {
        val response =
            ApiService.getInstance(baseUrl).serverApi.getServers()
        response.enqueue(object : Callback<MainServerModel> {
            override fun onResponse(
                call: Call<MainServerModel>, response: Response<MainServerModel>,
            ) {
                // A non-successful HTTP response reports null, as a failure does.
                if (response.isSuccessful) {
                    // A successful status can still carry a null body, which the caller cannot
                    // tell apart from a failure.
                    OnResult(response.body())
                } else OnResult(null)
            }

            // Network and conversion errors are reported as null too.
            override fun onFailure(call: Call<MainServerModel>, t: Throwable) {
                OnResult(null)
            }
        })
    }
}
