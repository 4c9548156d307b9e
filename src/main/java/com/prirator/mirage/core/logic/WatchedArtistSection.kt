package com.prirator.mirage.core.logic

import com.prirator.mirage.core.model.Artist

/** One artist group in the watched list's by-artist view. */
data class WatchedArtistSection(
    val artist: Artist,
    /** Total seconds of watching attributed to this artist. */
    val totalSeconds: Double,
    val sets: List<WatchedSetItem>,
    val matches: List<MatchedMedia>,
) {
    /** The artist's id. */
    val id: String get() = artist.id
}
