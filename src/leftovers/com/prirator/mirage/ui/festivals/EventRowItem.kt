/*
 * Renders one event row per index of a lazy list. It takes the summary at that index and passes
 * its gathering, on-grounds flag, shown flag and select callback to EventListRow.
 */
package com.prirator.mirage.ui.festivals

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.prirator.mirage.core.model.FestivalSummary
import com.prirator.mirage.core.model.Gathering
import java.time.Instant

/**
 * Holding insideGrounds as State rather than a plain Set defers the read to each row's
 * composition.
 */
internal class EventRowItem(
    private val items: List<FestivalSummary>,
    private val gatheringsById: Map<String, Gathering>,
    private val now: Instant?,
    private val shownId: String?,
    private val onSelect: (FestivalSummary) -> Unit,
    private val insideGrounds: State<Set<String>>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val summary = items[index]
        // Reading insideGrounds.value here makes the row recompose when the set changes. The
        // gathering is null when its id is missing from the map, and now must be non-null at this
        // point, because !! throws otherwise.
        EventListRow(
            summary = summary,
            gathering = gatheringsById[summary.id],
            onGrounds = summary.id in insideGrounds.value,
            now = now!!,
            shown = summary.id == shownId,
            onSelect = { onSelect(summary) },
        )
    }
}
