/*
 * Builds parts of a festival card: a helper that turns an entry's companions into a people-sheet
 * request, a glass tile that shows a large number over a caption, and a canvas painting for the
 * dusk theme. The tile uses the shadowless nested button glass defined at the top. The artwork
 * parses the theme's hex colors once per value. It places every shape as a fraction of the canvas
 * size, so the drawing scales to whatever size the caller's modifier gives it.
 */
package com.prirator.mirage.ui.me

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prirator.mirage.core.model.PackTheme
import com.prirator.mirage.ui.components.PeopleRequest
import com.prirator.mirage.ui.components.SheetPerson
import com.prirator.mirage.ui.glass.GlassParameters
import com.prirator.mirage.ui.glass.GlassStyle
import com.prirator.mirage.ui.glass.mirageGlass
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageType

// Button glass for tiles that sit on top of another glass surface.
private val NestedButtonParameters = GlassParameters.of(GlassStyle.button).copy(shadow = false)

// Maps an entry's companions to sheet people and hands them on as a request.
private fun requestPeople(
    onRequest: (PeopleRequest) -> Unit,
    title: String,
    entry: FestivalCardEntry,
) {
    // Each companion's id, name and photo URL are copied in list order. An entry with no
    // companions still sends a request, with an empty list.
    val people = entry.companions.map { SheetPerson(id = it.id, name = it.name, photoUrl = it.photoUrl) }
    onRequest(PeopleRequest(title = title, people = people))
}

/**
 * Shows the value in a bold 26sp line above a caption in the secondary text color. The "tnum"
 * feature gives digits equal widths, so a changing number doesn't shift sideways. Long values are
 * cut with an ellipsis instead of wrapping.
 */
@Composable
private fun CardStatTile(
    value: String,
    label: String,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first, then the glass, then the padding. This order puts the
    // padding inside the glass shape, so the glass covers the text's margins too.
    Column(
        modifier =
            modifier
                .mirageGlass(RoundedCornerShape(18.dp), style = GlassStyle.button, parameters = NestedButtonParameters, false)
                .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            value,
            color = Color.White,
            style =
                TextStyle(
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.SansSerif,
                    fontFeatureSettings = "tnum",
                ),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
        Text(label, color = MirageColors.textSecondary, style = MirageType.detail)
    }
}

/**
 * Hero artwork for the dusk theme: a radial aurora glow (accent ->
 * accent2 -> glow), a luminous crescent-moon outline, and a violet
 * horizon hill, drawn with theme colors so swapped packs recolor it.
 * Sized to [modifier].
 */
@Composable
private fun ThemeDuskCardArtwork(
    theme: PackTheme,
    modifier: Modifier = Modifier,
) {
    // Keyed on the hex string, so the parse runs again only when that theme field changes.
    val accent = remember(theme.accent) { MirageColors.fromHex(theme.accent) }
    val accent2 = remember(theme.accent2) { MirageColors.fromHex(theme.accent2) }
    val glow = remember(theme.glow) { MirageColors.fromHex(theme.glow) }
    // Layers are painted in order and later ones cover earlier ones: sky, two glows, two rings,
    // then the hill. On a 300×200 canvas the moon is centred at (150, 80), with an outer radius of
    // 78 and an inner radius of 54.
    Canvas(modifier) {
        val w = size.width
        val h = size.height

        // Sky: vertical gradient from violet through the accent.
        drawRect(
            brush =
                Brush.verticalGradient(
                    colors =
                        listOf(
                            MirageColors.violet,
                            MirageColors.plum,
                            accent.copy(alpha = 0.92f),
                            MirageColors.violet.copy(alpha = 0.95f),
                        ),
                ),
        )

        // Radial aurora glow behind the moon.
        val moonCx = w * 0.50f
        // The glow is centred slightly above the moon's centre. The radius is kept at least one
        // pixel, so a zero-width canvas doesn't produce a zero-radius gradient.
        drawRect(
            brush =
                Brush.radialGradient(
                    colors =
                        listOf(
                            MirageColors.pearl.copy(alpha = 0.72f),
                            accent.copy(alpha = 0.62f),
                            glow.copy(alpha = 0.32f),
                            Color.Transparent,
                        ),
                    center = Offset(moonCx, h * 0.38f),
                    radius = (w * 0.62f).coerceAtLeast(1f),
                ),
        )
        // A second, fainter glow in accent2 sits toward the upper left and blends over the first.
        drawRect(
            brush =
                Brush.radialGradient(
                    colors =
                        listOf(
                            accent2.copy(alpha = 0.34f),
                            Color.Transparent,
                        ),
                    center = Offset(w * 0.22f, h * 0.20f),
                    radius = (w * 0.5f).coerceAtLeast(1f),
                ),
        )

        // Crescent moon: gradient ring outline.
        val moonCy = h * 0.40f
        // The radius follows the width only. On a wide, short canvas such as 400×100, r is 104
        // around y = 40, so the ring runs past the top and bottom edges.
        val moonR = w * 0.26f
        val moonCenter = Offset(moonCx, moonCy)
        // The gradient spans the ring's own height. The top arc is pale and the bottom fades out,
        // which makes a full circle read as a crescent.
        val ringBrush =
            Brush.verticalGradient(
                colors =
                    listOf(
                        MirageColors.pearl.copy(alpha = 0.78f),
                        glow.copy(alpha = 0.55f),
                        Color.Transparent,
                    ),
                startY = moonCy - moonR,
                endY = moonCy + moonR,
            )
        // The stroke width is set in dp and converted to pixels, so the line keeps the same
        // thickness at any canvas size.
        drawCircle(
            brush = ringBrush,
            radius = moonR,
            center = moonCenter,
            style = Stroke(width = 2.dp.toPx()),
        )
        // Inner echo ring for a softer crescent edge.
        val innerR = w * 0.18f
        drawCircle(
            brush =
                Brush.verticalGradient(
                    colors =
                        listOf(
                            accent2.copy(alpha = 0.55f),
                            MirageColors.pearl.copy(alpha = 0.30f),
                            Color.Transparent,
                        ),
                    startY = moonCy - innerR,
                    endY = moonCy + innerR,
                ),
            radius = innerR,
            center = moonCenter,
            style = Stroke(width = 1.2.dp.toPx()),
        )

        // Horizon: a violet hill curving up toward the moon.
        val hills =
            Path().apply {
                // The edges sit at 0.46h and 0.45h, with the control point at the moon's centre
                // (0.40h). A quadratic curve only reaches about halfway to its control point, so
                // the middle peaks near 0.4275h. At h = 200 that is y ≈ 85.5, which covers the
                // lower part of the rings.
                moveTo(0f, h * 0.46f)
                quadraticTo(moonCx, moonCy, w, h * 0.45f)
                // Dropping to the bottom corners and closing the path fills everything below the
                // curve.
                lineTo(w, h)
                lineTo(0f, h)
                close()
            }
        // The gradient starts at 0.40h, slightly above the hill's peak, so the visible top of the
        // hill is already partly blended toward the denser violet.
        drawPath(
            path = hills,
            brush =
                Brush.verticalGradient(
                    colors =
                        listOf(
                            MirageColors.violet.copy(alpha = 0.78f),
                            MirageColors.violet.copy(alpha = 0.94f),
                        ),
                    startY = h * 0.40f,
                    endY = h,
                ),
        )
    }
}
