/*
 * Renders the pill at an index, selected when its id equals selectedStageId; clicks report that
 * id.
 */
package com.prirator.mirage.ui.schedule

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class StageRailItem(
    private val items: List<Pair<String, String>>,
    private val selectedStageId: String,
    private val onSelectStage: (String) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // Each pair is read as (id, label), so the first element must be the stage id.
        val (id, label) = items[i]
        StageRailPill(
            label = label,
            selected = selectedStageId == id,
            onClick = { onSelectStage(id) },
        )
    }
}
