/*
 * Builds a Retrofit-backed client for the server-list endpoint, with 60-second connect, read and
 * write timeouts.
 */
package tw.valtavo.ip.serverSide

import android.util.Log

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Call
import retrofit2.http.GET

import tw.valtavo.ip.model.MainServerModel

class ApiService(baseUrl: String) {
    private var mServersApi: ServerApi

    val serverApi: ServerApi
        get() = mServersApi

    init {
        val okHttpClient = OkHttpClient.Builder()
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .connectTimeout(60, TimeUnit.SECONDS)
            .build()

        // KRetrofitApi is set up with this URL and client before its retrofit is read to create
        // ServerApi.
        KRetrofitApi.initialize(baseUrl, okHttpClient)

        mServersApi = KRetrofitApi.retrofit.create(ServerApi::class.java)
    }

    interface ServerApi {

        @GET("get_example_servers.php?vpn=exampleappsvpnservers")
        fun getServers(): Call<MainServerModel>

    }

    companion object {
        private var instance: ApiService? = null

        fun getInstance(baseUrl: String): ApiService {
            // Checks again inside synchronized so that only one instance is created; once it
            // exists, later baseUrl arguments are ignored.
            return instance ?: synchronized(this) {
                instance ?: ApiService(baseUrl).also {
                    Log.d("ApiService", "getInstance: new instance created")
                    instance = it
                }
            }
        }
    }
}
