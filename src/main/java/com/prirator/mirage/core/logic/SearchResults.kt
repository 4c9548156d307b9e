/*
 * Holds three independent hit lists and counts as empty only when all three lists are empty.
 */
package com.prirator.mirage.core.logic

/**
 * The merged result set the Search tab renders. All three groups can be empty.
 */
data class SearchResults(
    val artists: List<ArtistSearchHit>,
    val sets: List<SetSearchHit>,
    val stages: List<StageSearchHit>,
) {
    val isEmpty: Boolean get() = artists.isEmpty() && sets.isEmpty() && stages.isEmpty()

    companion object {
        // Shared instance for a query that matched nothing.
        val EMPTY = SearchResults(emptyList(), emptyList(), emptyList())
    }
}
