/*
 * Normalizes search text and turns matches from a ScheduleSearchIndex into artist, set and stage
 * hits. search builds a fresh index for each call, while results takes an index and matches the
 * caller already holds. results first picks a set for each artist hit and records the (set id,
 * name) pairs it shows, then drops set matches that repeat them, then ranks stage hits using match
 * order, an optional distance and the set playing now. Live behaviour needs both the isLive flag
 * and a time before the pack's end, when the pack has one.
 */
package com.prirator.mirage.core.logic

import com.prirator.mirage.core.Geometry
import com.prirator.mirage.core.model.Coordinate
import com.prirator.mirage.core.model.FestivalSet
import java.text.Normalizer
import java.time.Instant

object ScheduleSearch {
    /** Lowercased and trimmed, with nonspacing marks stripped after NFD
     * ("Sigur Rós" → "sigur ros"), plus plain spellings for letters NFD
     * does not decompose ("ø" → "o"). */
    fun normalize(text: String): String {
        // Decompose, then drop characters of general category Mn (nonspacing marks).
        val decomposed = Normalizer.normalize(text, Normalizer.Form.NFD)
        val sb = StringBuilder(decomposed.length)
        for (ch in decomposed) {
            // After NFD an accented letter is a base letter plus marks, so dropping the marks
            // turns "ó" into "o".
            if (Character.getType(ch) == Character.NON_SPACING_MARK.toInt()) continue
            val lower = ch.lowercaseChar()
            // Lowercasing comes before the lookup because the map keys are lowercase, so 'Ø'
            // becomes 'ø' and then "o".
            sb.append(plainSpellings[lower] ?: lower)
        }
        // Trimming happens last, so whitespace at either end never reaches matching.
        return sb.toString().trim()
    }

    /** Builds a [ScheduleSearchIndex] for this call, then matches [query]
     * and shapes the results. */
    fun search(
        index: ScheduleIndex, query: String, now: Instant, userCoordinate: Coordinate?,
        isOnGrounds: Boolean, isLive: Boolean,
    ): SearchResults {
        val searchIndex = ScheduleSearchIndex(index)
        return results(
            searchIndex, searchIndex.match(query), now, userCoordinate, isOnGrounds, isLive,
        )
    }

    /** Result shaping over a precomputed [SearchMatches]: maps matched
     * artists, sets and stages through ScheduleIndex into hits. */
    fun results(
        searchIndex: ScheduleSearchIndex, matches: SearchMatches, now: Instant,
        userCoordinate: Coordinate?, isOnGrounds: Boolean, isLive: Boolean,
    ): SearchResults {
        // Empty matches return without touching the schedule index.
        if (matches.isEmpty) return SearchResults.EMPTY
        val index = searchIndex.index

        // At exactly endsAt, isBefore is false, so live handling ends even if isLive is still set;
        // a pack without an end time never ends.
        val liveNow = isLive && index.pack.endsAt?.let { now.isBefore(it) } != false
        val shownArtists = mutableSetOf<Pair<String, String>>() // (setId, name)
        val artistHits = matches.artists.map { match ->
            val sets = index.sets(match.artist.id).ifEmpty { searchIndex.actSets(match.artist.id) }
            val set = pickNextSet(sets, index, now, liveNow)
            // Only artists with a picked set can suppress a set hit.
            if (set != null) shownArtists.add(set.id to match.name)
            ArtistSearchHit(
                match.artist, set, set?.let { index.dayLabel(it) }, set?.let { index.stageName(it) },
            )
        }
        // Skip set matches already shown as an artist hit's set under the same name.
        val setHits = matches.sets
            .filter { entry -> !shownArtists.contains(entry.set.id to entry.title) }
            .map { entry ->
                SetSearchHit(
                    entry.set, index.dayLabel(entry.set), index.stageName(entry.set),
                    entry.artists.map { it.name },
                )
            }
        val stageHits = matches.stages
            .map { (order, stage) ->
                val coordinate = stage.coordinate
                // A distance needs a live festival, a user on the grounds and both coordinates.
                val distance = if (coordinate != null && liveNow && isOnGrounds && userCoordinate != null) {
                    Geometry.distance(userCoordinate, coordinate)
                } else null
                val playing = if (liveNow) playingSetAtStage(searchIndex.setsAtStage(stage.id), index, now) else null
                order to StageSearchHit(stage.id, stage.displayName, coordinate != null, distance, playing)
            }
            // Match order first, then distance when both are known, then name.
            .sortedWith { (ap, a), (bp, b) ->
                val da = a.distanceM
                val db = b.distanceM
                when {
                    // Match order always dominates, and distance only breaks ties where both hits
                    // have one.
                    ap != bp -> ap.compareTo(bp)
                    da != null && db != null && da != db -> da.compareTo(db)
                    else -> naturalCompare(a.name, b.name)
                }
            }
            .map { (_, hit) -> hit }
        return SearchResults(artistHits, setHits, stageHits)
    }

    /**
     * Preference order is the set playing now while live, then the earliest upcoming set, then the
     * first set without a start, then the first set in the list.
     */
    private fun pickNextSet(
        sets: List<FestivalSet>, index: ScheduleIndex, now: Instant, festivalLiveNow: Boolean,
    ): FestivalSet? {
        if (sets.isEmpty()) return null
        if (festivalLiveNow) {
            // While live, the first set playing now wins.
            sets.firstOrNull { index.span(it.id)?.contains(now) == true }?.let { return it }
        }
        sets.filter { it.startsAt?.isAfter(now) == true }
            .minByOrNull { it.startsAt!! }?.let { return it }
        sets.firstOrNull { it.startsAt == null }?.let { return it }
        // Reached when every set has already started and none is chosen as playing, for example
        // after the festival ends.
        return sets.first()
    }

    /**
     * When several sets span now, the earliest start wins, and sets without a start rank last
     * through Instant.MAX.
     */
    private fun playingSetAtStage(
        sets: List<FestivalSet>, index: ScheduleIndex, now: Instant,
    ): FestivalSet? = sets.filter { index.span(it.id)?.contains(now) == true }
        .minByOrNull { it.startsAt ?: Instant.MAX }

    /** Plain spellings for letters that NFD does not decompose. */
    private val plainSpellings: Map<Char, String> = mapOf(
        'ø' to "o", 'æ' to "ae", 'œ' to "oe", 'ß' to "ss",
        'ł' to "l", 'đ' to "d", 'ð' to "d", 'þ' to "th", 'ı' to "i",
    )
}
