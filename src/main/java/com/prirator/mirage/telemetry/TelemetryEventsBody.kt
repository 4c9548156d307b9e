package com.prirator.mirage.telemetry

import kotlinx.serialization.Serializable

/** A batch of events. */
@Serializable
data class TelemetryEventsBody(val events: List<TelemetryEvent>)
