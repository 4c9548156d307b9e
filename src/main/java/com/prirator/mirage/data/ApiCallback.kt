/*
 * Bridges an OkHttp callback into a suspended coroutine: transport failures resume it with the
 * exception, and each response is read in full into an ApiClient.Raw before resuming.
 */
package com.prirator.mirage.data

import java.io.IOException

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

/** Maps OkHttp's async completion onto a coroutine [CancellableContinuation]. */
internal class ApiCallback(
    private val cont: CancellableContinuation<ApiClient.Raw>,
    private val request: Request,
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        cont.resumeWithException(e)
    }

    override fun onResponse(call: Call, response: Response) {
        val raw = try {
            // use closes the response even if reading the body throws, so the body must be read
            // inside this block.
            response.use {
                ApiClient.Raw(it.code, it.body?.bytes() ?: ByteArray(0), it.header("ETag"), request.url)
            }
        } catch (e: IOException) {
            cont.resumeWithException(e)
            return
        }
        cont.resume(raw)
    }
}
