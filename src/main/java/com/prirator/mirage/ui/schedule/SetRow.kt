/*
 * Renders one festival set as a tappable schedule row. SetRow reads everything it needs from a
 * ScheduleContext: artists, live and past state, watched status, navigation, thumbnail, friend
 * faces and the save heart. It passes these to LineupSetRow, which takes every value and slot as a
 * parameter and does not touch the context. LineupSetRow lays out a time column, a title with one
 * second line, and trailing icons inside a GlassCard. ArtistThumbnail draws initials on an accent
 * gradient and places a local image file over them when one resolves.
 */
package com.prirator.mirage.ui.schedule

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.prirator.mirage.core.logic.LineupByTime
import com.prirator.mirage.core.logic.ScheduleFormatters
import com.prirator.mirage.core.logic.ScheduleIndex
import com.prirator.mirage.core.model.Artist
import com.prirator.mirage.core.model.FestivalSet
import com.prirator.mirage.core.model.SetKind
import com.prirator.mirage.data.PackStore
import com.prirator.mirage.ui.components.GlassCard
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageType
import java.io.File

/** One time-sorted set row: start/end time stack on the left (inside the card), optional
 *  artist thumbnail, title with a subtitle line, friend faces and trailing actions.
 *
 *  The whole row is clickable and opens this set's detail. */
@Composable
fun SetRow(
    set: FestivalSet,
    ctx: ScheduleContext,
    modifier: Modifier = Modifier,
    showStage: Boolean = true,
    overlapLine: String? = null,
) {
    val index = ctx.index
    // Artist lookup is memoized on the set id and the index instance, so passing a new index
    // recomputes it. The first artist alone drives the thumbnail.
    val artists = remember(set.id, index) { index.artists(set) }
    val artist = artists.firstOrNull()
    // The live phase flag is derived from the pack phase here. isPast is only evaluated when the
    // set is not playing, so a row is never both live and past.
    val isNow = LineupByTime.isPlayingNow(index, set.id, ctx.phase == PackStore.Phase.Live, ctx.now)
    val isPast = !isNow && index.isPast(set.id, ctx.now)

    // When showStage is false, stageLabel is null. That also drops the stage from the subtitle and
    // from the "Now · stage" line.
    LineupSetRow(
        set = set,
        index = index,
        artists = artists,
        stageLabel = if (showStage) index.stageName(set) else null,
        isPast = isPast,
        isWatched = set.id in ctx.watchedBySetId,
        onClick = { ctx.push(ScheduleRoute.forSet(set, index)) },
        modifier = modifier,
        isNow = isNow,
        overlapLine = overlapLine,
        thumbnail = artist?.let {
            { ArtistThumbnail(it.name, it.imageUrl, ctx.pack.theme.accent, ctx.assetFile) }
        },
        faces = {
            SetFriendFaces(set, ctx, 26.dp)
        },
        trailingAction = {
            SaveHeart(ctx.pack.id, set.id, Modifier.size(38.dp))
        },
    )
}

@Composable
fun LineupSetRow(
    set: FestivalSet,
    index: ScheduleIndex,
    artists: List<Artist>,
    stageLabel: String?,
    isPast: Boolean,
    isWatched: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    isNow: Boolean = false,
    overlapLine: String? = null,
    thumbnail: (@Composable () -> Unit)? = null,
    faces: @Composable () -> Unit = {},
    trailingAction: (@Composable () -> Unit)? = null,
) {
    // Despite its name, this value holds the subtitle. Parts are joined with " · " in this order:
    // artist names, stage, kind label. For example, artists A and B on stage "Main" for a music
    // set give "A, B · Main". The names are skipped when they equal the title, ignoring case. If
    // no parts are collected, the value is null and nothing is shown.
    val durationText = remember(set.id, set.title, set.kind, artists, stageLabel) {
        val venue = artists.joinToString(", ") { it.name }.takeIf { it.isNotEmpty() && !it.equals(set.title, ignoreCase = true) }
        val parts = buildList {
            venue?.let { add(it) }
            stageLabel?.takeIf { it.isNotBlank() }?.let { add(it) }
            if (set.kind != SetKind.music) add(ScheduleFormatters.kindLabel(set.kind))
            // The first genre of the first artist is only a fallback for music sets that produced
            // no other part. Non-music sets always have their kind label.
            if (isEmpty() && set.kind == SetKind.music) {
                artists.firstOrNull()?.genres?.firstOrNull()?.let { add(it) }
            }
        }
        parts.takeIf { it.isNotEmpty() }?.joinToString(" · ")
    }
    // Both times are formatted in the pack's time zone, not the device's.
    val startText = set.startsAt?.let { ScheduleFormatters.timeString(it, index.pack.timeZone) }
    // When the set has no explicit end, the end of the index's computed span is used instead. If
    // neither exists, no end line is drawn.
    val endText = (set.endsAt ?: index.span(set.id)?.end)
        ?.let { ScheduleFormatters.timeString(it, index.pack.timeZone) }
    val shape = RoundedCornerShape(22.dp)
    // Past sets are dimmed to 56% opacity. For the border, an overlap warning takes precedence
    // over the live cue, and the two differ only in pink alpha (0.8 versus 0.72).
    GlassCard(
        modifier = modifier
            .fillMaxWidth()
            .alpha(if (isPast) 0.56f else 1f)
            .then(
                if (overlapLine != null) {
                    Modifier.border(1.2.dp, MirageColors.pink.copy(alpha = 0.8f), shape)
                } else if (isNow) {
                    // Live cue.
                    Modifier.border(1.2.dp, MirageColors.pink.copy(alpha = 0.72f), shape)
                } else {
                    Modifier
                }
            )
            .clickable(role = Role.Button, onClick = onClick),
        cornerRadius = 22.dp,
        padding = 14.dp,
        tag = "lineup_${set.id}",
    ) {
        // The 46dp minimum height keeps rows with short titles from collapsing. The fixed 50dp
        // time column keeps titles aligned from row to row.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 46.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Column(
                modifier = Modifier.width(50.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Without a start time the column shows "TBA", and any known end time is hidden.
                if (startText != null) {
                    Text(
                        startText,
                        style = MirageType.bodySemibold.copy(fontSize = 15.sp, fontFeatureSettings = "tnum"),
                        color = MirageColors.pearl,
                        maxLines = 1,
                        softWrap = false,
                    )
                    if (endText != null) {
                        Text(
                            endText,
                            style = MirageType.detail.copy(fontFeatureSettings = "tnum"),
                            color = MirageColors.textSecondary,
                            maxLines = 1,
                            softWrap = false,
                        )
                    }
                } else {
                    Text(
                        "TBA",
                        style = MirageType.bodySemibold.copy(fontSize = 15.sp),
                        color = MirageColors.textSecondary,
                        maxLines = 1,
                        softWrap = false,
                    )
                }
            }
            // SetRow passes no thumbnail when the set has no artist, so the title moves left in
            // that case.
            if (thumbnail != null) thumbnail()
            // Title and friend avatars share the remaining width, followed by the trailing icons.
            TitleBesideFriends(10.dp, 6.dp, {
                // The three lambdas fill, in order, the title column, the friend faces and the
                // trailing icon row. Modifier.weight(1f) gives them whatever width the time column
                // and thumbnail leave.
                Column(verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
                    // Second line: overlap warning, live indicator, or the subtitle.
                    Text(
                        set.title,
                        style = MirageType.bodySemibold,
                        color = MirageColors.textPrimary,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Only the first matching branch renders, so overlap beats live and live beats
                    // the subtitle. A live set with an overlap shows only the overlap text. When
                    // all three conditions are false, the title stands alone.
                    when {
                        overlapLine != null -> Text(
                            overlapLine,
                            style = MirageType.detailMedium,
                            color = MirageColors.pink,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        isNow -> Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(5.dp),
                        ) {
                            Box(
                                Modifier
                                    .size(6.dp)
                                    .clip(CircleShape)
                                    .background(MirageColors.aqua),
                            )
                            // With stageLabel "Main" this reads "Now · Main". With a null or blank
                            // label it reads just "Now".
                            Text(
                                if (stageLabel.isNullOrBlank()) "Now" else "Now · $stageLabel",
                                style = MirageType.detailMedium,
                                color = MirageColors.pearl,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        durationText != null -> Text(
                            durationText,
                            style = MirageType.detail,
                            color = MirageColors.textSecondary,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }, faces, {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The check icon carries a content description so the watched state is
                    // announced, unlike the decorative chevron.
                    if (isWatched) {
                        Icon(
                            Icons.Rounded.CheckCircle,
                            contentDescription = "Watched",
                            modifier = Modifier.size(18.dp),
                            tint = MirageColors.pearl,
                        )
                    }
                    // The caller's action, such as SaveHeart in SetRow, sits between the watched
                    // check and the chevron. The chevron has a null description because the whole
                    // card is already a clickable button.
                    trailingAction?.invoke()
                    Icon(
                        Icons.Rounded.ChevronRight,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = MirageColors.textSecondary.copy(alpha = 0.8f),
                    )
                }
            }, Modifier.weight(1f))
        }
    }
}

/**
 * This is stored as a plain integer and converted to Dp at the default parameter.
 */
private const val THUMB_CORNER_DP = 11

@Composable
fun ArtistThumbnail(
    name: String,
    imageUrl: String?,
    accentHex: String,
    assetFile: (String) -> File?,
    size: Dp = 40.dp,
    cornerRadius: Dp = THUMB_CORNER_DP.dp,
) {
    // Resolving the local file is keyed only on imageUrl. A different assetFile lambda with the
    // same URL reuses the earlier result. A null URL yields no file and leaves the initials
    // visible.
    val file = remember(imageUrl) { imageUrl?.let(assetFile) }
    val shape = RoundedCornerShape(cornerRadius)
    // The hex value is parsed once per accentHex and drawn at 80% alpha as the middle gradient
    // stop.
    val accent = remember(accentHex) { MirageColors.fromHex(accentHex).copy(alpha = 0.8f) }
    // Initials on an accent gradient, covered by the artist image when one is available.
    Box(
        modifier = Modifier
            .size(size)
            .clip(shape)
            .border(1.dp, MirageColors.pearl.copy(alpha = 0.28f), shape),
        contentAlignment = Alignment.Center,
    ) {
        // Offset.Infinite makes the gradient run from the top-left corner to the bottom-right
        // corner. This initials layer is always composed, and the image is drawn over it.
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.linearGradient(
                        listOf(MirageColors.plum, accent, MirageColors.violet),
                        start = Offset.Zero,
                        end = Offset.Infinite,
                    ),
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The font size scales with the box, at 34% of its size. The default 40dp gives
            // 13.6sp.
            Text(
                ScheduleFormatters.artistInitials(name),
                style = MirageType.detailMedium.copy(fontSize = (size.value * 0.34f).sp, fontWeight = FontWeight.SemiBold),
                color = MirageColors.textPrimary,
                maxLines = 1,
                softWrap = false,
            )
        }
        // The image is drawn after the gradient so it covers the initials. It is cropped to fill
        // the clipped shape.
        if (file != null) {
            AsyncImage(model = file, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
    }
}
