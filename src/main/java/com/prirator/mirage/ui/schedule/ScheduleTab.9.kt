/*
 * Renders one stage's card in the schedule tab. The card has a header with the stage icon, name
 * and optional distance, then a tappable hero row for the set now playing, a thin progress bar,
 * and a compact row for the set that follows. All data arrives as parameters. The shared
 * ScheduleContext supplies the pack, the current time, the asset lookup and the navigation push
 * used when a row is tapped. Each section appears or not depending only on which of the nullable
 * sets and the display range are non-null, so callers control the layout by what they pass.
 */
package com.prirator.mirage.ui.schedule

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.prirator.mirage.core.TimeSpan
import com.prirator.mirage.core.logic.LineupByTime
import com.prirator.mirage.core.logic.ScheduleFormatters
import com.prirator.mirage.core.logic.ScheduleIndex
import com.prirator.mirage.core.logic.StageNowNext
import com.prirator.mirage.core.model.Artist
import com.prirator.mirage.core.model.FestivalSet
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageType

/**
 * Draws the card as a Column of up to four sections spaced 12dp apart. Only the stage header
 * always renders; the hero row needs nowSet, the progress bar needs nextSet and nextDisplayRange,
 * and the upcoming row needs nextSet and upcomingSet. The time zone comes from index, while
 * navigation builds routes from context.index.
 */
@Composable
private fun NowNextStageCard(
    nowSet: FestivalSet?,
    context: ScheduleContext,
    nextSet: FestivalSet?,
    nextDisplayRange: TimeSpan?,
    upcomingSet: FestivalSet?,
    stageNowNext: StageNowNext,
    lastArtistForStage: Artist?,
    index: ScheduleIndex,
) {
    // The thumbnail prefers the playing set's artist and falls back to lastArtistForStage, but it
    // is drawn only inside the nowSet branch. So with no nowSet no thumbnail appears even when a
    // fallback artist exists.
    val liveArtist = nowSet?.artist ?: lastArtistForStage
    // A null distance yields a null label, and the header then omits the trailing distance text
    // entirely.
    val stageDetail = stageNowNext.distanceM?.let { LineupByTime.formatDistance(it) }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Stage row
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no content description because the stage name beside it carries the
            // same meaning for accessibility.
            Icon(
                imageVector = stageIconVector(ScheduleFormatters.stageIcon(stageNowNext.stage)),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = MirageColors.aqua,
            )
            // The weight makes the name take all remaining width, pinning the distance label to
            // the right edge and ellipsizing long names instead of pushing it off.
            Text(
                text = stageNowNext.stage.name,
                color = MirageColors.pearl,
                style = MirageType.bodySemibold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            if (stageDetail != null) {
                Text(
                    text = stageDetail,
                    color = MirageColors.textSecondary,
                    style = MirageType.detailMedium.copy(fontFeatureSettings = "tnum"),
                    maxLines = 1,
                )
            }
        }

        // Hero row — title beside friends.
        if (nowSet != null) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(role = Role.Button) {
                        // Tapping the hero row navigates to the detail route for the playing set.
                        context.push(ScheduleRoute.forSet(nowSet, context.index))
                    },
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (liveArtist != null) {
                    ArtistThumbnail(
                        name = liveArtist.name,
                        imageUrl = liveArtist.imageUrl,
                        accentHex = context.pack.theme.accent,
                        assetFile = context.assetFile,
                        diameter = 44.dp,
                    )
                }
                // Lays the two-line title beside the friend faces and save heart; the weight lets
                // this block fill the row after the 44dp thumbnail.
                TitleBesideFriends(
                    gap = 10.dp,
                    friendSpacing = 6.dp,
                    title = {
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(
                                text = nowSet.title,
                                color = MirageColors.textPrimary,
                                style = MirageType.heading,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // The status line depends on nextSet. With nextSet and a display
                            // range, it reads "Now · until" plus that range's end. With nextSet
                            // but no range, it shows nextSet's own time range. Without nextSet,
                            // the else branch labels nowSet's range as "Next".
                            if (nextSet != null) {
                                val hasInjectedEnd = nextDisplayRange != null
                                // The !! cannot throw here because this branch runs only when
                                // hasInjectedEnd showed nextDisplayRange to be non-null. The end
                                // time is formatted in the pack's time zone.
                                val timeText = if (hasInjectedEnd) {
                                    "Now · until ${ScheduleFormatters.timeString(nextDisplayRange!!.end, index.pack.timeZone)}"
                                } else {
                                    "Now · ${ScheduleFormatters.timeRange(nextSet, index)}"
                                }
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // A 7dp aqua dot clipped to a circle marks the live status
                                    // line.
                                    Box(
                                        Modifier
                                            .size(7.dp)
                                            .clip(CircleShape)
                                            .background(MirageColors.aqua),
                                    )
                                    Text(
                                        text = timeText,
                                        color = MirageColors.pearl.copy(alpha = 0.9f),
                                        style = MirageType.detailMedium.copy(fontFeatureSettings = "tnum"),
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                }
                            } else {
                                // With no nextSet the line is styled in secondary colour, without
                                // the live dot, and uses nowSet's own scheduled range.
                                Text(
                                    text = "Next · ${ScheduleFormatters.timeRange(nowSet, index)}",
                                    color = MirageColors.textSecondary,
                                    style = MirageType.detailMedium.copy(fontFeatureSettings = "tnum"),
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    },
                    friends = { SetFriendFaces(nowSet, context, diameter = 36.dp) },
                    heart = { SaveHeart(context.pack.id, nowSet.id, Modifier.size(38.dp)) },
                    modifier = Modifier.weight(1f),
                )
            }
        }

        // Shrinking time bar — pearl track, aqua progress.
        if (nextSet != null && nextDisplayRange != null) {
            // The bar shows progress through nextDisplayRange at context.now. The value is used
            // directly as the fill fraction, so 0.25 fills a quarter of the track's width.
            val progress = LineupByTime.setProgress(nextDisplayRange, context.now)
            // The outer 3dp box is the faint pearl track; clipping to CircleShape rounds its ends
            // into a pill.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(3.dp)
                    .clip(CircleShape)
                    .background(MirageColors.pearl.copy(alpha = 0.2f)),
            ) {
                // The inner box fills the track's full height and a fraction of its width, and is
                // clipped again so its leading and trailing ends stay rounded.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(progress)
                        .fillMaxHeight()
                        .clip(CircleShape)
                        .background(MirageColors.aqua),
                )
            }
        }

        // Then up next on this stage.
        if (nextSet != null && upcomingSet != null) {
            // A 1dp hairline separates the current set from the upcoming row. It is drawn only
            // under the same condition as that row, so it never appears alone.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(MirageColors.pearl.copy(alpha = 0.14f)),
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(role = Role.Button) {
                        // Tapping anywhere on the upcoming row navigates to that set's detail
                        // route, just as the hero row does for the playing set.
                        context.push(ScheduleRoute.forSet(upcomingSet, context.index))
                    },
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "Next",
                    color = MirageColors.pink,
                    style = MirageType.detailMedium,
                    maxLines = 1,
                )
                // The weight gives the title the leftover width so the start time, faces and heart
                // keep their size and only the title ellipsizes.
                Text(
                    text = upcomingSet.title,
                    color = MirageColors.textPrimary.copy(alpha = 0.92f),
                    style = MirageType.detailMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // The start time is formatted from the pack held by index, with tabular figures so
                // digits line up across cards.
                Text(
                    text = ScheduleFormatters.compactStart(upcomingSet, index.pack),
                    color = MirageColors.textSecondary,
                    style = MirageType.detail.copy(fontFeatureSettings = "tnum"),
                    maxLines = 1,
                )
                // Faces and heart use smaller sizes here (26dp and 34dp) than in the hero row
                // (36dp and 38dp), keeping the upcoming row visually secondary.
                SetFriendFaces(upcomingSet, context, diameter = 26.dp)
                SaveHeart(context.pack.id, upcomingSet.id, Modifier.size(34.dp))
            }
        }
    }
}
