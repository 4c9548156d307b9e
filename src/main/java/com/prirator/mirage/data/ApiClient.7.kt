/*
 * Holds what JSON HTTP calls need: a base URL, a token, an OkHttp client whose 120-second call
 * timeout caps the 30-second connect and 90-second read limits, and a Json codec that skips
 * unknown response fields. Nested serializable classes shape request bodies.
 */
package com.prirator.mirage.data

import com.prirator.mirage.core.model.TraceEvent
import java.util.concurrent.TimeUnit
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient

/**
 * HTTP client for the Mirage mobile API.
 */
class ApiClient(
    private val baseUrl: String,
    private val token: String,
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .callTimeout(120, TimeUnit.SECONDS)
        .build(),
    private val json: Json = Json { ignoreUnknownKeys = true },
) {
    @Serializable
    private data class CreateGroupBody(val name: String, val requestId: String)

    @Serializable
    private data class DeviceBody(val platform: String, val fcmToken: String, val schedulePushes: Boolean)

    // Compiles only because TraceEvent is itself serializable.
    @Serializable
    private data class GatheringEventsBody(val membershipId: String, val events: List<TraceEvent>)

    // Media types are parsed once here, not per request.
    private companion object {
        val JSON: MediaType = "application/json".toMediaType()
        val JPEG: MediaType = "image/jpeg".toMediaType()
    }
}
