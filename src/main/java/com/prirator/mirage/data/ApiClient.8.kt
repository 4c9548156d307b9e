/*
 * Holds the media types and private request-body shapes that the client serializes to JSON with
 * kotlinx.serialization.
 */
package com.prirator.mirage.data

import com.prirator.mirage.core.model.Level
import com.prirator.mirage.core.model.LevelSerializer
import com.prirator.mirage.core.model.LineupMode
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType

class ApiClient {
    private companion object {
        val JSON: MediaType = "application/json".toMediaType()
        val JPEG: MediaType = "image/jpeg".toMediaType()
    }

    // ----- request bodies serialized to JSON -----

    @Serializable
    private data class GoogleBody(
        val identityToken: String,
        val nonce: String,
        val name: String?,
    )

    /**
     * The level field is encoded through LevelSerializer, named on the property, rather than a
     * generated serializer.
     */
    @Serializable
    private data class LevelBody(@Serializable(with = LevelSerializer::class) val level: Level)

    /**
     * The lineup is an already-built JsonObject, so it is embedded as-is beside its mode.
     */
    @Serializable
    private data class LineupBody(val lineup: JsonObject, val mode: LineupMode)
}
