/*
 * Fixed colors for the permission band's background, its foreground text and its button labels.
 */
package com.prirator.mirage.ui.shell

import androidx.compose.ui.graphics.Color

object PermissionBandColors {
    val background = Color(0xFFFFC53D)
    val foreground = Color(0xFF1B0F33)
    val buttonText = Color.White
}
