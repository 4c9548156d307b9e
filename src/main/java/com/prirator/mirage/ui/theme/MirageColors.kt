/*
 * Holds the app's named colours and derives the text and button colours from them. It also turns
 * six-digit hex strings into opaque colours. MirageTheme maps these values onto Material colour
 * roles.
 */
package com.prirator.mirage.ui.theme

import androidx.compose.ui.graphics.Color

/** Brand colour tokens. */
object MirageColors {
  val violet = Color(0xFF2A1245)
  val plum = Color(0xFF5B2A6E)
  val burntOrange = Color(0xFFE8742A)
  val pink = Color(0xFFF6A6D6)
  val aqua = Color(0xFF7BE0D6)
  val pearl = Color(0xFFF4EDE4)
  val amber = Color(0xFFF5B841)

  val textPrimary = Color.White
  /** Text secondary: 76% pearl. */
  val textSecondary = pearl.copy(alpha = 0.76f)
  /** Text tertiary: 52% pearl, for footers. */
  val textTertiary = pearl.copy(alpha = 0.52f)

  /** Chip colours: raised plum behind unselected chips, an indigo tint and light ink when selected. */
  val bgRaised = plum.copy(alpha = 0.55f)
  val indigo = Color(0xFF5B4BD6)
  val ink = Color.White

  /** Button text is violet. */
  val primaryButtonText = violet

  /** Parses a "#RRGGBB" (or "RRGGBB") string into an opaque colour. */
  fun fromHex(hex: String): Color {
    val v = hex.trim().removePrefix("#")
    // The character check is needed because toLong alone would accept a leading sign, such as
    // "+12345". Wrong length or non-hex input throws IllegalArgumentException.
    require(v.length == 6 && v.all { it in '0'..'9' || it.lowercaseChar() in 'a'..'f' }) { "Colour must be #RRGGBB: \"$hex\"" }
    val n = v.toLong(16)
    // Each shift isolates one byte. For example, 0x1A2B3C gives red 0x1A, green 0x2B and blue
    // 0x3C, and alpha defaults to fully opaque.
    return Color((n shr 16 and 0xFF).toInt(), (n shr 8 and 0xFF).toInt(), (n and 0xFF).toInt())
  }

  // Used as the theme's error colour.
  val medical = Color(0xFFFF7B89)
}
