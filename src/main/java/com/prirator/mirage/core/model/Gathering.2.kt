/*
 * Decodes JSON through the shared mirageJson settings, yielding null on mismatch.
 */
package com.prirator.mirage.core.model

import com.prirator.mirage.core.mirageJson
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonObject

fun <T> decodeOrNull(
    serializer: KSerializer<T>,
    json: JsonObject
): T? = try {
    // Serialization errors extend IllegalArgumentException, so mismatches are caught below; other
    // exceptions propagate.
    mirageJson.decodeFromJsonElement(serializer, json)
} catch (_: IllegalArgumentException) {
    null // JSON doesn't match the serializer
}
