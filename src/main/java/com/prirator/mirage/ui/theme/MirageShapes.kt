/*
 * Shapes built from MirageRadii for components that take a Shape.
 */
package com.prirator.mirage.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape

object MirageShape {
  val cardCorner = RoundedCornerShape(MirageRadii.card)
}

object MirageShapes {
  val chipShape = RoundedCornerShape(percent = 50)
}
