/*
 * Carries one query's matches to the caller: artists and sets arrive already ordered, while stages
 * keep source order with their rank attached. EMPTY is shared by every blank query.
 */
package com.prirator.mirage.core.logic

/**
 * Which entries a query matched. Artists and sets are sorted by rank; stages
 * keep their rank (0 prefix, 1 all tokens contained) alongside each entry.
 */
class SearchMatches(
    internal val artists: List<ScheduleSearchIndex.ArtistEntry>,
    internal val sets: List<ScheduleSearchIndex.SetEntry>,
    internal val stages: List<Pair<Int, ScheduleSearchIndex.StageEntry>>,
) {
    /**
     * True only when no artist, set or stage matched.
     */
    val isEmpty: Boolean get() = artists.isEmpty() && sets.isEmpty() && stages.isEmpty()
    companion object {
        val EMPTY = SearchMatches(emptyList(), emptyList(), emptyList())
    }
}
