/*
 * Text styles shared across the screens. MirageTheme maps them onto Material typography roles;
 * screens read them directly and copy them where one size or weight differs.
 */
package com.prirator.mirage.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Type scale: wordmark 44, distance 64, title 28, heading 20, body 16, detail 13, caption 11. */
object MirageType {
  val wordmark = TextStyle(fontSize = 44.sp, lineHeight = 50.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
  /** Large numeric readout; tabular figures keep the width steady as the number changes. */
  val distance = TextStyle(fontSize = 64.sp, lineHeight = 68.sp, fontWeight = FontWeight.Bold, fontFeatureSettings = "tnum")
  val title = TextStyle(fontSize = 28.sp, lineHeight = 34.sp, fontWeight = FontWeight.Bold)
  val heading = TextStyle(fontSize = 20.sp, lineHeight = 26.sp, fontWeight = FontWeight.SemiBold)
  val body = TextStyle(fontSize = 16.sp, lineHeight = 22.sp, fontWeight = FontWeight.Normal)
  val bodyMedium = body.copy(fontWeight = FontWeight.Medium)
  val bodySemibold = body.copy(fontWeight = FontWeight.SemiBold)
  val detail = TextStyle(fontSize = 13.sp, lineHeight = 18.sp, fontWeight = FontWeight.Normal)
  val detailMedium = detail.copy(fontWeight = FontWeight.Medium)
  val pill = TextStyle(fontSize = 13.sp, lineHeight = 16.sp, fontWeight = FontWeight.SemiBold)
  val chip = TextStyle(fontSize = 13.sp, lineHeight = 16.sp, fontWeight = FontWeight.Medium)
  val caption = TextStyle(fontSize = 11.sp, lineHeight = 14.sp, fontWeight = FontWeight.Normal)
}
