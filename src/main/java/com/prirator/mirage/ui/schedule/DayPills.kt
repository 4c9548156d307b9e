/*
 * Shows a horizontally scrolling, glass-backed row of day pills, highlighting each pill whose id
 * equals the selected id. GlassDayPicker owns the scroll state and hands each entry to
 * DayPickerPill, which only reports taps upward. The caller holds the selection and must pass a
 * new selectedDayId back for the highlight to move.
 */
package com.prirator.mirage.ui.schedule

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.prirator.mirage.ui.glass.GlassStyle
import com.prirator.mirage.ui.glass.mirageGlass
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageType

@Composable
fun GlassDayPicker(
    days: List<DayPill>,
    selectedDayId: String,
    onSelectDay: (String) -> Unit,
) {
    val state = rememberLazyListState()

    // Bring the selected day into view when the row is first shown.
    LaunchedEffect(state) {
        // The effect is keyed only on the remembered state, so later changes to selectedDayId or
        // days never rescroll. An id missing from days gives -1, and no scroll happens.
        val index = days.indexOfFirst { it.id == selectedDayId }
        if (index >= 0) {
            state.scrollToItem(index)
        }
    }

    LazyRow(
        state = state,
        modifier = Modifier
            .fillMaxWidth()
            .mirageGlass(shape = CircleShape, style = GlassStyle.tabBar)
            .padding(5.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Keying items by id keeps each pill's identity when the list changes. LazyRow rejects
        // duplicate keys, so ids must be unique.
        items(items = days, key = { it.id }) { day ->
            DayPickerPill(
                day = day,
                selected = selectedDayId == day.id,
                onClick = { onSelectDay(day.id) },
            )
        }
    }
}

@Composable
fun DayPickerPill(
    day: DayPill,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // A minimum rather than a fixed height keeps a 46dp tap target while still letting the pill
    // grow.
    val base = modifier.defaultMinSize(minHeight = 46.dp)

    val styled = if (selected) {
        base.mirageGlass(shape = CircleShape, style = GlassStyle.primaryButton)
    } else {
        // Unselected pills get no glass, but clipping before clickable keeps the press ripple
        // inside the circle.
        base.clip(CircleShape)
    }

    Box(
        modifier = styled
            .clickable(role = Role.Tab, onClick = onClick)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = day.label,
            color = if (selected) MirageColors.primaryButtonText else MirageColors.textPrimary,
            style = if (selected) MirageType.bodySemibold else MirageType.bodyMedium,
            maxLines = 1,
            softWrap = false,
        )
    }
}

/** One day of a day picker: its id and the label on the pill. */
data class DayPill(val id: String, val label: String)
