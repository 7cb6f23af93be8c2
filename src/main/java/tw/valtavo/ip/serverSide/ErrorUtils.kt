/*
 * Turns a Retrofit Response into an APIError holding its HTTP status code and message.
 */
package tw.valtavo.ip.serverSide

import java.io.IOException

import retrofit2.Response

object ErrorUtils {
    fun parseError(response: Response<*>): APIError {
        return try {
            APIError(response.code(), response.message())
        } catch (e: IOException) {
            // On IOException, falls back to the default APIError with code 0 and a null message.
            APIError()
        }
    }
}
