/*
 * Positions exactly two children, label first and action second, in a row that fills the maximum
 * width; the row is as tall as the taller child, and both are centered vertically.
 */
package com.prirator.mirage.ui.components

import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.dp

/** Measures the trailing action, then the label in the space left of it, centering the label on the whole button. */
private val GlassButtonMeasurePolicy = MeasurePolicy { measurables, constraints ->
  val unbounded = constraints.copy(minWidth = 0, minHeight = 0)
  val action = measurables[1].measure(unbounded)
  val gap = 10.dp.roundToPx()
  val labelMax = (constraints.maxWidth - action.width - gap).coerceAtLeast(0)
  val label = measurables[0].measure(unbounded.copy(maxWidth = labelMax))
  val width = constraints.maxWidth
  val height = maxOf(label.height, action.height)
  val actionX = (width - action.width).coerceAtLeast(0)
  // Center the label on the full width, but clamp it so it stops a gap before the action.
  val targetX = (width - label.width) / 2
  // For example, with width 300px, action 40, gap 10 and label 240, the target of 30 exceeds the
  // limit of 10, so the label sits at 10.
  val labelX = targetX.coerceAtMost(actionX - gap - label.width).coerceAtLeast(0)
  layout(width, height) {
    label.placeRelative(labelX, (height - label.height) / 2)
    action.placeRelative(actionX, (height - action.height) / 2)
  }
}
