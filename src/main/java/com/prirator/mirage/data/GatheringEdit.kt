/*
 * Builds a partial-update JSON body from a gathering edit, writing only the fields that were set.
 */
package com.prirator.mirage.data

import com.prirator.mirage.core.mirageJson
import com.prirator.mirage.core.model.AreaInput
import com.prirator.mirage.core.model.InstantSerializer
import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/** Organizer edits for a Gathering. [toJson] includes only the non-null fields. */
data class GatheringEdit(
    val name: String? = null,
    val description: String? = null,
    val area: AreaInput? = null,
    val times: Times? = null,
    val referenceUploadIds: List<String>? = null,
) {
    data class Times(val alwaysOn: Boolean, val startsAt: Instant?, val endsAt: Instant?)

    fun toJson(): JsonObject = buildJsonObject {
        /**
         * An empty string is still sent, since only null is skipped.
         */
        name?.let { put("name", JsonPrimitive(it)) }
        description?.let { put("description", JsonPrimitive(it)) }
        area?.let { put("area", mirageJson.encodeToJsonElement(AreaInput.serializer(), it)) }
        /**
         * Times are written as a group: setting them always writes always_on plus both timestamps,
         * with a null start or end sent as JSON null rather than left out.
         */
        times?.let {
            put("always_on", JsonPrimitive(it.alwaysOn))
            put("starts_at", it.startsAt?.let { i -> mirageJson.encodeToJsonElement(InstantSerializer, i) } ?: JsonNull)
            put("ends_at", it.endsAt?.let { i -> mirageJson.encodeToJsonElement(InstantSerializer, i) } ?: JsonNull)
        }
        /**
         * An empty list still produces an empty array, unlike a null list, which omits the key.
         */
        referenceUploadIds?.let { ids -> put("reference_upload_ids", JsonArray(ids.map { id -> JsonPrimitive(id) })) }
    }
}
