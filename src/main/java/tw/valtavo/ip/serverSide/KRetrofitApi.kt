/*
 * Keeps one shared Retrofit instance with a lenient Gson converter, which KRetrofitApi.create()
 * uses; initialize must run before any create() call.
 */
package tw.valtavo.ip.serverSide

import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object KRetrofitApi {

    lateinit var retrofit: Retrofit

    fun initialize(BASE_URL: String, client: OkHttpClient): Retrofit {

        // Calling initialize again replaces the instance, but only for later create() calls.
        retrofit = Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create(GsonBuilder()
                .setLenient()
                .create()))
            .client(client)
            .build()

        return retrofit
    }
}
