/*
 * Picks a tint for a constellation index from a six-color palette that is rebuilt on every call.
 */
package com.prirator.mirage.ui.map

import androidx.compose.ui.graphics.Color
import com.prirator.mirage.core.model.PackTheme
import com.prirator.mirage.ui.theme.MirageColors

object ConstellationColors {
    /** Stable per-index tint cycling three fixed colors and the theme's accent, second accent and glow. */
    fun tint(index: Int, theme: PackTheme): Color {
        val palette = listOf(
            MirageColors.aqua,
            MirageColors.pink,
            MirageColors.burntOrange,
            MirageColors.fromHex(theme.accent),
            MirageColors.fromHex(theme.accent2),
            MirageColors.fromHex(theme.glow),
        )
        // floorMod keeps negative indices in range: index 7 and index -5 both pick palette[1], the
        // fixed pink.
        return palette[Math.floorMod(index, palette.size)]
    }
}
