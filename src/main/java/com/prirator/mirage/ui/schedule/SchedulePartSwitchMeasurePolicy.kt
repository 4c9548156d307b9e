/*
 * Measures a row of options 4dp apart at fixed widths, sizing the row to those widths plus gaps
 * and centring each option vertically in the tallest one.
 */
package com.prirator.mirage.ui.schedule

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

// Lays the options out in equal-width columns when every option's natural label width fits
// its equal share of the available width; otherwise each option keeps its natural label width.
// Natural widths are probed via intrinsics so the comparison uses each option's text width,
// not its stretched width.
private class SchedulePartSwitchMeasurePolicy(private val available: Int) : MeasurePolicy {
  override fun MeasureScope.measure(
    measurables: List<Measurable>,
    constraints: Constraints,
  ): MeasureResult {
    val spacing = 4.dp.roundToPx()
    // With n options there are n - 1 gaps.
    val spacingTotal = spacing * (measurables.size - 1)
    val naturalWidths = measurables.map { it.maxIntrinsicWidth(constraints.maxHeight) }
    // For example, available 300 with 3 options and 8px of gaps gives (300 - 8) / 3 = 97, with the
    // remainder dropped.
    val equalWidth = (available - spacingTotal) / measurables.size
    // A single option wider than its share makes every option use its natural width, so the row
    // may exceed available.
    val widths =
      if (naturalWidths.all { it <= equalWidth }) List(measurables.size) { equalWidth }
      else naturalWidths
    val placeables =
      measurables.mapIndexed { index, measurable ->
        measurable.measure(Constraints.fixedWidth(widths[index]))
      }
    val height = placeables.maxOf { it.height }
    // In the equal case the width is 3 * 97 + 8 = 299, never more than available.
    return layout(widths.sum() + spacingTotal, height) {
      var x = 0
      for (placeable in placeables) {
        placeable.placeRelative(x, (height - placeable.height) / 2)
        x += placeable.width + spacing
      }
    }
  }
}
