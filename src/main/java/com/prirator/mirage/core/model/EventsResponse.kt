package com.prirator.mirage.core.model

import kotlinx.serialization.Serializable

/** Body: `{ "events": [...] }`. */
@Serializable
data class EventsResponse(
    val events: List<TraceEvent>,
)
