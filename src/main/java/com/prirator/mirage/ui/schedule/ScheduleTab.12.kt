/*
 * Renders the selectable pills for a schedule screen: a mode pill, and a horizontally scrolling
 * rail that picks either all stages or one stage. Both pill kinds share one glass look, switching
 * to the primary-button style and text colour when selected. The caller owns all selection state,
 * and pills only report clicks through their callbacks. The rail treats a null selected stage id
 * as "All stages".
 */
package com.prirator.mirage.ui.schedule

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.prirator.mirage.ui.glass.GlassStyle
import com.prirator.mirage.ui.glass.mirageGlass
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageType

/**
 * Single mode pill exposed to accessibility as a tab. Its glass tag comes from the label, so "Day"
 * gives "mode_Day".
 */
@Composable
private fun ModePill(label: String, selected: Boolean, onClick: () -> Unit) {
    // Glass is applied before clickable and padding, so both the glass shape and the touch area
    // include the 14dp horizontal padding.
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .defaultMinSize(minHeight = 36.dp)
            .mirageGlass(
                shape = CircleShape,
                style = if (selected) GlassStyle.primaryButton else GlassStyle.button,
                tag = "mode_$label",
            )
            .clickable(role = Role.Tab, onClick = onClick)
            .padding(horizontal = 14.dp),
    ) {
        // With wrapping off and one line, a long label widens the pill instead of making it
        // taller.
        Text(
            label,
            color = if (selected) MirageColors.primaryButtonText else MirageColors.textPrimary,
            softWrap = false,
            maxLines = 1,
            style = MirageType.detailMedium,
        )
    }
}

/**
 * Horizontally-scrolling stage rail: an "All stages" pill followed by one pill
 * per stage.
 */
@Composable
private fun StageRail(
    stages: List<Pair<String, String>>,
    selectedStageId: String?,
    onSelectAll: () -> Unit,
    onSelectStage: (String) -> Unit,
) {
    LazyRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        contentPadding = PaddingValues(vertical = 2.dp),
    ) {
        // "All stages" is selected exactly when selectedStageId is null, and its fixed key keeps
        // it first in the row.
        item(key = "rail_all") {
            StageRailPill("All stages", selectedStageId == null, onSelectAll)
        }
        // Each stage is an (id, name) pair; the id keys the item.
        items(stages, key = { "rail_${it.first}" }) { stage ->
            StageRailPill(stage.second, stage.first == selectedStageId) { onSelectStage(stage.first) }
        }
    }
}

/**
 * Same look as ModePill, but exposed as a button and tagged by stage name, e.g. "stage_rail_Main".
 */
@Composable
private fun StageRailPill(label: String, selected: Boolean, onClick: () -> Unit) {
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .defaultMinSize(minHeight = 36.dp)
            .mirageGlass(
                shape = CircleShape,
                style = if (selected) GlassStyle.primaryButton else GlassStyle.button,
                tag = "stage_rail_$label",
            )
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp),
    ) {
        // Stage names stay on one line, so the rail scrolls instead of wrapping.
        Text(
            label,
            color = if (selected) MirageColors.primaryButtonText else MirageColors.textPrimary,
            softWrap = false,
            maxLines = 1,
            style = MirageType.detailMedium,
        )
    }
}
