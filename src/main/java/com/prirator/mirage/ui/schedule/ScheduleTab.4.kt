/*
 * Builds the schedule tab's header from the selected part plus optional festival, elsewhere, badge
 * and start-line data, which the caller passes in already resolved. Each optional row appears only
 * when its inputs are non-null. The only action handled here is search; all other taps go back
 * through the callbacks.
 */
package com.prirator.mirage.ui.schedule

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.prirator.mirage.core.model.FestivalSummary
import com.prirator.mirage.ui.glass.GlassStyle
import com.prirator.mirage.ui.glass.mirageGlass
import com.prirator.mirage.ui.shell.AtElsewhereBar
import com.prirator.mirage.ui.shell.EndedBadge
import com.prirator.mirage.ui.shell.FestivalTitleButton
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageType

// Header of the schedule tab: lays out the festival and elsewhere bars, the title row with
// the search button, and the optional badges.

@Composable
private fun ScheduleRootHeader(
    part: SchedulePart,
    badge: String?,
    startsLine: String?,
    onSearch: () -> Unit,
    festivalName: String,
    onOpenFestivals: (() -> Unit)?,
    atElsewhere: FestivalSummary?,
    onShowElsewhere: ((String) -> Unit)?,
) {
    // Because this `when` is used as an expression with no else branch, adding a new SchedulePart
    // value will not compile until it gets a title here.
    val title = when (part) {
        SchedulePart.Now -> "Now and next"
        SchedulePart.Lineup -> "Lineup"
        SchedulePart.MySets -> "My sets"
        SchedulePart.Friends -> "Friends"
    }

    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The festival row exists only when a festival-switch callback is given, and in that case
        // the badge sits beside the festival name rather than in the title row.
        if (onOpenFestivals != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // With fill = false, a long festival name can shrink to leave room for the badge,
                // but a short one does not stretch to fill the row.
                FestivalTitleButton(name = festivalName, onClick = onOpenFestivals, modifier = Modifier.weight(1f, fill = false))
                badge?.let { EndedBadge(text = it) }
            }
        }

        // Both values are required, because the bar's tap hands the elsewhere festival's id to
        // onShowElsewhere.
        if (atElsewhere != null && onShowElsewhere != null) {
            AtElsewhereBar(
                festivalName = atElsewhere.name,
                onShow = { onShowElsewhere(atElsewhere.id) },
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 gives the title all the width left over, which keeps the search button at
            // the row's end and cuts long titles off with an ellipsis.
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                style = MirageType.title,
                color = MirageColors.textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
            Box(
                modifier = Modifier.size(40.dp).mirageGlass(CircleShape, GlassStyle.button, testTag = "schedule_search_button").clickable(role = Role.Button) { onSearch() },
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Rounded.Search, contentDescription = "Search", tint = MirageColors.textPrimary, modifier = Modifier.size(20.dp))
            }
            if (badge != null && onOpenFestivals == null) EndedBadge(text = badge)
        }
        // The start line is optional and goes below the title in the secondary text colour.
        if (startsLine != null) {
            Text(text = startsLine, style = MirageType.body, color = MirageColors.textSecondary)
        }
    }

}
