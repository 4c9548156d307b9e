/*
 * Lays out two children in a column: the faces on top, then a 3 dp gap, then the age line, each
 * aligned within the wider of the two. Measure and the intrinsics all expect exactly two
 * measurables in that order.
 */
package com.prirator.mirage.ui.schedule

import androidx.compose.ui.Alignment
import androidx.compose.ui.layout.IntrinsicMeasurable
import androidx.compose.ui.layout.IntrinsicMeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Stacks the friend faces (first child) above the age line (second child), separated by a
 * small gap, each aligned with [horizontalAlignment] inside the shared width.
 */
internal class FriendFacesMeasurePolicy(
    private val horizontalAlignment: Alignment.Horizontal,
) : MeasurePolicy {
    private val gap = 3.dp
    private val ageMinFontSize = 11.sp

    override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
        // Min constraints are dropped so the faces keep their natural width and can be aligned
        // inside a wider layout.
        val faces = measurables[0].measure(constraints.copy(minWidth = 0, minHeight = 0))
        val ageMaxWidth = if (constraints.hasBoundedWidth) max(constraints.maxWidth, faces.width) else Int.MAX_VALUE
        // Only a max width is set, so the age line ignores the incoming min width and any height
        // bound, and is unlimited in width when the parent is.
        val age = measurables[1].measure(Constraints(maxWidth = ageMaxWidth))
        // Width follows the wider child and is raised to minWidth; for example, faces of 40 px, an
        // age line of 30 px and a minWidth of 50 give 50.
        val width = max(faces.width, age.width)
            .coerceIn(constraints.minWidth, max(constraints.minWidth, ageMaxWidth))
        // The age line starts below the faces plus the gap rounded to pixels, and the layout
        // height is this offset plus the age height.
        val ageY = faces.height + gap.roundToPx()
        return layout(width, age.height + ageY) {
            faces.placeRelative(horizontalAlignment.align(faces.width, width, layoutDirection), 0)
            age.placeRelative(
                horizontalAlignment.align(age.width, width, layoutDirection),
                faces.height + gap.roundToPx(),
            )
        }
    }

    // The age line contributes at most eight times its minimum font size to the minimum width.
    override fun IntrinsicMeasureScope.minIntrinsicWidth(
        measurables: List<IntrinsicMeasurable>,
        height: Int,
    ): Int = max(
        measurables[0].minIntrinsicWidth(height),
        min(measurables[1].maxIntrinsicWidth(height), (ageMinFontSize.toPx() * 8f).roundToInt()),
    )

    override fun IntrinsicMeasureScope.maxIntrinsicWidth(
        measurables: List<IntrinsicMeasurable>,
        height: Int,
    ): Int = max(measurables[0].maxIntrinsicWidth(height), measurables[1].maxIntrinsicWidth(height))

    /**
     * Intrinsic heights stack the same way measure does: faces, then gap, then age line.
     */
    override fun IntrinsicMeasureScope.minIntrinsicHeight(
        measurables: List<IntrinsicMeasurable>,
        width: Int,
    ): Int = measurables[0].minIntrinsicHeight(width) + gap.roundToPx() + measurables[1].minIntrinsicHeight(width)

    override fun IntrinsicMeasureScope.maxIntrinsicHeight(
        measurables: List<IntrinsicMeasurable>,
        width: Int,
    ): Int = measurables[0].maxIntrinsicHeight(width) + gap.roundToPx() + measurables[1].maxIntrinsicHeight(width)
}
