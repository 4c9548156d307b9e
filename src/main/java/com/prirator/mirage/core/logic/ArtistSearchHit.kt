package com.prirator.mirage.core.logic

import com.prirator.mirage.core.model.Artist
import com.prirator.mirage.core.model.FestivalSet

/**
 * An artist found in search: who they are, their next set if any,
 * and the day and stage of that set.
 */
data class ArtistSearchHit(
    val artist: Artist,
    val nextSet: FestivalSet?,
    val dayLabel: String?,
    val stageName: String?,
)
