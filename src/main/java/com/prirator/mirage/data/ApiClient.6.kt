/*
 * Runs typed calls against the Mirage API over OkHttp: helpers build a request, suspend until
 * OkHttp's async call completes, then check the status and JSON-decode the body. Data flows send
 * or sendFresh into perform, and fetch into execute directly; both paths then pass through
 * checkAuthorized, check and decode. Only fetch intercepts 304 before those checks. The volatile
 * token and both hooks are shared by every in-flight request and may be swapped from any thread
 * between calls.
 */
package com.prirator.mirage.data

import com.prirator.mirage.core.mirageJson
import com.prirator.mirage.core.model.ApiErrorBody
import com.prirator.mirage.core.model.Friendships
import com.prirator.mirage.telemetry.sanitizeApiPath
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Typed client over the Mirage API. Requests run through [perform] (or [fetch] for
 * conditional GETs), which hands 401s to [onUnauthorized] and turns non-2xx statuses
 * into [ApiError].
 */
class ApiClient(
    private val http: OkHttpClient = OkHttpClient(),
) {
    /** Bearer token; null before pairing. */
    @Volatile var token: String? = null

    /**
     * Optional error-telemetry hook: invoked with a subsystem (`http` or `decode`), a
     * category (the status code or the exception's class name — never the message) and a
     * sanitized API path. The telemetry-events and devices endpoints are never reported.
     * Left null it no-ops.
     */
    @Volatile var onApiError: ((subsystem: String, category: String, detail: String) -> Unit)? = null

    /**
     * Optional 401 hook: invoked with the bearer token the server just rejected, when a
     * request carrying that token comes back 401. A 401 for a request whose bearer no
     * longer matches the current [token] is ignored. Left unset, 401s are plain errors.
     */
    @Volatile var onUnauthorized: ((token: String) -> Unit)? = null

    /** JSON-encodes [body], performs the request and decodes the response with [response]. */
    private suspend fun <B, T> send(
        method: String,
        url: HttpUrl,
        body: B,
        bodySerializer: KSerializer<B>,
        response: KSerializer<T>,
    ): T {
        // Encoding happens before any network call, so a serializer failure throws without sending
        // anything; perform throws on non-2xx before decode runs.
        val req = request(method, url, mirageJson.encodeToString(bodySerializer, body).toRequestBody(JSON))
        return decode(response, perform(req))
    }

    private suspend fun sendFresh(method: String, url: HttpUrl, body: String?): Fetched.Fresh<Friendships> {
        // A null body sends no request body; the response ETag is kept so a later conditional
        // fetch can reuse it.
        val raw = perform(request(method, url, body?.toRequestBody(JSON)))
        return Fetched.Fresh(decode(Friendships.serializer(), raw), raw.etag)
    }

    /** Conditional GET: sends `If-None-Match` when [etag] is known; a 304 yields [Fetched.NotModified]. */
    private suspend fun <T> fetch(url: HttpUrl, etag: String?, response: KSerializer<T>): Fetched<T> {
        val builder = request("GET", url).newBuilder()
        if (etag != null) {
            builder.header("If-None-Match", etag)
        }
        val req = builder.build()
        val raw = execute(req)
        // The 304 check must precede check, which accepts only 200–299 and would otherwise throw
        // an ApiError for an unchanged resource.
        if (raw.status == 304) {
            return Fetched.NotModified
        }
        // The 401 hook runs before check throws, so the hook fires and the caller still receives
        // the ApiError.
        checkAuthorized(req, raw)
        check(raw)
        return Fetched.Fresh(decode(response, raw), raw.etag)
    }

    private suspend fun perform(req: Request): Raw {
        val raw = execute(req)
        checkAuthorized(req, raw)
        check(raw)
        return raw
    }

    private fun checkAuthorized(req: Request, raw: Raw) {
        if (raw.status == 401) {
            val token = this.token
            // Comparing the sent header with the current token drops stale 401s: a request sent
            // with "Bearer a" after the token became "b" triggers nothing.
            if (token != null && req.header("Authorization") == "Bearer $token") {
                onUnauthorized?.invoke(token)
            }
        }
    }

    private fun <T> decode(s: KSerializer<T>, raw: Raw): T {
        try {
            return mirageJson.decodeFromString(s, raw.body.decodeToString())
        } catch (e: SerializationException) {
            // Only the exception's class name and a sanitized path are reported, and the exception
            // is rethrown so the caller still fails.
            if (shouldReportApiError(raw.url)) {
                onApiError?.invoke("decode", e.javaClass.simpleName, sanitizeApiPath(raw.url))
            }
            throw e
        } catch (e: IllegalArgumentException) {
            if (shouldReportApiError(raw.url)) {
                onApiError?.invoke("decode", e.javaClass.simpleName, sanitizeApiPath(raw.url))
            }
            throw e
        }
    }

    /** Adapts OkHttp's async `enqueue` to `suspend`; cancelling the coroutine cancels the call. */
    private suspend fun execute(req: Request): Raw = suspendCancellableCoroutine { cont ->
        val call = http.newCall(req)
        // Cancelling the coroutine cancels the OkHttp call, which then reaches onFailure; resuming
        // an already-cancelled continuation is ignored.
        cont.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                cont.resumeWithException(e)
            }

            override fun onResponse(call: Call, response: Response) {
                val raw = try {
                    // use closes the response even when reading the body throws.
                    response.use {
                        // A response without a body becomes an empty byte array rather than null.
                        Raw(it.code, it.body?.bytes() ?: ByteArray(0), it.header("ETag"), req.url)
                    }
                } catch (e: IOException) {
                    cont.resumeWithException(e)
                    // Returning here keeps the continuation from being resumed a second time.
                    return
                }
                cont.resume(raw)
            }
        })
    }

    private fun check(raw: Raw) {
        // The range is 200 through 299; any other status, including 3xx, is an error here.
        if (raw.status in 200 until 300) return
        if (shouldReportApiError(raw.url)) {
            onApiError?.invoke("http", raw.status.toString(), sanitizeApiPath(raw.url))
        }
        val s = raw.body.decodeToString()
        // If the error body is not the expected JSON shape, the raw text becomes the message and
        // the code is null.
        val body = runCatching { mirageJson.decodeFromString(ApiErrorBody.serializer(), s) }.getOrNull()
        throw if (body != null) {
            ApiError(raw.status, body.error.code, body.error.message)
        } else {
            ApiError(raw.status, null, s)
        }
    }

    /** Failures on the telemetry-events and devices endpoints are not reported. */
    private fun shouldReportApiError(url: HttpUrl): Boolean {
        // Dropping empty segments lets "/v1/devices/" match like "/v1/devices"; matching is exact,
        // so "/v1/devices/abc" is still reported.
        val segments = url.pathSegments.filter { it.isNotEmpty() }
        if (segments == listOf("v1", "telemetry", "events")) {
            return false
        }
        return segments != listOf("v1", "devices")
    }

    // -- raw transport (with ETag) ---------

    private class Raw(val status: Int, val body: ByteArray, val etag: String?, val url: HttpUrl)

    class Builds(val status: Int, val body: String)

    @Serializable private data class CodeBody(val code: String)

    private companion object {
        /**
         * Media type attached to every JSON-encoded request body built in this class.
         */
        val JSON = "application/json".toMediaType()
        val JPEG = "image/jpeg".toMediaType()
    }
}
