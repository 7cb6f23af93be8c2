/*
 * Exercises the network layer against the servers at TestSupport.serversUrl(). It covers
 * RemoteDatabase.getAllServers through ApiService, and the KRetrofit helpers enqueue, process and
 * run through a small ProbeApi. enqueue reports through LiveData and process through a callback,
 * each putting the result between Loading(true) and Loading(false). run blocks and returns one
 * KResult, so it is called from a worker thread. An HTTP error comes back as Failure.Error with
 * its APIError, a refused connection as NetworkError, and getAllServers hands null to its callback
 * on an HTTP error.
 */
package tw.valtavo.ip

import android.os.*
import java.net.ServerSocket
import java.util.concurrent.*
import okhttp3.OkHttpClient
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Call
import retrofit2.http.GET
import tw.valtavo.ip.TestSupport.app
import tw.valtavo.ip.TestSupport.waitUntil
import tw.valtavo.ip.model.MainServerModel
import tw.valtavo.ip.serverSide.*

@RunWith(RobolectricTestRunner::class)
class ServerApiTest {
    // The two endpoints are one that returns the server list and one that the servers answer with
    // 404.
    interface ProbeApi {
        @GET("get_example_servers.php?vpn=exampleappsvpnservers")
        fun servers(): Call<MainServerModel>

        @GET("missing.php")
        fun missing(): Call<MainServerModel>
    }

    @Before
    fun setUp() = TestSupport.phone()

    /** On a phone Retrofit calls back on the main thread (on this JVM OkHttp's): the phone's executor is given. */
    private fun api(baseUrl: String): ProbeApi =
        KRetrofitApi.initialize(baseUrl, OkHttpClient.Builder().connectTimeout(5, TimeUnit.SECONDS).build())
            .newBuilder().callbackExecutor { Handler(Looper.getMainLooper()).post(it) }.build()
            .create(ProbeApi::class.java)

    /** run() blocks, so off the main thread as the code asks. */
    private fun <T> Call<T>.runOffMain(): KResult<T> {
        // The list is thread-safe because the worker thread writes to it. join waits for that
        // thread, and single() fails unless run reported exactly one result.
        val results = CopyOnWriteArrayList<KResult<T>>()
        Thread { run { results.add(it) } }.apply { start(); join() }
        return results.single()
    }

    /** What enqueue's LiveData held just before its closing Loading(false). */
    private inline fun <reified T> Call<T>.enqueued(): KResult<T?> {
        val seen = mutableListOf<KResult<T?>>()
        enqueue().observeForever { seen.add(it) }
        // The sequence is Loading(true), the result, then Loading(false), so seen[size - 2] is the
        // result. This relies on the final Loading(false) being the last entry delivered.
        waitUntil { seen.lastOrNull() == KResult.Loading<T?>(false) }
        return seen[seen.size - 2]
    }

    @Test
    fun remoteDatabaseGetsTheServerListAndReportsAnHttpErrorAsNone() {
        // ApiService keeps its first base URL: start it afresh at an address the servers answer with 404.
        val first = ApiService::class.java.getDeclaredField("instance").apply { isAccessible = true }
        // Clearing the cached instance before and after makes this call use the 404 base URL and
        // lets the next call build afresh at the real one. The finally block resets it even if the
        // wait times out.
        first.set(null, null)
        val answers = mutableListOf<MainServerModel?>()
        try {
            RemoteDatabase.getAllServers(app, TestSupport.serversUrl() + "missing/") { answers.add(it) }
            waitUntil(5_000) { answers.isNotEmpty() }
        } finally {
            first.set(null, null)
        }
        // single() also checks that the callback fired exactly once, and it must have been given
        // null for the HTTP error.
        assertNull(answers.single())

        var model: MainServerModel? = null
        RemoteDatabase.getAllServers(app, TestSupport.serversUrl()) { model = it }
        waitUntil { model != null }
        // The real list must hold a us.png paid entry with two servers, and free servers whose
        // serverIP values include "auto" and "down".
        assertEquals(2, model!!.paidServers!!.first { it.title == "us.png" }.data!!.size)
        assertTrue(model!!.freeServers!!.map { it.serverIP }.containsAll(listOf("auto", "down")))
    }

    @Test
    fun kRetrofitEnqueueProcessAndRunDeliverTheList() {
        val api = api(TestSupport.serversUrl())
        // The same endpoint is checked through each path: nine free servers via enqueue, status
        // true via process, and five paid entries via run.
        assertEquals(9, (api.servers().enqueued() as KResult.Success).data!!.freeServers!!.size)
        val processed = CopyOnWriteArrayList<KResult<MainServerModel>>()
        api.servers().process { processed.add(it) }
        // process must report exactly three times, as the three asserts below check. The list is
        // thread-safe in case the callbacks arrive off the test thread.
        waitUntil { processed.size == 3 }
        assertEquals(KResult.Loading<MainServerModel>(true), processed[0])
        assertTrue((processed[1] as KResult.Success).data!!.status)
        assertEquals(KResult.Loading<MainServerModel>(false), processed[2])
        assertEquals(5, (api.servers().runOffMain() as KResult.Success).data!!.paidServers!!.size)
    }

    @Test
    fun httpErrorGivesTheApiErrorAndAClosedPortANetworkError() {
        val api = api(TestSupport.serversUrl())
        val notFound = APIError(404, "Not Found")
        assertEquals(notFound, (api.missing().runOffMain() as KResult.Failure.Error).apiError)
        assertEquals(notFound, (api.missing().enqueued() as KResult.Failure.Error).apiError)
        // Opening and closing a ServerSocket on port 0 yields a free port with nothing listening
        // on it. Connecting there is refused, which must map to NetworkError.
        val port = ServerSocket(0).use { it.localPort }
        assertTrue(api("http://127.0.0.1:$port/").servers().runOffMain() is KResult.Failure.NetworkError)
    }
}
