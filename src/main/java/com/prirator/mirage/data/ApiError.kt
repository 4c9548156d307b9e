package com.prirator.mirage.data

/**
 * Error reported by the API, carrying the HTTP [status], an optional error [code] and the server's
 * message.
 */
class ApiError(
    val status: Int,
    val code: String?,
    val serverMessage: String,
) : Exception("Mirage couldn't do that (error $status).")
