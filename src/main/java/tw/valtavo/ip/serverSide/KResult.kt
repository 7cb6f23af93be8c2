/*
 * Describes the state of one Retrofit call: loading, success with the response and body, or a
 * failure.
 */
package tw.valtavo.ip.serverSide

import retrofit2.Call
import retrofit2.Response

sealed class KResult<T> {
    data class Loading<T>(val isLoading: Boolean) : KResult<T>()
    data class Success<T>(val call: Call<T>, val response: Response<T>, val data: T?) : KResult<T>()

    /**
     * Failure is sealed, so a when over failures can only hit conversion, network or API errors.
     */
    sealed class Failure<T> : KResult<T>() {
        data class ConversionError<T>(
            val call: Call<T>,
            val error: String?
        ) : Failure<T>()

        data class NetworkError<T>(
            val call: Call<T>,
            val error: String?
        ) : Failure<T>()

        data class Error<T>(
            val call: Call<T>,
            val apiError: APIError?
        ) : Failure<T>()
    }
}
