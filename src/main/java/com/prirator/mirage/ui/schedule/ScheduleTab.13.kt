/*
 * Composables for a schedule screen: a three-slot row layout, a horizontal strip of filter chips
 * for set kinds, and a lazy-list helper that adds an optional text line. The row layout measures
 * its slots in a set order: tail first, then friends, then title. Each later slot gets only the
 * width the earlier ones leave. The chip strip holds no selection state. It reads the selected
 * kind from its caller and reports each tap back through a callback. The list helper adds its item
 * only when it is given a line.
 */
package com.prirator.mirage.ui.schedule

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.prirator.mirage.core.model.SetKind
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageShapes
import com.prirator.mirage.ui.theme.MirageType

/**
 * Lays out `title  friends  tail` in one row. The tail is measured at its natural size and pinned to the end.
 * Friends get at least their min intrinsic width (capped at half the free space), and whatever the title does not
 * need at its max intrinsic width; the title then fills the exact remaining width. All children are vertically
 * centered. The tail sits [tailGap] after friends, or [gap] after the title when there are no friends.
 */
@Composable
fun TitleBesideFriends(
    gap: Dp,
    tailGap: Dp,
    title: @Composable () -> Unit,
    friends: @Composable () -> Unit,
    tail: @Composable () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on both gaps, so the measure policy is rebuilt only when a spacing changes and is
    // reused across other recompositions.
    val policy = remember(gap, tailGap) {
        object : MultiContentMeasurePolicy {
            override fun MeasureScope.measure(
                measurables: List<List<Measurable>>,
                constraints: Constraints,
            ): MeasureResult {
                // Each inner list belongs to one content lambda, in the order passed to Layout:
                // title, friends, tail.
                val (titleList, friendsList, tailList) = measurables
                val maxW = constraints.maxWidth

                // Unbounded constraints give the tail its natural width, so the tail is never
                // squeezed. Title and friends absorb any shortage.
                val tailPlaceable = tailList.firstOrNull()?.measure(Constraints())

                val friendsMeasurable = friendsList.firstOrNull()
                val dynamicSpacing = if (friendsMeasurable != null) tailGap else gap
                // Example: maxW 400, tail 40 wide, tailGap 8 gives avail 352. With no tail, avail
                // is the full maxW.
                var avail = maxW - (tailPlaceable?.let { it.width + roundToPx(dynamicSpacing) } ?: 0)

                val rightPlaceable: Placeable? = friendsMeasurable?.let { friends ->
                    val colTotal = (avail - roundToPx(gap)).coerceAtLeast(0)
                    // Friends may claim up to half of colTotal. A min intrinsic of 100 against a
                    // cap of 172 keeps 100.
                    val friendsMin = minOf(friends.minIntrinsicWidth(Constraints.Infinity), colTotal / 2)
                    // The title asks for its full single-line width but gets no more than friends
                    // leave. With a max intrinsic of 300, titleShare is min(300, 244) = 244, and
                    // friends are measured with a max of 100.
                    val titleShare =
                        minOf(titleList.first().maxIntrinsicWidth(Constraints.Infinity), colTotal - friendsMin)
                            .coerceAtLeast(0)
                    friends.measure(
                        Constraints(maxWidth = (colTotal - titleShare).coerceAtLeast(0)),
                    )
                }
                if (rightPlaceable != null) {
                    // The title gets what remains after friends and their gap: 352 - 100 - 8 =
                    // 244.
                    avail -= rightPlaceable.width + roundToPx(gap)
                }

                // A fixed width makes the title fill its slot exactly, even when its content is
                // narrower. The width is clamped at 0 when friends and tail use up the row.
                val titlePlaceable =
                    titleList.first().measure(Constraints.fixedWidth(avail.coerceAtLeast(0)))

                val assembledH =
                    maxOf(
                        titlePlaceable.height,
                        maxOf(
                            rightPlaceable?.height ?: 0,
                            tailPlaceable?.height ?: 0,
                        ),
                    ).coerceAtLeast(constraints.minHeight)

                // The row always takes the full max width, and its height is the tallest child.
                return layout(maxW, assembledH) {
                    titlePlaceable.placeRelative(0, (assembledH - (titlePlaceable.height)) / 2)
                    // Once the title is subtracted, avail equals the title's width, so friends
                    // start one gap after the title: 8 + 244 = 252.
                    rightPlaceable?.placeRelative(roundToPx(gap) + avail, (assembledH - (rightPlaceable.height)) / 2)
                    tailPlaceable?.placeRelative(maxW - tailPlaceable.width, (assembledH - tailPlaceable.height) / 2)
                }
            }
        }
    }

    Layout(
        contents = listOf(title, friends, tail),
        modifier = modifier,
        measurePolicy = policy,
    )
}

/**
 * Renders one chip per filter option and reports taps through onSelectKind. Tapping the selected
 * chip clears the filter to null.
 */
@Composable
private fun KindFilterStrip(
    selectedKind: SetKind?,
    onSelectKind: (SetKind?) -> Unit,
) {
    // "All" (null) first, then every kind except `other`.
    val options: List<SetKind?> =
        remember {
            // Kinds appear in SetKind declaration order.
            listOf(null) + SetKind.entries.filter { it != SetKind.other }
        }
    LazyRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        contentPadding = PaddingValues(vertical = 2.dp),
    ) {
        // Null maps to the "all" key, so each chip keeps a stable key when the list updates.
        items(
            options,
            key = { it?.name ?: "all" },
        ) { kind ->
            val isOn = selectedKind == kind
            FilterChip(
                selected = isOn,
                onClick = { onSelectKind(if (isOn) null else kind) },
                label = {
                    Text(
                        text = kind?.label ?: "All",
                        style = MirageType.chip,
                        color = if (isOn) MirageColors.ink else MirageColors.textSecondary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                },
                border = null,
                colors = FilterChipDefaults.filterChipColors(
                    containerColor = MirageColors.bgRaised,
                    selectedContainerColor = MirageColors.indigo.copy(alpha = 0.28f),
                ),
                shape = MirageShapes.chipShape,
            )
        }
    }
}

/**
 * Adds no item when line is null. The fixed key allows only one call per list, since lazy lists
 * reject duplicate keys.
 */
private fun LazyListScope.startsLineItem(line: String?) {
    if (line == null) return
    item(key = "starts_line") {
        Text(
            text = line,
            style = MirageType.body,
            color = MirageColors.textSecondary,
        )
    }
}
