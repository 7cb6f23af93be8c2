/*
 * Wraps Retrofit calls so each outcome arrives as a KResult. enqueue() publishes it through a new
 * LiveData, process() through a callback, and run() by blocking the calling thread. The two
 * asynchronous forms emit Loading(true) before the request is sent and Loading(false) after the
 * outcome, while run() emits no loading state. In every form a successful HTTP status yields
 * Success with the possibly null body, and any other status goes through ErrorUtils.parseError
 * into Failure.Error. An IOException becomes NetworkError, and any other throwable becomes
 * ConversionError.
 */
package tw.valtavo.ip.serverSide

import androidx.lifecycle.MutableLiveData
import java.io.IOException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Throws UninitializedPropertyAccessException if KRetrofitApi.initialize has not run yet, because
 * retrofit is lateinit.
 */
inline fun <reified T> KRetrofitApi.create(): T = retrofit.create(T::class.java)

inline fun <reified T> Call<T>.enqueue(): MutableLiveData<KResult<T?>> {
    val liveData: MutableLiveData<KResult<T?>> = MutableLiveData<KResult<T?>>()
    // LiveData.setValue must be called on the main thread, so enqueue() must be called from there
    // too.
    liveData.value = KResult.Loading(true)
    enqueue(object : Callback<T?> {
        override fun onResponse(call: Call<T?>, response: Response<T?>) {
            if (response.isSuccessful) {
                val result = KResult.Success(call, response, response.body())
                liveData.value = result
            }
            else {
                val error = ErrorUtils.parseError(response)
                val result = KResult.Failure.Error(call, error)
                liveData.value = result
            }
            // This value replaces the outcome right away, and LiveData keeps only the latest
            // value. An observer that starts or resumes later therefore receives only
            // Loading(false), never the result.
            liveData.value = KResult.Loading(false)
        }


        override fun onFailure(call: Call<T?>, t: Throwable) {
            val result = if (t is IOException) {
                KResult.Failure.NetworkError(call, t.message)
            } else {
                KResult.Failure.ConversionError(call, t.message)
            }
            liveData.value = result
            liveData.value = KResult.Loading(false)
        }
    })
    return liveData
}

/**
 * OnResult is noinline because the anonymous Callback keeps it after this call returns. Unlike
 * enqueue(), T must be non-null here.
 */
inline fun <reified T : Any> Call<T>.process(
    noinline OnResult: ((KResult<T>) -> Unit)
    ) {
    OnResult(KResult.Loading(true))

    enqueue(object : Callback<T> {
            override fun onFailure(call: Call<T>, t: Throwable) {
                val result: KResult.Failure<T> = if (t is IOException) {
                    KResult.Failure.NetworkError(call, t.message)
                } else {
                    KResult.Failure.ConversionError(call, t.message)
                }
                OnResult(result)
                OnResult(KResult.Loading(false))
            }

            override fun onResponse(call: Call<T>, response: Response<T>) {
                if (response.isSuccessful) {
                    val result = KResult.Success(call, response, response.body())
                    OnResult(result)
                } else {
                    val error = ErrorUtils.parseError(response)
                    OnResult(KResult.Failure.Error(call, error))
                }
                OnResult(KResult.Loading(false))
            }
        })

}

// Executes the call synchronously on the calling thread
fun <R> Call<R>.run(
    OnResult: (KResult<R>) -> Unit
) {
    // execute() blocks this thread until the response or failure arrives, so call it off the main
    // thread.
    try {
        val response: Response<R> = this.execute()
        if (response.isSuccessful) {
            val result = KResult.Success(this, response, response.body())
            OnResult(result)
        } else {
            val error = ErrorUtils.parseError(response)
            val failure = KResult.Failure.Error(this, error)
            OnResult(failure)
        }
    } catch (e: Exception) {
        val failure = if (e is IOException) {
            KResult.Failure.NetworkError(this, e.message)
        } else {
            KResult.Failure.ConversionError(this, e.message)
        }
        OnResult(failure)
    }
}
