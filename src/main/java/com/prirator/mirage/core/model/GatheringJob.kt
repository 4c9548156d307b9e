/*
 * Models one gathering job whose result stays untyped JSON until a kind-specific accessor decodes
 * it; each accessor yields null when the result is missing, the job is another kind, or decoding
 * fails.
 */
package com.prirator.mirage.core.model

import java.time.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class GatheringJob(
    val id: String,
    @Serializable(with = JobKindSerializer::class) val kind: JobKind,
    @Serializable(with = JobStateSerializer::class) val state: JobState,
    @Serializable(with = InstantSerializer::class) val createdAt: Instant,
    @Serializable(with = InstantSerializer::class) val finishedAt: Instant? = null,
    val error: String? = null,
    /** The raw result JSON, untyped. Typed decoders below read `kind` to interpret it. */
    val result: JsonObject? = null
) {
    /**
     * Checking kind first means a map job's result is never decoded as a lineup, even if its
     * fields happened to fit.
     */
    fun lineupResult(): LineupResult? =
        result?.takeIf { kind == JobKind.lineup }?.let { decodeOrNull(LineupResult.serializer(), it) }

    fun cardResult(): FestivalCard? =
        result?.takeIf { kind == JobKind.card }?.let { decodeOrNull(FestivalCard.serializer(), it) }

    fun mapResult(): MapResult? =
        result?.takeIf { kind == JobKind.map }?.let { decodeOrNull(MapResult.serializer(), it) }
}
