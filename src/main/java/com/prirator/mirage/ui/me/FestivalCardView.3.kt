/*
 * Draws the back face of a festival card in Compose as a glass-styled box that stacks a gradient
 * tinted with the festival's colours, a foil sheen and a padded column of content.
 * FestivalCardBack reads the entry's pack theme, flags and companions, plus the stats object. It
 * passes all number and text formatting to MeLogic and ApproximateWords. CardStatTile draws each
 * stat, and HolographicFoilSheen paints the overlay. The file-level shape and glass parameter
 * values are shared by the card and the controls nested on it. Only isVisible controls
 * interaction: it decides whether the companions row can be tapped to send a PeopleRequest through
 * the composition-local showPeople callback.
 */
package com.prirator.mirage.ui.me

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prirator.mirage.core.FestivalStats
import com.prirator.mirage.core.logic.ApproximateWords
import com.prirator.mirage.core.logic.MeLogic
import com.prirator.mirage.ui.components.Avatar
import com.prirator.mirage.ui.components.PeopleRequest
import com.prirator.mirage.ui.components.localShowPeople
import com.prirator.mirage.ui.glass.GlassParameters
import com.prirator.mirage.ui.glass.GlassStyle
import com.prirator.mirage.ui.glass.mirageGlass
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageRadii
import com.prirator.mirage.ui.theme.MirageType

/**
 * Outline handed to mirageGlass for the back face; the gradient and sheen layers inside rely on
 * the glass modifier for the card's rounded edge.
 */
private val CardShape = RoundedCornerShape(MirageRadii.festivalCard)

// Glass tuning for the card's back face.
private val BackGlassParameters = GlassParameters(20f, 0.055f, 1.18f, 0.16f, 1.08f, 1.18f, 0.3f, false, false)

// Button glass for controls nested on the card.
private val NestedButtonParameters = GlassParameters.of(GlassStyle.button).copy(interactive = false)

// --- Card back ---------------------------------------

@Composable
private fun FestivalCardBack(
    entry: FestivalCardEntry,
    stats: FestivalStats,
    titleText: String,
    subtitleText: String?,
    isVisible: Boolean,
    modifier: Modifier = Modifier,
) {
    // Keyed on the hex string, so the colour is parsed again only when the theme's accent text
    // changes, not on every recomposition.
    val accent = remember(entry.pack.theme.accent) { MirageColors.fromHex(entry.pack.theme.accent) }

    // Box children stack in declaration order: the gradient is at the bottom, the sheen above it
    // and the content column on top. Moving the column earlier would let the opaque gradient cover
    // it. The identity string includes entry.id, so two different entries never produce the same
    // identity.
    Box(
        modifier.mirageGlass(
            CardShape,
            GlassStyle.card,
            BackGlassParameters,
            identity = "festival-card-back-${entry.id}",
        ),
        contentAlignment = Alignment.TopStart,
    ) {
        // Festival-colored gradient.
        Box(
            Modifier.fillMaxSize().background(
                Brush.linearGradient(
                    colors = listOf(
                        MirageColors.violet.copy(alpha = 0.96f),
                        MirageColors.plum.copy(alpha = 0.84f),
                        accent.copy(alpha = 0.32f),
                        MirageColors.violet.copy(alpha = 0.96f),
                    ),
                    start = Offset(0f, 0f),
                    end = Offset(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY),
                )
            )
        )
        // The amount 0.20 scales every alpha in the sheen. For example, aqua becomes 0.72 × 0.20 =
        // 0.144 alpha and the white shine peak becomes 0.26 × 0.20 = 0.052, so the gradient
        // beneath stays dominant.
        HolographicFoilSheen(amount = 0.20f)

        // The 22dp inset frames all four sections: header, stats, days pill and companions. The
        // 14dp spacing separates them.
        Column(
            Modifier.fillMaxSize().padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Header row. The title column takes all width except the fixed 36dp chip and the 12dp
            // gap, so the chip always stays at the top right.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The weight is what limits the title's width; without it the single-line ellipsis
                // below would never trigger and a long title could push the chip out.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The serif italic title is kept to one line and cut with an ellipsis, so the
                    // header height stays the same whatever the title length.
                    Text(
                        titleText,
                        style = TextStyle(
                            fontSize = 30.sp,
                            fontWeight = FontWeight.Normal,
                            fontStyle = FontStyle.Italic,
                            fontFamily = FontFamily.Serif,
                        ),
                        color = Color.White,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // A null subtitle leaves out the line entirely, including its 4dp spacing
                    // slot.
                    subtitleText?.let {
                        Text(it, style = MirageType.detailMedium, color = MirageColors.textSecondary,
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    // The grounds line appears only when the entry's flag asks for it. Its wording
                    // comes from ApproximateWords for this pack.
                    if (entry.showsGroundsLine) {
                        Text(ApproximateWords.groundsLine(entry.pack),
                            style = MirageType.detail, color = MirageColors.textSecondary)
                    }
                }
                // Glass: the flip chip sits on the card's glass surface.
                Box(
                    Modifier
                        .size(36.dp)
                        .mirageGlass(CircleShape, GlassStyle.button, NestedButtonParameters, interactive = false),
                    contentAlignment = Alignment.Center,
                ) {
                    // The chip has no click handler of its own in this function. The "Flip card"
                    // text is its content description for accessibility services.
                    Icon(
                        Icons.Filled.Sync, "Flip card",
                        modifier = Modifier.size(16.dp),
                        tint = MirageColors.pearl.copy(alpha = 0.85f),
                    )
                }
            }

            // Approximate packs show only distance. The note below explains that set counts depend
            // on stage positions.
            if (entry.pack.isApproximate) {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        CardStatTile(MeLogic.formattedDistance(stats.distanceM), "Walked", Modifier.weight(1f))
                        // The empty weighted spacer keeps the Walked tile at half width, matching
                        // the tiles in the two-column grid of the exact branch.
                        Spacer(Modifier.weight(1f))
                    }
                    Text(
                        "Sets watched need stage positions.",
                        color = MirageColors.textSecondary,
                        style = MirageType.detail,
                    )
                }
            } else {
                // Exact packs get a 2×2 grid. Equal weights give every tile the same width
                // whatever its text length.
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        CardStatTile(stats.setsSeen.toString(), "Sets seen", Modifier.weight(1f))
                        // Music time is passed in as seconds, and MeLogic turns it into an hours
                        // string.
                        CardStatTile(MeLogic.formattedHours(stats.musicSeconds), "Music", Modifier.weight(1f))
                    }
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        CardStatTile(MeLogic.formattedDistance(stats.distanceM), "Walked", Modifier.weight(1f))
                        CardStatTile(stats.stagesVisited.toString(), "Stages", Modifier.weight(1f))
                    }
                }
            }

            // Days-attended pill — glass accessory on the face.
            Row(
                Modifier
                    .fillMaxWidth()
                    .mirageGlass(RoundedCornerShape(16.dp), GlassStyle.button, NestedButtonParameters, interactive = false)
                    .padding(horizontal = 14.dp, vertical = 10.dp),

                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The calendar icon is decorative and has a null description, because the text
                // next to it carries the meaning.
                Icon(
                    Icons.Filled.CalendarToday,
                    null,
                    modifier = Modifier.size(14.dp),
                    tint = MirageColors.aqua,
                )
                // The "tnum" feature gives tabular figures, so every digit takes the same width
                // and the pill text doesn't shift as the count changes.
                Text(
                    MeLogic.daysAttendedText(stats.daysAttended),
                    color = MirageColors.pearl,
                    style = MirageType.detailMedium.copy(fontFeatureSettings = "tnum"),
                )
            }

            // Companions section. The heading is always shown; below it comes either a placeholder
            // or the avatar row.
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    "People you were with",
                    color = MirageColors.textSecondary,
                    style = MirageType.detailMedium,
                )
                // With no companions the row, and so the tap target, is never built.
                if (entry.companions.isEmpty()) {
                    Text(
                        "No overlapping time recorded yet",
                        color = MirageColors.textSecondary.copy(alpha = 0.8f),
                        style = MirageType.detail,
                    )
                } else {
                    // Only the first four companions get avatars. The rest are counted: 7
                    // companions give 4 shown and an overflow of 3, drawn as "+3". With four or
                    // fewer, the maxOf keeps the overflow at 0.
                    val shown = entry.companions.take(4)
                    val overflow = maxOf(0, entry.companions.size - shown.size)
                    // The composition local is read during composition. The click lambda below
                    // captures this value rather than reading it at tap time.
                    val showPeople = localShowPeople.current

                    Row(
                        Modifier
                            .fillMaxWidth()
                            .let {
                                // Only the visible face reacts to taps.
                                if (isVisible) {
                                    // A tap sends the full companions list, not just the four
                                    // shown, titled with the card title, so every companion is
                                    // reachable from the request.
                                    it.clickable(
                                        role = Role.Button,
                                    ) { showPeople(PeopleRequest(titleText, entry.companions)) }
                                } else {
                                    // On a hidden face the modifier passes through unchanged, so
                                    // the row has no click handling or button role there.
                                    it
                                }
                            },
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each shown companion takes an equal weighted share of the row. The
                        // overflow column has a fixed 52dp width, so it doesn't take a share.
                        for (companion in shown) {
                            Column(
                                Modifier.weight(1f),
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.spacedBy(5.dp),
                            ) {
                                // The 46dp avatar matches the overflow circle, so the whole row
                                // lines up.
                                Avatar(name = companion.name, photoUrl = companion.photoUrl, size = 46.dp)
                                Text(
                                    companion.name,
                                    color = Color.White,
                                    style = TextStyle(
                                        fontSize = 13.sp,
                                        fontWeight = FontWeight.SemiBold,
                                        fontFamily = FontFamily.SansSerif,
                                    ),
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                // The companion's seconds are formatted by MeLogic and shown on
                                // one line with tabular digits.
                                Text(
                                    MeLogic.formattedCompanionTime(companion.seconds),
                                    color = MirageColors.aqua,
                                    style = TextStyle(
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.Medium,
                                        fontFamily = FontFamily.SansSerif,
                                        fontFeatureSettings = "tnum",
                                    ),
                                    maxLines = 1,
                                )
                            }
                        }

                        // The overflow column appears only when more than four companions exist.
                        if (overflow > 0) {
                            Column(
                                Modifier.width(52.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.spacedBy(5.dp),
                            ) {
                                // This circle uses the tabSelection glass style with its default
                                // parameters rather than NestedButtonParameters.
                                Box(
                                    Modifier.size(46.dp).mirageGlass(CircleShape, GlassStyle.tabSelection, interactive = false),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Text(
                                        "+$overflow",
                                        color = Color.White,
                                        style = TextStyle(
                                            fontSize = 14.sp,
                                            fontWeight = FontWeight.SemiBold,
                                            fontFamily = FontFamily.SansSerif,
                                            fontFeatureSettings = "tnum",
                                        ),
                                    )
                                }
                                Text(
                                    "more",
                                    color = MirageColors.textSecondary,
                                    style = TextStyle(
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.Medium,
                                        fontFamily = FontFamily.SansSerif,
                                    ),
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

// --- Stat tile ---------------------------------------------------------

@Composable
private fun CardStatTile(value: String, label: String, modifier: Modifier = Modifier) {
    // The caller's modifier, usually a weight, is applied first. Glass comes before padding, so
    // the glass surface covers the 14dp vertical padding too. There is no horizontal padding; the
    // text is centred instead.
    Column(
        modifier

            .mirageGlass(RoundedCornerShape(14.dp), GlassStyle.button, NestedButtonParameters, interactive = false)
            .padding(vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Tabular figures keep stat values of the same length equally wide across tiles.
        Text(value, color = Color.White, style = MirageType.pill.copy(fontFeatureSettings = "tnum"))
        Text(
            label,
            color = MirageColors.pearl.copy(alpha = 0.7f),
            fontSize = 10.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

// --- Holographic foil sheen ----

@Composable
private fun HolographicFoilSheen(amount: Float, modifier: Modifier = Modifier) {
    // Keyed on amount, so the four colours are rebuilt only when the strength changes. Each alpha
    // scales linearly, and a zero or negative amount gives an empty list.
    val colors = remember(amount) {
        if (amount <= 0f) {
            emptyList()
        } else {
            listOf(
                MirageColors.aqua.copy(alpha = 0.72f * amount),
                Color.White.copy(alpha = 0.44f * amount),
                MirageColors.roseCoral.copy(alpha = 0.72f * amount),
                MirageColors.gold.copy(alpha = 0.48f * amount),
            )
        }
    }

    // An empty list means no sheen at all. Returning before the Canvas also means linearGradient
    // never receives an empty colour list.
    if (colors.isEmpty()) return

    // The canvas fills its parent, so inside the card Box it covers the whole face on top of the
    // gradient.
    Canvas(modifier.fillMaxSize()) {
        // The gradient runs diagonally from 10% across the top edge to 90% across the bottom. For
        // a 300×400 area that is (30,0) to (270,400).
        val start = Offset(size.width * 0.10f, 0f)
        val end = Offset(size.width * 0.90f, size.height)

        // Base foil layer: the four scaled colours spread evenly along the diagonal.
        drawRect(Brush.linearGradient(colors, start, end))

        // The shine uses the same axis, with transparent ends and a white peak at its midpoint,
        // giving a narrow highlight band.
        val shine = Brush.linearGradient(listOf(
            Color.Transparent,
            Color.White.copy(alpha = 0.26f * amount),
            Color.Transparent,
        ), start, end)
        // Drawn after the base rectangle so the highlight lies on top of the foil colours.
        drawRect(shine)
    }
}
