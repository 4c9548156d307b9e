/*
 * Holds the screen rects of the map overlays in Compose state and derives the open map area left
 * between them. Each overlay reports its rect through its update method and passes null when it
 * leaves. Both kinds of update rebuild the combined rect list. The band queries read the current
 * fields at call time. When they are read during composition, later changes to those fields cause
 * recomposition.
 */
package com.prirator.mirage.ui.map

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// On-screen rects of the map chrome overlays, each published by its overlay
// and cleared when that overlay leaves.
class MapChromeBounds {
    /**
     * The setters are private, so only the update methods change a rect, and each change also
     * rebuilds rects.
     */
    var statusBar by mutableStateOf<MapRect?>(null)
        private set
    var filterChips by mutableStateOf<MapRect?>(null)
        private set
    var endedBadge by mutableStateOf<MapRect?>(null)
        private set
    var legend by mutableStateOf<MapRect?>(null)
        private set
    var recenterButton by mutableStateOf<MapRect?>(null)
        private set
    var northIndicator by mutableStateOf<MapRect?>(null)
        private set
    var detailCard by mutableStateOf<MapRect?>(null)
        private set
    var tabBar by mutableStateOf<MapRect?>(null)
        private set
    var credit by mutableStateOf<MapRect?>(null)
        private set

    // All non-null overlay rects, refreshed whenever one of them changes.
    var rects: List<MapRect> by mutableStateOf(emptyList())
        private set

    // Each update publishes only when the rect actually changes.
    fun updateStatusBar(value: MapRect?) { if (statusBar != value) { statusBar = value; publish() } }
    fun updateFilterChips(value: MapRect?) { if (filterChips != value) { filterChips = value; publish() } }
    fun updateEndedBadge(value: MapRect?) { if (endedBadge != value) { endedBadge = value; publish() } }
    fun updateLegend(value: MapRect?) { if (legend != value) { legend = value; publish() } }
    fun updateRecenterButton(value: MapRect?) { if (recenterButton != value) { recenterButton = value; publish() } }
    fun updateNorthIndicator(value: MapRect?) { if (northIndicator != value) { northIndicator = value; publish() } }
    fun updateDetailCard(value: MapRect?) { if (detailCard != value) { detailCard = value; publish() } }
    fun updateTabBar(value: MapRect?) { if (tabBar != value) { tabBar = value; publish() } }
    fun updateCredit(value: MapRect?) { if (credit != value) { credit = value; publish() } }

    // The full-width band between the lowest top chrome (status bar, ended
    // badge, filter chips) and the highest bottom chrome (legend, recenter
    // button, credit, detail card, tab bar). Without chrome on a side, the
    // band reaches that viewport edge.
    fun freeBand(viewport: MapSize): MapRect {
        // The lowest edge of the top chrome; with none present the band starts at 0.
        val top = listOfNotNull(statusBar, endedBadge, filterChips).maxOfOrNull { it.maxY } ?: 0.0
        // Example: status bar maxY 40, legend minY 700 and a 400×800 viewport give MapRect(0, 40,
        // 400, 660).
        val bottom = listOfNotNull(legend, recenterButton, credit, detailCard, tabBar)
            .minOfOrNull { it.minY } ?: viewport.height
        // The fourth argument is bottom minus top; the north indicator never bounds either edge.
        return MapRect(0.0, top, viewport.width, bottom - top)
    }

    // Same as freeBand, but the detail card does not bound the bottom.
    fun lineBand(viewport: MapSize): MapRect {
        // Leaving out the detail card lets the band run under an open card, down to the next
        // bottom chrome.
        val top = listOfNotNull(statusBar, endedBadge, filterChips).maxOfOrNull { it.maxY } ?: 0.0
        val bottom =
            listOfNotNull(legend, recenterButton, credit, tabBar).minOfOrNull { it.minY }
                ?: viewport.height
        return MapRect(0.0, top, viewport.width, bottom - top)
    }

    private fun publish() {
        // The list keeps a fixed order: top chrome first, then the bottom chrome with the north
        // indicator among it.
        rects = listOfNotNull(
            statusBar, endedBadge, filterChips,
            legend, recenterButton, northIndicator, credit, detailCard, tabBar,
        )
    }
}
