/*
 * Builds the "now" part of the schedule tab's lazy list and the highlighted card for the user's
 * next saved set. nowPartLazyColumn adds items in a fixed order: the saved-set caption and card
 * when a set exists, then a stages caption with one row per stage. The empty state is added only
 * when neither is present. The card looks up its artist through the context index and pushes a
 * route for the set when tapped.
 */
package com.prirator.mirage.ui.schedule

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prirator.mirage.core.logic.NextSavedSet
import com.prirator.mirage.core.logic.ScheduleFormatters
import com.prirator.mirage.core.logic.StageNowNext
import com.prirator.mirage.ui.components.GlassCard
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageType
import java.util.Locale

// Items of the "now" list: the saved-set card, the stage rows, or the empty state.
private fun nowPartLazyColumn(
    set: NextSavedSet?,
    list: List<StageNowNext>,
    context: ScheduleContext,
    nearestFirst: Boolean,
    lazyColumn: LazyListScope,
) {
    // A null set skips both the caption and the card, so the stages section begins the list.
    if (set != null) {
        lazyColumn.item(
            key = "your_next_caption",
            contentType = null,
        ) {
            SectionCaption(
                label = "Your next",
                color = MirageColors.pink,
            )
        }
        lazyColumn.item(
            key = "your_next_card",
            contentType = null,
        ) {
            YourNextSetCard(set, context)
        }
    }
    if (!list.isEmpty()) {
        lazyColumn.item(
            key = "stages_caption",
            contentType = null,
        ) {
            // The 6 dp top gap applies only when the saved-set card sits above; otherwise this
            // caption is the first item and starts flush.
            SectionCaption(
                label = if (nearestFirst) "Stages, nearest first" else "Stages",
                color = MirageColors.textSecondary,
                topPadding = if (set != null) 6.dp else 0.dp,
            )
        }
        // Keys come from stage ids, so stage ids must be unique within the list, because Compose
        // rejects duplicate keys in a lazy list.
        lazyColumn.items(
            count = list.size,
            key = { index -> "now_" + list[index].stage.id },
            contentType = { null },
            itemContent = { index ->
                StageNowNextItem(list[index], context)
            },
        )
    } else {
        // A saved set with no stages does not count as empty, so the empty state appears only when
        // both are missing.
        if (set == null) {
            lazyColumn.item(
                key = "now_empty",
                contentType = null,
            ) {
                NowEmptyState()
            }
        }
    }
}

@Composable
private fun SectionCaption(
    label: String,
    color: Color,
    topPadding: Dp = 0.dp,
) {
    // Locale.ROOT keeps the upper-casing the same whatever the device language is, for example
    // avoiding the Turkish dotted capital I.
    val upper = label.uppercase(Locale.ROOT)
    val style = MirageType.detailMedium.copy(
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.9.sp,
    )
    Text(
        text = upper,
        color = color,
        style = style,
        modifier = Modifier.padding(top = topPadding),
    )
}

@Composable
private fun YourNextSetCard(next: NextSavedSet, context: ScheduleContext) {
    val set = next.set
    // The lookup is remembered until the set id or the index changes. Only the first artist is
    // used, and it is null when the set has none.
    val artist = remember(set.id, context.index) {
        context.index.artists(set).firstOrNull()
    }
    val cardShape = RoundedCornerShape(24.dp)
    val startLabel = ScheduleFormatters.compactStart(set, context.pack)
    // Null parts are dropped before joining, so a missing start label leaves just the stage name,
    // and both present give "stage · start".
    val meta = listOfNotNull(next.stageName, startLabel).joinToString(" \u00b7 ")

    // The border reuses the card's 24 dp shape so the outline follows its rounded corners.
    GlassCard(
        modifier = Modifier
            .fillMaxWidth()
            .border(
                width = 1.2.dp,
                color = MirageColors.pink.copy(alpha = 0.78f),
                shape = cardShape,
            )
            .clickable(
                role = Role.Button,
                onClick = {
                    context.push(ScheduleRoute.forSet(set, context.index))
                },
            ),
        cornerRadius = 24.dp,
        padding = 16.dp,
        testTag = "your_next_" + set.id,
    ) {
        YourNextSetCardContent(
            artist = artist,
            context = context,
            set = set,
            meta = meta,
            next = next,
        )
    }
}
