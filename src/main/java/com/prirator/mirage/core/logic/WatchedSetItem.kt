package com.prirator.mirage.core.logic

import com.prirator.mirage.core.WatchedSet
import com.prirator.mirage.core.model.Artist
import com.prirator.mirage.core.model.FestivalDay
import com.prirator.mirage.core.model.Stage

/**
 * A resolved watch record: the raw [watched] row plus the festival
 * entities it resolves to (nullable when not resolved) and any media
 * matching it.
 */
data class WatchedSetItem(
    val watched: WatchedSet,
    val stage: Stage?,
    val day: FestivalDay?,
    /** The set's artists. */
    val artists: List<Artist>,
    val matches: List<MatchedMedia>,
) {
    /** The watched set's id. */
    val id: String get() = watched.set.id
}
