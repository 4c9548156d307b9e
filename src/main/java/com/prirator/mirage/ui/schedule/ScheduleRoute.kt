package com.prirator.mirage.ui.schedule

import com.prirator.mirage.core.logic.ScheduleIndex
import com.prirator.mirage.core.model.FestivalSet
import java.net.URLDecoder
import java.net.URLEncoder
import kotlin.text.Charsets

/**
 * What a deep link points at. Encoded to and decoded from a plain string.
 */
sealed interface ScheduleRoute {
    /** A set viewer. */
    data class SetRoute(val setId: String) : ScheduleRoute

    /** An artist page, optionally with the [setId] of one of its sets. */
    data class ArtistRoute(val artistId: String, val setId: String? = null) : ScheduleRoute

    /** Open the global set search. Carries no payload. */
    data object Search : ScheduleRoute

    /**
     * A friend's shared day link.
     */
    data class SharedDayRoute(
        val dayId: String,
        val token: String,
        val url: String,
    ) : ScheduleRoute

    /** Wire string: "set:<setId>" | "artist:<artistId>[/<setId>]" |
     *  "search" | "shared_day:<encoded-day>/<encoded-token>/<url>". */
    fun encode(): String = when (this) {
        is SetRoute -> SET + setId
        is ArtistRoute -> ARTIST + artistId + if (setId != null) "/$setId" else ""
        Search -> SEARCH
        is SharedDayRoute -> {
            "$SHARED_DAY${URLEncoder.encode(dayId, Charsets.UTF_8)}/" +
                "${URLEncoder.encode(token, Charsets.UTF_8)}/$url"
        }
    }

    companion object {
        private const val SET = "set:"
        private const val ARTIST = "artist:"
        private const val SEARCH = "search"
        private const val SHARED_DAY = "shared_day:"

        /** The route that lands on [set]: an artist page when the set has exactly one
         *  distinct resolvable artist, else the set viewer. */
        fun forSet(set: FestivalSet, index: ScheduleIndex): ScheduleRoute {
            val artist = set.artistIds.distinct().singleOrNull()?.let { index.artistsById[it] }
            return if (artist != null) ArtistRoute(artist.id, set.id) else SetRoute(set.id)
        }

        /** Parses a string produced by [encode]; null when it isn't recognised. */
        fun decode(s: String): ScheduleRoute? = when {
            s.startsWith(SET) -> SetRoute(s.removePrefix(SET))
            s.startsWith(ARTIST) -> {
                val rest = s.removePrefix(ARTIST).split('/', limit = 2)
                ArtistRoute(rest[0], rest.getOrNull(1))
            }
            s == SEARCH -> Search
            s.startsWith(SHARED_DAY) -> {
                val parts = s.removePrefix(SHARED_DAY).split('/', limit = 3)
                if (parts.size == 3) {
                    SharedDayRoute(
                        dayId = URLDecoder.decode(parts[0], Charsets.UTF_8),
                        token = URLDecoder.decode(parts[1], Charsets.UTF_8),
                        url = parts[2],
                    )
                } else {
                    null
                }
            }
            else -> null
        }
    }
}
