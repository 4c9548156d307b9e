package com.prirator.mirage.telemetry

import com.prirator.mirage.core.model.InstantSerializer
import java.time.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive

/** One event inside a [TelemetryEventsBody] batch. */
@Serializable
data class TelemetryEvent(
    val id: String,
    val name: String,
    @Serializable(InstantSerializer::class) val at: Instant,
    val props: Map<String, JsonPrimitive>,
)
