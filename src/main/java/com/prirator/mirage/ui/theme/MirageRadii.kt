/*
 * Keeps the dp corner radii in one place so that rounded shapes on different screens match.
 */
package com.prirator.mirage.ui.theme

import androidx.compose.ui.unit.dp

/** Corner radii: cards 24, festival card 34, QR 32/20, rows 24/28, map legend 20. */
object MirageRadii {
  val card = 24.dp
  val festivalCard = 34.dp
  val friendRow = 28.dp
  val notHereRow = 24.dp
  val qrContainer = 32.dp
  val qrInner = 20.dp
  val mapLegend = 20.dp
}
