/*
 * Declares private serializable payload types inside ApiClient: a name, lineup text with upload
 * IDs and a mode, and an optional start flag with session ID.
 */
package com.prirator.mirage.data

import com.prirator.mirage.core.model.LineupMode
import kotlinx.serialization.Serializable

class ApiClient {

    private companion object

    @Serializable
    private data class NameBody(val name: String)

    @Serializable
    private data class LineupParseBody(val text: String, val uploadIds: List<String>, val mode: LineupMode)

    /**
     * Both fields default to null, so either, both or neither may be given.
     */
    @Serializable
    private data class LookBody(val start: Boolean? = null, val sessionId: String? = null)
}
