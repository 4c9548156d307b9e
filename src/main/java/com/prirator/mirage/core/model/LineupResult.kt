package com.prirator.mirage.core.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** A lineup kept as an opaque JSON object, together with its [LineupMode]. */
@Serializable
data class LineupResult(val lineup: JsonObject, val mode: LineupMode)
