/*
 * Holds the client's configuration and collaborators and declares its private wire types: a raw
 * response record and three serializable request bodies for a place query, a user reference and a
 * report.
 */
package com.prirator.mirage.data

import com.prirator.mirage.core.model.ReportKind
import com.prirator.mirage.core.model.ReportReason
import kotlinx.serialization.Serializable
import okhttp3.HttpUrl

/**
 * The bearer-auth HTTPS client for the Mirage API. Every request
 * carries `Authorization: Bearer <token>`; `invalid_token` (401) triggers one
 * token refresh and a retry.
 */
class ApiClient(
    private val api: HttpUrl,
    private val transport: HttpTransport,
    private val io: MirageIo,
    private val clock: MirageClock,
    private val showAdultDefault: Boolean,
    private val bans: BanStore,
    private val tokens: AuthTokenStore,
    /** Fires (at most once per registration error) when the server rejects our
     * device registration, having already cleared the stored token. */
    private val onAuthInvalid: (suspend () -> Unit)? = null,
) {
    /** A raw HTTP response: status code, body bytes, ETag (if any) and the URL it came from. */
    private class Raw(val status: Int, val body: ByteArray, val etag: String?, val url: HttpUrl)
    /**
     * kotlinx.serialization uses property names as field names, so renaming lat, lon or radiusM
     * changes the encoded body.
     */
    @Serializable private data class PlaceBody(val lat: Double, val lon: Double, val radiusM: Double)
    /**
     * Wraps one id so it encodes as an object with a userId field rather than a bare string.
     */
    @Serializable private data class UserBody(val userId: String)
    /**
     * Because note defaults to null, kotlinx.serialization omits it from output unless the format
     * enables encodeDefaults.
     */
    @Serializable private data class ReportBody(val kind: ReportKind, val id: String, val reason: ReportReason, val note: String? = null)
}
