/*
 * Draws the front face of a festival card as layers stacked in one glass-styled Box: the artwork
 * or a themed fallback, a violet gradient, ribbon and foil overlays, then a column of text. The
 * caller passes in the title, the subtitle and the bitmap already resolved. The bottom text block
 * depends on the entry: a stats line when entry.stats is present, otherwise a start line with a
 * tappable row of going friends when the user is going, otherwise the date range. The top-row
 * Going pill uses the same condition as that middle branch, so it appears exactly when there are
 * no stats and isGoing is true.
 */
package com.prirator.mirage.ui.me

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prirator.mirage.core.logic.FestivalTimeLabels
import com.prirator.mirage.core.logic.MeLogic
import com.prirator.mirage.core.model.GoingLine
import com.prirator.mirage.ui.components.Avatar
import com.prirator.mirage.ui.components.PeopleRequest
import com.prirator.mirage.ui.components.LocalShowPeople
import com.prirator.mirage.ui.components.SheetPerson
import com.prirator.mirage.ui.glass.GlassParameters
import com.prirator.mirage.ui.glass.GlassRibbonOverlay
import com.prirator.mirage.ui.glass.GlassStyle
import com.prirator.mirage.ui.glass.mirageGlass
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageRadii
import com.prirator.mirage.ui.theme.MirageType
import java.time.ZoneId

/**
 * Corner shape for the front glass surface, sized from the theme's festival-card radius.
 */
private val CardShape = RoundedCornerShape(MirageRadii.festivalCard)

/**
 * Positional glass settings passed to mirageGlass for the front face only; other surfaces in this
 * file use mirageGlass's defaults.
 */
private val FrontGlassParameters = GlassParameters(
    20f,
    0.055f,
    1.25f,
    0.080f,
    1.15f,
    1.24f,
    0.22f,
    false,
    false,
)

/**
 * Front face of a festival card: the artwork (or the themed fallback), the
 * title and subtitle, and the stats, going or dates line.
 */
@Composable
private fun FestivalCardFront(
    entry: FestivalCardEntry,
    titleText: String,
    subtitleText: String?,
    cardBitmap: ImageBitmap?,
    modifier: Modifier = Modifier,
) {
    // Box children draw in declaration order, so the artwork sits at the bottom, the gradient and
    // overlays sit above it, and the text column sits on top. The label embeds entry.id, so each
    // card's glass gets a distinct label.
    Box(
        modifier = modifier.mirageGlass(
            CardShape,
            GlassStyle.card,
            FrontGlassParameters,
            label = "festival-card-front-${entry.id}",
        ),
        contentAlignment = Alignment.TopStart,
    ) {
        // A supplied bitmap fills and crops to the card, so the card keeps its size whatever the
        // image's aspect ratio.
        if (cardBitmap != null) {
            Image(
                cardBitmap,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // With no bitmap, the pack's theme drives generated artwork, so the card never shows
            // an empty face.
            ThemeDuskCardArtwork(entry.pack.theme, Modifier.fillMaxSize())
        }

        // Darken the lower part of the face so the text stays readable.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        0f to Color.Transparent,
                        0.4f to Color.Transparent,
                        0.62f to MirageColors.violet.copy(alpha = 0.62f),
                        1f to MirageColors.violet.copy(alpha = 0.86f),
                    )
                )
        )
        // Declared after the gradient, so the ribbon and the foil draw over the darkened art but
        // under the text.
        GlassRibbonOverlay()
        // Draws the foil sheen with 0.28f passed straight through to HolographicFoilSheen.
        HolographicFoilSheen(0.28f)

        // Fills the card so the weighted spacers below can split the leftover height.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 24.dp, top = 24.dp, end = 24.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The pill shows only when there are no stats and the user is going, which is the
                // same case that shows the start line and the friends row below.
                if (entry.stats == null && entry.isGoing) {
                    Box(
                        modifier = Modifier
                            .mirageGlass(CircleShape, GlassStyle.primaryButton)
                            .padding(horizontal = 12.dp, vertical = 5.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        Text(
                            "Going",
                            color = MirageColors.primaryButtonText,
                            style = MirageType.detailMedium.copy(fontWeight = FontWeight.SemiBold),
                        )
                    }
                }
                // Takes all spare width, pushing the sparkle icon to the end edge whether or not
                // the pill is present.
                Spacer(Modifier.weight(1f))
                Icon(
                    Icons.Filled.AutoAwesome,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = MirageColors.pearl,
                )
            }

            // Absorbs the vertical space between the top row and the text block, which pins the
            // block toward the bottom.
            Spacer(Modifier.weight(1f))

            // The 94dp bottom padding keeps the text block's last line that far above the card's
            // lower edge. Children are spaced 12dp apart.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 22.dp)
                    .padding(bottom = 94.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The title is capped at two lines and ends in an ellipsis. With a 44sp line
                // height, two lines take 88sp of height.
                Text(
                    titleText,
                    color = Color.White,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = TextStyle(
                        fontSize = 42.sp,
                        fontWeight = FontWeight.Normal,
                        fontFamily = FontFamily.Serif,
                        fontStyle = FontStyle.Italic,
                        shadow = Shadow(
                            color = MirageColors.violet.copy(alpha = 0.75f),
                            offset = Offset(0f, 4f),
                            blurRadius = 12f,
                        ),
                        lineHeight = 44.sp,
                    ),
                )
                // The subtitle row is dropped entirely when subtitleText is null, so the spacing
                // closes up around it.
                subtitleText?.let {
                    Text(
                        it,
                        color = MirageColors.pearl.copy(alpha = 0.86f),
                        textAlign = TextAlign.Center,
                        style = MirageType.detailMedium.copy(letterSpacing = 1.sp),
                    )
                }
                // A hairline divider: 4dp of vertical padding sits outside the 1dp height, so it
                // takes 9dp in the column. The gradient fades to transparent at both ends.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 4.dp)
                        .height(1.dp)
                        .background(
                            Brush.horizontalGradient(
                                listOf(
                                    Color.Transparent,
                                    MirageColors.aqua.copy(alpha = 0.6f),
                                    MirageColors.pearl.copy(alpha = 0.8f),
                                    MirageColors.pink.copy(alpha = 0.6f),
                                    Color.Transparent,
                                )
                            )
                        )
                )
                // Shared by every branch of the bottom line. The "tnum" feature gives digits equal
                // widths, so numbers of the same length line up.
                val statsStyle = TextStyle(
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = FontFamily.SansSerif,
                    fontFeatureSettings = "tnum",
                    shadow = Shadow(
                        color = MirageColors.violet.copy(alpha = 0.8f),
                        offset = Offset(0f, 2f),
                        blurRadius = 8f,
                    ),
                )
                // Text returns Unit, so let never yields null once stats exist. The elvis branch
                // therefore runs only when entry.stats is null.
                entry.stats?.let { stats ->
                    Text(
                        MeLogic.cardStatsLine(
                            stats,
                            entry.companions.size,
                            entry.pack.isApproximate,
                        ),
                        color = Color.White.copy(alpha = 0.95f),
                        textAlign = TextAlign.Center,
                        style = statsStyle,
                    )
                } ?: if (entry.isGoing) {
                    // Times are formatted in the festival's own zone from pack.timeZone, not in
                    // the device's zone.
                    val zone = ZoneId.of(entry.pack.timeZone)
                    Text(
                        FestivalTimeLabels.startsLine(entry.pack.startsAt, zone),
                        color = Color.White.copy(alpha = 0.95f),
                        textAlign = TextAlign.Center,
                        style = statsStyle,
                    )
                    // Tapping the avatars and count opens the people sheet with every going friend.
                    GoingLine.count(entry.goingFriends.size)?.let { goingLine ->
                        val showPeople = LocalShowPeople.current
                        // The click lambda is kept across recompositions and rebuilt only when
                        // titleText, entry or showPeople compares unequal to its previous value.
                        val onClick = remember(titleText, entry, showPeople) {
                            {
                                // The sheet is titled with the card title and lists every going
                                // friend, not just the three avatars shown.
                                showPeople(PeopleRequest(
                                    titleText,
                                    entry.goingFriends.map {
                                        // Only id, name and photoUrl carry over into the sheet.
                                        SheetPerson(it.id, it.name, it.photoUrl)
                                    },
                                ))
                                // The explicit Unit gives the lambda the type () -> Unit that
                                // onClick expects, whatever showPeople returns.
                                Unit
                            }
                        }
                        // The click target covers the avatars and the count text together, and is
                        // exposed as a button to accessibility.
                        Row(
                            modifier = Modifier.clickable(role = Role.Button, onClick = onClick),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The negative spacing overlaps the avatars. At 24dp each, every next
                            // avatar starts 16dp after the previous one, so three avatars span 24
                            // + 16 + 16 = 56dp.
                            Row(
                                horizontalArrangement = Arrangement.spacedBy((-8).dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // At most three avatars are drawn, or fewer if the list is
                                // shorter. The goingLine text beside them carries the full count.
                                entry.goingFriends.take(3).forEach {
                                    Avatar(it.name, it.photoUrl, size = 24.dp)
                                }
                            }
                            // Shows the string returned by GoingLine.count. The whole row is
                            // skipped when that call returns null.
                            Text(
                                goingLine,
                                color = Color.White.copy(alpha = 0.92f),
                                style = statsStyle,
                            )
                        }
                    }
                } else {
                    // In the not-going, no-stats case, the card shows the festival's start-to-end
                    // dates in its own zone instead of a start line.
                    val zone = ZoneId.of(entry.pack.timeZone)
                    Text(
                        FestivalTimeLabels.dates(entry.pack.startsAt, entry.pack.endsAt, zone),
                        color = Color.White.copy(alpha = 0.95f),
                        textAlign = TextAlign.Center,
                        style = statsStyle,
                    )
                }
            }
        }
    }
}
