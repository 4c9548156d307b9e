/*
 * Stand-in for Mirage's backend server, for running and testing the app here (not the real
 * server). An HTTP server on 127.0.0.1 built on the JDK's com.sun.net.httpserver: it routes the
 * /v1 JSON endpoints of shared/notes/api.md and the /media/f, /media/ga files, answers with ETags
 * and 304s, and persists its state under dataDir after every change.
 */
package com.prirator.mirage.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.*

/** A non-JSON or non-200 answer. */
class Reply(val status: Int, val bytes: ByteArray = ByteArray(0), val type: String? = null)

/** One request, with its path parameters and the signed-in user if the bearer token is known. */
class Req(val server: StubServer, val ex: HttpExchange, val params: Map<String, String>, val query: Map<String, String>, val bytes: ByteArray) {
    val method: String get() = ex.requestMethod
    val body: JsonObject by lazy {
        if (bytes.isEmpty()) JsonObject(emptyMap()) else try {
            Json.parseToJsonElement(String(bytes, Charsets.UTF_8)) as? JsonObject ?: bad("A JSON object is expected.")
        } catch (e: Fail) { throw e } catch (e: Exception) { bad("Unreadable JSON.") }
    }
    val token: String? = ex.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ", true) }?.substring(7)?.trim()
    val user: User? get() = token?.let { server.state.tokens[it] }?.let { server.state.users[it] }
    /** The signed-in user, or a 401 that signs the app out. */
    fun me(): User = user ?: throw Fail(401, "unauthorized", "Sign in again.")
    operator fun get(name: String): String = params.getValue(name)
}

private class Route(val method: String, val regex: Regex, val names: List<String>, val handler: (Req) -> Any?)

/**
 * The stand-in server. [port] 0 picks a free port; [baseUrl] gives the bound address after [start].
 * [dataDir] keeps state.json and uploads; [seedDir] holds festivals/NAME.json, media/ and builds.json.
 */
class StubServer(
    private val port: Int = 0,
    val dataDir: File,
    val seedDir: File,
    private val log: Boolean = false,
    /** Scheme and host for links to this server's media; null means the request's own Host header. */
    private val publicUrl: String? = null,
) {
    internal val store = Store(dataDir)
    internal val seed = Seed(seedDir)
    internal val state: State get() = store.state
    private val routes = mutableListOf<Route>()
    private val lock = Any()
    private var http: HttpServer? = null
    private var pool: ExecutorService? = null

    /** Origin of the request being answered, for media links. */
    internal var origin: String = "http://127.0.0.1"

    /** "http://127.0.0.1:PORT" once started. */
    val baseUrl: String get() = "http://127.0.0.1:" + (http?.address?.port ?: port)

    /** A read-only look at the server's state, under its lock (for tests: "the server holds it"). */
    fun <T> read(block: (State) -> T): T = synchronized(lock) { block(store.state) }

    init {
        authRoutes(); socialRoutes(); festivalRoutes(); positionRoutes(); gatheringRoutes(); jobRoutes()
    }

    internal fun route(method: String, path: String, handler: (Req) -> Any?) {
        val names = mutableListOf<String>()
        val pattern = path.split('/').joinToString("/") { seg ->
            when {
                seg == "{g}" -> { names += "g"; "(festivals|gatherings)" }
                seg.startsWith("{") -> { names += seg.trim('{', '}'); "([^/]+)" }
                else -> Regex.escape(seg)
            }
        }
        routes += Route(method, Regex(pattern), names, handler)
    }

    fun start() {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 64)
        server.createContext("/") { ex -> try { handle(ex) } catch (e: Throwable) { e.printStackTrace() } finally { ex.close() } }
        pool = Executors.newFixedThreadPool(8) { r -> Thread(r, "mirage-stub").apply { isDaemon = true } }
        server.executor = pool
        server.start()
        http = server
        synchronized(lock) { seed.refresh(this) ; store.save() }
    }

    fun stop() {
        http?.stop(0); http = null
        pool?.shutdownNow(); pool = null
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.rawPath
        val query = parseQuery(ex.requestURI.rawQuery)
        val bytes = ex.requestBody.readBytes()
        val reply: Reply = synchronized(lock) {
            origin = publicUrl ?: ("http://" + (ex.requestHeaders.getFirst("Host") ?: baseUrl.removePrefix("http://")))
            try {
                if (path.startsWith("/media/")) serveMedia(Req(this, ex, emptyMap(), query, bytes), path)
                else dispatch(ex, path, query, bytes)
            } catch (f: Fail) {
                error(f.status, f.code, f.message ?: "")
            } catch (e: Exception) {
                e.printStackTrace()
                error(500, "internal", e.toString())
            } finally {
                if (ex.requestMethod != "GET" || store.dirty) { store.dirty = false; store.save() }
            }
        }
        if (log) println("${ex.requestMethod} ${ex.requestURI} -> ${reply.status}")
        reply.type?.let { ex.responseHeaders.set("Content-Type", it) }
        if (reply.status == 204 || reply.status == 304 || ex.requestMethod == "HEAD") {
            ex.sendResponseHeaders(reply.status, -1)
        } else {
            ex.sendResponseHeaders(reply.status, reply.bytes.size.toLong().takeIf { it > 0 } ?: -1)
            if (reply.bytes.isNotEmpty()) ex.responseBody.use { it.write(reply.bytes) }
        }
    }

    private fun dispatch(ex: HttpExchange, path: String, query: Map<String, String>, bytes: ByteArray): Reply {
        val method = ex.requestMethod.let { if (it == "HEAD") "GET" else it }
        var pathMatched = false
        // Literal paths (e.g. /v1/gatherings/outline) win over parameter ones (/v1/gatherings/{id}).
        for (r in routes.sortedBy { it.names.size }) {
            val m = r.regex.matchEntire(path) ?: continue
            pathMatched = true
            if (r.method != method) continue
            val params = r.names.zip(m.groupValues.drop(1).map { java.net.URLDecoder.decode(it, "UTF-8") }).toMap()
            val req = Req(this, ex, params, query, bytes)
            return when (val out = r.handler(req)) {
                is Reply -> out
                is JsonElement -> {
                    val tag = etagOf(out)
                    ex.responseHeaders.set("ETag", tag)
                    val sent = ex.requestHeaders.getFirst("If-None-Match")
                    if (method == "GET" && sent != null && normalizeEtag(sent) == normalizeEtag(tag)) Reply(304)
                    else Reply(200, out.toString().toByteArray(), "application/json; charset=utf-8")
                }
                else -> Reply(200, "{}".toByteArray(), "application/json; charset=utf-8")
            }
        }
        return if (pathMatched) error(405, "method_not_allowed", "$method is not served on $path")
        else error(404, "not_found", "No route $path")
    }

    private fun error(status: Int, code: String, message: String) =
        Reply(status, j("error" to j("code" to code, "message" to message)).toString().toByteArray(), "application/json; charset=utf-8")

    private fun parseQuery(raw: String?): Map<String, String> = raw?.split('&')?.filter { it.isNotEmpty() }?.associate {
        val k = it.substringBefore('='); val v = it.substringAfter('=', "")
        java.net.URLDecoder.decode(k, "UTF-8") to java.net.URLDecoder.decode(v, "UTF-8")
    } ?: emptyMap()
}
