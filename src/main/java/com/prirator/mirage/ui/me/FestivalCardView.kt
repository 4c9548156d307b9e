/*
 * Renders a tappable two-sided festival card: the front shows the card image, title and subtitle,
 * and the back shows stats when the entry has them. One spring-animated angle drives both faces' Y
 * rotation, and each face is opaque only on its own half of the turn, so exactly one side shows at
 * a time. The card image decodes in the background and appears once ready. The glass parameter
 * values at the end configure the two faces.
 */
package com.prirator.mirage.ui.me

import android.graphics.BitmapFactory
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.prirator.mirage.ui.glass.GlassParameters
import com.prirator.mirage.ui.glass.GlassStyle
import com.prirator.mirage.ui.theme.MirageRadii

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.prirator.mirage.core.logic.FestivalTimeLabels
import com.prirator.mirage.core.logic.MeLogic
import com.prirator.mirage.core.model.GoingLine
import com.prirator.mirage.ui.components.Avatar
import com.prirator.mirage.ui.components.PeopleRequest
import com.prirator.mirage.ui.components.LocalShowPeople
import com.prirator.mirage.ui.components.SheetPerson
import com.prirator.mirage.ui.glass.GlassRibbonOverlay
import com.prirator.mirage.ui.glass.mirageGlass
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageType
import java.time.ZoneId
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.Sync
import com.prirator.mirage.core.FestivalStats
import com.prirator.mirage.core.logic.ApproximateWords
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import com.prirator.mirage.core.model.PackTheme
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.prirator.mirage.ui.glass.GlassClockReader
import com.prirator.mirage.ui.glass.LocalGlassEnvironment
import kotlin.math.max
import kotlin.ranges.coerceIn

@Composable
fun FestivalCardView(
    entry: FestivalCardEntry,
    modifier: Modifier = Modifier,
    initiallyFlipped: Boolean = false,
) {
    val hasStats = entry.stats != null
    // Keyed on entry.id and hasStats, so switching entries or gaining or losing stats resets the
    // flip; a card without stats never starts flipped, even when initiallyFlipped is true.
    var flipped by remember(entry.id, hasStats) {
        mutableStateOf(hasStats && initiallyFlipped)
    }
    // A damping ratio below 1 lets the spring overshoot slightly past 0 or 180 before settling.
    val flipAngle by animateFloatAsState(
        targetValue = if (flipped) 180f else 0f,
        animationSpec = spring(dampingRatio = 0.82f, stiffness = FlipSpringStiffness),
        label = "festivalCardFlip",
    )
    val density = LocalDensity.current.density
    val cardImageFile = entry.cardImageFile
    // Restarts whenever cardImageFile changes; the value stays null until decoding finishes, and
    // stays null if decoding fails.
    val cardImage by produceState<ImageBitmap?>(initialValue = null, cardImageFile) {
        // Decode the card image off the main thread; no image when the file is missing.
        value = entry.cardImageFile
            ?.takeIf { it.isFile }
            ?.let { file -> withContext(Dispatchers.IO) { BitmapFactory.decodeFile(file.path)?.asImageBitmap() } }
    }
    // Falls back to the pack name when there is no card or its title is empty; an empty subtitle
    // becomes null.
    val title = entry.card?.title?.takeIf { it.isNotEmpty() } ?: entry.pack.name
    val subtitle = entry.card?.subtitle?.takeIf { it.isNotEmpty() }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(500.dp)
            .semantics {
                // The spoken hint mentions tapping only when the card is actually clickable.
                contentDescription = if (hasStats) {
                    "$title festival card. Tap to flip."
                } else {
                    "$title festival card"
                }
            }
            .then(
                if (hasStats) {
                    // With indication set to null no press ripple is drawn; without stats no click
                    // handler is attached, so flipped stays false.
                    Modifier.clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        role = Role.Button,
                    ) {
                        flipped = !flipped
                    }
                } else {
                    Modifier
                },
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        FestivalCardFront(
            entry = entry,
            title = title,
            subtitle = subtitle,
            cardImage = cardImage,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    rotationY = flipAngle
                    // Multiplying by density keeps the perspective depth proportional across
                    // screen densities.
                    cameraDistance = 12f * density
                    // At 90 degrees the face is edge-on, so this is where the faces swap; for
                    // example, at 120 the front is hidden and the back shows.
                    alpha = if (flipAngle <= 90f) 1f else 0f
                },
        )
        // The back is composed only with stats; its flipped flag reports whether it is the face
        // currently shown.
        entry.stats?.let { stats ->
            FestivalCardBack(
                entry = entry,
                stats = stats,
                title = title,
                subtitle = subtitle,
                flipped = flipAngle > 90f,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        // Offset by 180 so the back reads upright at the end of the flip: angle
                        // 180 gives rotation 0, and angle 120 gives -60.
                        rotationY = flipAngle - 180f
                        cameraDistance = 12f * density
                        alpha = if (flipAngle > 90f) 1f else 0f
                    },
            )
        }
    }
}

val NestedButtonParameters: GlassParameters = GlassParameters.of(GlassStyle.button).copy()
private val FlipSpringStiffness = 130.50717f

/*
 * Draws the front face of a festival card as layers stacked in one glass-styled Box: the artwork
 * or a themed fallback, a violet gradient, ribbon and foil overlays, then a column of text. The
 * caller passes in the title, the subtitle and the bitmap already resolved. The bottom text block
 * depends on the entry: a stats line when entry.stats is present, otherwise a start line with a
 * tappable row of going friends when the user is going, otherwise the date range. The top-row
 * Going pill uses the same condition as that middle branch, so it appears exactly when there are
 * no stats and isGoing is true.
 */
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
    title: String,
    subtitle: String?,
    cardImage: ImageBitmap?,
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
            tag = "festival-card-front-${entry.id}",
        ),
        contentAlignment = Alignment.TopStart,
    ) {
        // A supplied bitmap fills and crops to the card, so the card keeps its size whatever the
        // image's aspect ratio.
        if (cardImage != null) {
            Image(
                cardImage,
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
                    title,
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
                // The subtitle row is dropped entirely when subtitle is null, so the spacing
                // closes up around it.
                subtitle?.let {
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
                        // title, entry or showPeople compares unequal to its previous value.
                        val onClick = remember(title, entry, showPeople) {
                            {
                                // The sheet is titled with the card title and lists every going
                                // friend, not just the three avatars shown.
                                showPeople(PeopleRequest(
                                    title,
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

/*
 * Draws the back face of a festival card in Compose as a glass-styled box that stacks a gradient
 * tinted with the festival's colours, a foil sheen and a padded column of content.
 * FestivalCardBack reads the entry's pack theme, flags and companions, plus the stats object. It
 * passes all number and text formatting to MeLogic and ApproximateWords. CardStatTile draws each
 * stat, and HolographicFoilSheen paints the overlay. The file-level shape and glass parameter
 * values are shared by the card and the controls nested on it. Only flipped controls
 * interaction: it decides whether the companions row can be tapped to send a PeopleRequest through
 * the composition-local showPeople callback.
 */
// Glass tuning for the card's back face.
private val BackGlassParameters = GlassParameters(20f, 0.055f, 1.18f, 0.16f, 1.08f, 1.18f, 0.3f, false, false)


// --- Card back ---------------------------------------

@Composable
private fun FestivalCardBack(
    entry: FestivalCardEntry,
    stats: FestivalStats,
    title: String,
    subtitle: String?,
    flipped: Boolean,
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
            tag = "festival-card-back-${entry.id}",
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
                        title,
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
                    subtitle?.let {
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
                    val showPeople = LocalShowPeople.current

                    Row(
                        Modifier
                            .fillMaxWidth()
                            .let {
                                // Only the visible face reacts to taps.
                                if (flipped) {
                                    // A tap sends the full companions list, not just the four
                                    // shown, titled with the card title, so every companion is
                                    // reachable from the request.
                                    it.clickable(
                                        role = Role.Button,
                                    ) { requestPeople(showPeople, title, entry) }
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

/*
 * Builds parts of a festival card: a helper that turns an entry's companions into a people-sheet
 * request, a glass tile that shows a large number over a caption, and a canvas painting for the
 * dusk theme. The tile uses the shadowless nested button glass defined at the top. The artwork
 * parses the theme's hex colors once per value. It places every shape as a fraction of the canvas
 * size, so the drawing scales to whatever size the caller's modifier gives it.
 */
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

/*
 * Draws a holographic foil sheen over its container, reading the glass environment's tilt at each
 * draw so the gradient stops and angle follow device tilt.
 */
/**
 * Holographic foil overlay.
 * A multi-stop diagonal gradient (aqua → pearl highlight → pink → clear)
 * in `BlendMode.Screen`, shifted by the live tilt value so tilting the
 * device sweeps the sheen across the surface — `GlassClockReader` gives
 * this overlay a live per-frame tilt dependency of its own.
 */
@Composable
private fun HolographicFoilSheen(
    amount: Float = 0.28f,
    modifier: Modifier = Modifier,
) {
    val env = LocalGlassEnvironment.current
    GlassClockReader(env)
    // Keyed only on env and amount, so tilt changes reuse this lambda and are picked up when it
    // reads tilt during drawing.
    val drawSheen: DrawScope.() -> Unit = remember(env, amount) {
        {
            val tilt = env.tilt.value
            val w = size.width
            val h = size.height
            // Horizontal tilt slides the colour band along the gradient; vertical tilt skews its
            // direction.
            val shift = tilt.x * 0.35f
            val slant = tilt.y * 0.25f
            // Each stop is kept at or past the previous one so the stops stay in ascending order.
            val stop0 = (0.14f + shift).coerceIn(0f, 1f)
            // With tilt.x = -1 the shift is -0.35, giving stops 0, 0.05, 0.13, 0.27, 0.49, so the
            // band gathers near the start; with tilt.x = 1 they become 0.49, 0.69, 0.83, 0.97, 1.
            val stop1 = max(stop0, (0.34f + shift).coerceIn(0.05f, 0.9f))
            val stop2 = max(stop1, (0.48f + shift).coerceIn(0.1f, 0.95f))
            val stop3 = max(stop2, (0.62f + shift).coerceIn(0.15f, 0.98f))
            val stop4 = max(stop3, (0.84f + shift).coerceIn(0f, 1f))
            val stops: Array<Pair<Float, Color>> = arrayOf(
                stop0 to Color.Transparent,
                stop1 to MirageColors.aqua.copy(alpha = amount * 0.75f),
                stop2 to MirageColors.pearl.copy(alpha = amount),
                stop3 to MirageColors.pink.copy(alpha = amount * 0.85f),
                stop4 to Color.Transparent,
            )
            // With slant 0.1 the gradient runs from (0.1w, 0) to (1.1w, h), so tilting y moves
            // both ends sideways together.
            val brush = Brush.linearGradient(
                colorStops = *stops,
                start = Offset(w * slant, 0f),
                end = Offset(w * (1f + slant), h),
            )
            // Screen blending can only lighten the content underneath, and the transparent end
            // stops leave it unchanged.
            drawRect(brush, blendMode = BlendMode.Screen)
        }
    }
    Box(
        modifier
            .fillMaxSize()
            .drawBehind(drawSheen)
    )
}
