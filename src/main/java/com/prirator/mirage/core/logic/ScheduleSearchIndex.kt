/*
 * Builds normalized search entries for artists, sets and stages once, when constructed from a
 * ScheduleIndex, then answers any number of queries against them. match normalizes the query,
 * splits it into tokens and gives each entry a rank, where lower is better. Artists are sorted by
 * rank and then by natural name order. Sets are sorted by rank, start time, title and id. Stage
 * entries come from the pack's stages when it has any, otherwise from the lineup's stages, and
 * setsAtStage makes the same choice. The artist-to-sets and stage-to-sets maps are built lazily on
 * first use.
 */
package com.prirator.mirage.core.logic

import com.prirator.mirage.core.model.Artist
import com.prirator.mirage.core.model.Coordinate
import com.prirator.mirage.core.model.FestivalSet

/**
 * Cached, query-independent index over a [ScheduleIndex]: names and
 * searchable fields are normalized once per schedule, and [match] ranks the
 * artists, sets and stages that a query hits as a [SearchMatches].
 */
class ScheduleSearchIndex(val index: ScheduleIndex) {
    /** One searchable artist with its pre-normalized name and genres. */
    class ArtistEntry(val artist: Artist, val name: String, val genres: List<String>)

    /**
     * One searchable set with its pre-normalized title, resolved artists and
     * their pre-normalized names/genres.
     */
    class SetEntry(
        val set: FestivalSet,
        val title: String,
        val artists: List<Artist>,
        val artistNames: List<String>,
        val artistGenres: List<String>,
    )

    /**
     * One searchable stage with its display name, pre-normalized name and
     * optional coordinate.
     */
    class StageEntry(
        val id: String,
        val displayName: String,
        val name: String,
        val coordinate: Coordinate?,
    )

    // Eager: every entry's search inputs, normalized exactly once
    private val artists: List<ArtistEntry> = index.schedule.artists
        .distinctBy { it.id }
        .map { artist ->
            ArtistEntry(artist, ScheduleSearch.normalize(artist.name), artist.genres.map { ScheduleSearch.normalize(it) })
        }
    /**
     * Sets are deduplicated by id. artistNames and artistGenres are flattened across all resolved
     * artists, so a genre hit does not record which artist carried it.
     */
    private val sets: List<SetEntry> = index.allSets
        .distinctBy { it.id }
        .map { set ->
            val resolved = index.artists(set)
            SetEntry(
                set,
                ScheduleSearch.normalize(set.title),
                resolved,
                resolved.map { ScheduleSearch.normalize(it.name) },
                resolved.flatMap { it.genres }.map { ScheduleSearch.normalize(it) },
            )
        }
    /**
     * Only pack stages carry a coordinate; stages taken from the lineup always get null.
     */
    private val stages: List<StageEntry> =
        if (index.pack.stages.isNotEmpty()) {
            index.pack.stages.distinctBy { it.id }.map { stage ->
                StageEntry(stage.id, stage.name, ScheduleSearch.normalize(stage.name), stage.coordinate)
            }
        } else {
            (index.pack.lineup?.stages ?: emptyList()).distinctBy { it.id }.map { stage ->
                StageEntry(stage.id, stage.name, ScheduleSearch.normalize(stage.name), null)
            }
        }

    // Lazy: artist id -> every set listing that artist
    private val actSetsByArtist: Map<String, List<FestivalSet>> by lazy {
        val map = HashMap<String, MutableList<FestivalSet>>()
        for (set in index.allSets) {
            // distinct keeps a set from being added twice to one artist's list when its artistIds
            // repeat an id.
            for (id in set.artistIds.distinct()) {
                map.getOrPut(id) { mutableListOf() }.add(set)
            }
        }
        map
    }

    // Sets that list [artistId], or none
    internal fun actSets(artistId: String): List<FestivalSet> = actSetsByArtist[artistId] ?: emptyList()

    // Lazy: the sets' raw stageId -> sets, for packs without stages
    private val setsByLineupStage: Map<String, List<FestivalSet>> by lazy {
        index.allSets.groupBy { it.stageId }
    }

    /**
     * Sets scheduled at [stageId]: grouped by the index when the pack defines
     * stages, otherwise by the sets' raw stageId.
     */
    internal fun setsAtStage(stageId: String): List<FestivalSet> =
        if (index.pack.stages.isNotEmpty()) index.setsByStageId[stageId] ?: emptyList()
        else setsByLineupStage[stageId] ?: emptyList()

    /**
     * Matches the normalized query against every common field: ranks are
     * 0 = prefix, 1 = all tokens in the name/title, 2 = all tokens in a
     * genre or artist name, or spread over name + genres.
     */
    fun match(query: String): SearchMatches {
        val needle = ScheduleSearch.normalize(query)
        // An empty needle would be a prefix of every name, so an empty result is returned instead
        // of matching everything.
        if (needle.isEmpty()) return SearchMatches.EMPTY
        val tokens = needle.split(WHITESPACE).filter { it.isNotEmpty() }
        // With no tokens, tokens.all would be true for every entry, so this case also returns no
        // matches.
        if (tokens.isEmpty()) return SearchMatches.EMPTY

        // Example: for the query "tech house", an artist named "techno" with genre "tech house"
        // fails the prefix check, lacks "house" in its name, then matches the genre and gets rank
        // 2.
        fun rank(name: String, genres: List<String>): Int? = when {
            name.startsWith(needle) -> 0
            tokens.all { name.contains(it) } -> 1
            genres.any { genre -> tokens.all { genre.contains(it) } } -> 2
            // multi-word query spanning name + genre ("skull fact")
            tokens.size > 1 && matchesCombined(tokens, name, genres) -> 2
            else -> null
        }

        // Ties within a rank are broken by naturalCompare on the raw, unnormalized artist name.
        val matchedArtists = artists
            .mapNotNull { rank(it.name, it.genres)?.let { r -> r to it } }
            .sortedWith { (rankA, a), (rankB, b) ->
                if (rankA != rankB) rankA.compareTo(rankB)
                else naturalCompare(a.artist.name, b.artist.name)
            }

        val matchedSets = sets
            .mapNotNull {
                val r = when {
                    it.title.startsWith(needle) -> 0
                    tokens.all { token -> it.title.contains(token) } -> 1
                    // Unlike artists, sets have no combined name-plus-genre fallback, and
                    // artist-name and genre hits share rank 2.
                    it.artistNames.any { name -> tokens.all(name::contains) } -> 2
                    it.artistGenres.any { genre -> tokens.all(genre::contains) } -> 2
                    else -> null
                }
                r?.let { rank -> rank to it }
            }
            .sortedWith { (rankA, a), (rankB, b) ->
                when {
                    rankA != rankB -> rankA.compareTo(rankB)
                    else -> {
                        val ai = a.set.startsAt
                        val bi = b.set.startsAt
                        // Within a rank, sets with a start time come before sets without one. Two
                        // untimed sets compare as equal here and fall through to title.
                        val byTime = when {
                            ai != null && bi != null -> ai.compareTo(bi)
                            ai != null -> -1
                            bi != null -> 1
                            else -> 0
                        }
                        if (byTime != 0) byTime
                        else {
                            val byTitle = naturalCompare(a.set.title, b.set.title)
                            // Comparing ids as a last step gives a full order when start times and
                            // titles tie.
                            if (byTitle != 0) byTitle else a.set.id.compareTo(b.set.id)
                        }
                    }
                }
            }

        // Stages are not sorted; they keep source order with their rank attached for the caller.
        val matchedStages = stages
            .mapNotNull {
                val r = when {
                    it.name.startsWith(needle) -> 0
                    tokens.all { token -> it.name.contains(token) } -> 1
                    else -> null
                }
                r?.let { rank -> rank to it }
            }

        return SearchMatches(
            artists = matchedArtists.map { it.second },
            sets = matchedSets.map { it.second },
            stages = matchedStages,
        )
    }

    /**
     * Joining name and genres with spaces lets each token hit a different field; tokens contain no
     * whitespace, so none can match across the join. Without genres the haystack would be only the
     * name, which the rank-1 check already covered, so it returns false.
     */
    private fun matchesCombined(tokens: List<String>, name: String, genres: List<String>): Boolean {
        if (genres.isEmpty()) return false
        val haystack = buildString {
            append(name)
            genres.forEach { append(' '); append(it) }
        }
        return tokens.all { haystack.contains(it) }
    }

    private companion object {
        val WHITESPACE = Regex("\\s+")
    }

}
