/*
 * Cancels the wrapped OkHttp call on any completion, including a normal one with a null cause.
 */
package com.prirator.mirage.data

import okhttp3.Call

/** Cancel the backing OkHttp call when the coroutine scope dies. */
internal class CallCanceller(private val call: Call) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        call.cancel()
    }
}
