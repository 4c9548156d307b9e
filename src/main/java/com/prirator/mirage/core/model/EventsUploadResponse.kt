/*
 * Serializable result of an events upload: counts of stored, dropped and duplicate events, an
 * instant, and optional revisions and Looking.
 */
package com.prirator.mirage.core.model

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * The nullable fields default to null, so decoding succeeds when they are absent.
 */
@Serializable
public data class EventsUploadResponse(
    val stored: Int,
    val dropped: Int,
    val duplicate: Int,
    @Serializable(with = InstantSerializer::class) val now: Instant,
    val packRev: Int? = null,
    val scheduleRev: Int? = null,
    val looking: Looking? = null,
)
