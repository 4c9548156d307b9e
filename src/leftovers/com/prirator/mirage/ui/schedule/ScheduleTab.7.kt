/*
 * Renders the schedule tab's card for the user's next saved set and provides two helpers, one for
 * friend availability and one for grid hour labels. YourNextSetCard reads a NextSavedSet together
 * with the shared ScheduleContext, which supplies the artist lookup, pack theme, asset access and
 * the current time. It hides the stage and start time when they are flagged unknown, then lays out
 * the card in two rows. nextFriendBreak selects from a friend's busy entries, and formatGridHour
 * turns a 24-hour "HHmm" string into a short 12-hour label.
 */
package com.prirator.mirage.ui.schedule

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.prirator.mirage.core.logic.LineupByTime
import com.prirator.mirage.core.logic.NextSavedSet
import com.prirator.mirage.core.model.Artist
import com.prirator.mirage.core.model.FestivalSet
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageShape
import com.prirator.mirage.ui.theme.MirageType

// Card for the next saved set: artist thumbnail, the set title with friend
// faces and the save button, and the start-time and walk line beneath them.
@Composable
private fun YourNextSetCard(ctx: ScheduleContext, next: NextSavedSet) {
    val s: FestivalSet = next.set
    // The lookup reruns only when the set's artist id changes; if the id is not in the map the
    // result is null and the thumbnail below is skipped.
    val artist: Artist? = remember(s.artistId) { ctx.artistsById[s.artistId] }
    val pack = ctx.pack
    // Stage and start are nulled when their known flags are false, and listOfNotNull drops a null
    // stage from the meta line, so stage "Main" with a start shown as "9:30pm" gives "Main ·
    // 9:30pm".
    val stage = if (next.stageKnown) next.stage else null
    val start = if (next.timeKnown) next.start else null
    val meta = listOfNotNull(
        stage,
        LineupByTime.formatHourMinute(start),
    ).joinToString(" · ")
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MirageColors.surface),
        shape = MirageShape.cardCorner,
        elevation = CardDefaults.cardElevation(defaultElevation = 6.dp, pressedElevation = 10.dp),
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (artist != null) {
                    ArtistThumbnail(
                        artistName = artist.name,
                        imageUrl = artist.imageUrl,
                        accent = pack.theme.accent,
                        assetFile = ctx.assetFile,
                        size = 44.dp,
                    )
                }
                // The weight modifier lets the title, friends and heart take whatever width the
                // optional thumbnail leaves.
                TitleBesideFriends(
                    gap = 10.dp,
                    minSpacing = 6.dp,
                    content = {
                        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                            Text(
                                s.title,
                                style = MirageType.heading,
                                color = MirageColors.textPrimary,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                            Text(
                                meta,
                                style = MirageType.detail.copy(fontFeatureSettings = "tnum"),
                                color = MirageColors.textSecondary,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    },
                    friends = { SetFriendFaces(set = s, ctx = ctx, size = 26.dp) },
                    action = {
                        SaveHeart(
                            packId = ctx.pack.id,
                            setId = s.id,
                            modifier = Modifier.size(38.dp),
                        )
                    },
                    modifier = Modifier.weight(1f),
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    LineupByTime.startsInText(next.minutesUntilStart),
                    style = MirageType.detailMedium.copy(
                        fontWeight = FontWeight.SemiBold,
                        fontFeatureSettings = "tnum",
                    ),
                    color = MirageColors.pink,
                )
                // The walk note appears only when a walk time exists.
                next.walkMinutes?.let { mins ->
                    Text(
                        "· $mins min walk",
                        style = MirageType.detail.copy(fontFeatureSettings = "tnum"),
                        color = MirageColors.textSecondary,
                    )
                }
            }
        }
    }
}

/**
 * Returns null for an empty busy list or when every entry has ended; an entry ending exactly at
 * now is excluded because isAfter is strict. Among the rest it takes the earliest start, which may
 * already be in progress.
 */
internal fun nextFriendBreak(context: ScheduleContext, friend: Friend): FriendBreak? {
    if (friend.busy.isEmpty()) return null
    val now = context.now
    return friend.busy
        .filter { it.end.isAfter(now) }
        .minByOrNull { it.start }
}

/** 1200→"12pm", 1300→"1pm", 1330→"1:30pm". 24h "HHmm" string. */
internal fun formatGridHour(hhmm: String): String {
    // Only the first four characters are read, and any extra ones are ignored; shorter or
    // non-numeric input comes back unchanged.
    if (hhmm.length < 4) return hhmm
    val h = hhmm.take(2).toIntOrNull() ?: return hhmm
    val m = hhmm.drop(2).take(2).toIntOrNull() ?: return hhmm
    // Hour 24 passes this check and maps to "12am", the midnight that ends the day.
    if (h !in 0..24 || m !in 0..59) return hhmm
    val isPM = h in 12..23
    // Hour 0 also becomes 12, so "0030" gives "12:30am".
    var hr12 = h % 12
    if (hr12 == 0) hr12 = 12
    // Minutes are zero-padded when shown, so "1305" gives "1:05pm", while "1300" drops the minutes
    // to give "1pm".
    val mStr = if (m == 0) "" else ":" + "%02d".format(m)
    return "$hr12$mStr${if (isPM) "pm" else "am"}"
}
