/*
 * Bundles revision numbers with the schedule's artists, sets and assets.
 */
package com.prirator.mirage.core.model

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization needs Artist, FestivalSet and Asset to be serializable as well.
 */
@Serializable
data class Schedule(
    val scheduleRev: Int,
    val minPackRev: Int,
    val artists: List<Artist>,
    val sets: List<FestivalSet>,
    val assets: List<Asset>,
)
