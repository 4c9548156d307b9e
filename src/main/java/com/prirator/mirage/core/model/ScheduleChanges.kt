/*
 * Serializable payload for one schedule revision: artists, sets and assets, plus lists of IDs for
 * deleted sets and artists.
 */
package com.prirator.mirage.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ScheduleChanges(
    val scheduleRev: Int,
    val minPackRev: Int,
    val artists: List<Artist>,
    val sets: List<FestivalSet>,
    val deletedSetIds: List<String>,
    val deletedArtistIds: List<String>,
    val assets: List<Asset>,
)
