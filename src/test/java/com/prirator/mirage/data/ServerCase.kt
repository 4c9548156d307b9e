/*
 * Gives each test a fresh server, an ApiClient pointed at its root and a Disk in a temporary
 * folder, started before and shut down after every test. Tests fill routes by encoded path. Every
 * request the dispatcher answers is recorded, so sent can later filter what went to a path.
 */
package com.prirator.mirage.data

import com.prirator.mirage.core.mirageJson
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.KSerializer
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder

/** The app's client and disk against a MockWebServer that answers by path (404 for any other). */
abstract class ServerCase {
    @get:Rule val tmp = TemporaryFolder()
    val server = MockWebServer()
    /**
     * Matched on encoded path only, so query strings don't affect routing; tests swap handlers
     * mid-test because dispatch reads the map on each request.
     */
    val routes = ConcurrentHashMap<String, (RecordedRequest) -> MockResponse>()
    /**
     * A concurrent list, since the dispatcher adds from the server's threads while the test thread
     * reads.
     */
    private val requests = CopyOnWriteArrayList<RecordedRequest>()
    lateinit var api: ApiClient
    lateinit var disk: Disk

    @Before fun startServer() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                (routes[request.requestUrl!!.encodedPath]?.invoke(request) ?: MockResponse().setResponseCode(404))
                    .also { requests += request }
        }
        server.start()
        api = ApiClient(server.url("/").toString())
        disk = Disk(tmp.newFolder("Mirage"))
    }

    @After fun stopServer() = server.shutdown()

    /**
     * Encodes with the app's own mirageJson; the optional ETag lets tests exercise conditional
     * requests.
     */
    fun <T> json(s: KSerializer<T>, value: T, etag: String? = null): MockResponse =
        MockResponse().setBody(mirageJson.encodeToString(s, value)).apply { etag?.let { setHeader("ETag", it) } }

    fun error(status: Int, code: String): MockResponse =
        MockResponse().setResponseCode(status).setBody("""{"error":{"code":"$code","message":"Said the server"}}""")

    fun sent(path: String): List<RecordedRequest> = requests.filter { it.requestUrl!!.encodedPath == path }
}
