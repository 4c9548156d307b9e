/*
 * Renders the detail screen for one festival set: a back button, badges for the set's kind and
 * watched time, the title, a time card, tappable artist cards and the friends currently placed at
 * the set's stage. SetDetailView reads all of its data from a ScheduleContext and its index. It
 * memoizes the friend lookups so they are rebuilt only when the set, the index or the friend maps
 * change. ScheduleBackHeader is a reusable pill button that runs the callback it is given.
 */
package com.prirator.mirage.ui.schedule

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.prirator.mirage.core.logic.ScheduleFormatters
import com.prirator.mirage.core.model.Artist
import com.prirator.mirage.core.model.FestivalSet
import com.prirator.mirage.ui.components.AgeFormatting
import com.prirator.mirage.ui.components.AgeLabel
import com.prirator.mirage.ui.components.Avatar
import com.prirator.mirage.ui.components.GlassCard
import com.prirator.mirage.ui.components.LocalBottomBarInset
import com.prirator.mirage.ui.glass.GlassStyle
import com.prirator.mirage.ui.glass.mirageGlass
import com.prirator.mirage.ui.glass.mirageGlassScrollTracking
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageType

@Composable
fun SetDetailView(
    set: FestivalSet,
    context: ScheduleContext,
    onSelectArtist: (Artist) -> Unit,
) {
    val index = context.index
    // This is null when the set has no entry, and watchedNow then collapses both null and a false
    // flag to false.
    val watched = context.watchedBySetId[set.id]
    // The kind badge is shown only when index.setsById holds this set's id.
    val upNext = index.setsById.containsKey(set.id)
    // Because this is true only for a non-null watched entry, watched can be read without a null
    // check inside the watched badge below.
    val watchedNow = watched?.watched == true
    val artists = index.artists(set)

    // The list is rebuilt only when one of these three keys changes, so recompositions caused by
    // scrolling reuse the cached positions.
    val friendPositions = remember(set.id, index, context.friendsByZone) {
        index.friendsAtSet(set, context.friendsByZone)
    }
    // Each position is paired with its friend record, and positions whose id is missing from
    // friendsById are dropped. For example, three positions with one unknown id yield two cards.
    val friendsHere = remember(friendPositions, context.friendsById) {
        friendPositions.mapNotNull { pos -> context.friendsById[pos.id]?.let { pos to it } }
    }

    val scroll = rememberScrollState()
    // The padding comes after verticalScroll, so it scrolls with the content. The glass tracking
    // reads the same scroll state. The bottom bar inset is added to the bottom padding so the last
    // card can scroll clear of the bar; an 80dp inset gives 112dp in total.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scroll)
            .mirageGlassScrollTracking(scroll)
            .statusBarsPadding()
            .padding(horizontal = 20.dp)
            .padding(top = 8.dp, bottom = 32.dp + LocalBottomBarInset.current),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        // Tapping the back pill runs context.back, and the label is fixed to the schedule.
        ScheduleBackHeader(label = "Schedule", onClick = context.back)

        // Header
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The badge row is emitted only when at least one badge shows. An empty Row would
            // still be a child of the spacedBy column and add a 10dp gap above the title.
            if (upNext || watchedNow) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    if (upNext) {
                        Box(
                            modifier = Modifier
                                .mirageGlass(shape = CircleShape, style = GlassStyle.button, interactive = false)
                                .padding(horizontal = 12.dp, vertical = 6.dp),
                        ) {
                            Text(ScheduleFormatters.kindLabel(set.kind), style = MirageType.detailMedium, color = MirageColors.pearl, maxLines = 1)
                        }
                    }
                    if (watchedNow) {
                        Row(
                            modifier = Modifier
                                .mirageGlass(shape = CircleShape, style = GlassStyle.tabSelection, interactive = false)
                                .padding(horizontal = 12.dp, vertical = 6.dp),
                            horizontalArrangement = Arrangement.spacedBy(5.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(Icons.Rounded.CheckCircle, null, Modifier.size(14.dp), tint = MirageColors.pearl)
                            // durationText formats the accumulated watched seconds for this set.
                            Text("Watched ${ScheduleFormatters.durationText(watched.seconds)}", style = MirageType.detailMedium, color = MirageColors.pearl, maxLines = 1)
                        }
                    }
                }
            }
            Text(set.title, style = MirageType.title, color = MirageColors.textPrimary)
        }

        // Time card
        SetBlock(set = set, ctx = context)

        if (artists.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The heading is singular only when there is exactly one artist.
                Text(if (artists.size == 1) "Artist" else "Artists", style = MirageType.heading, color = MirageColors.textPrimary)
                for (artist in artists) {
                    // The result is keyed on imageUrl and returns null early when there is no URL.
                    // The relative path is resolved through assetFile and used only if the file
                    // exists on disk, as a file URI string; otherwise Avatar gets a null photo.
                    val artistImg = remember(artist.imageUrl) {
                        val rel = artist.imageUrl ?: return@remember null
                        context.assetFile(rel)?.takeIf { it.exists() }?.toURI()?.toString()
                    }
                    // The click lambda is remembered per callback and artist, so clickable
                    // receives the same instance across recompositions. The viewId embeds the
                    // artist id, which keeps it distinct for each card.
                    GlassCard(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(role = Role.Button, onClick = remember(onSelectArtist, artist) { { onSelectArtist(artist) } }),
                        cornerRadius = 22.dp,
                        padding = 16.dp,
                        tag = "set_artist_${artist.id}",
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 46.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(14.dp),
                        ) {
                            Avatar(name = artist.name, photoUrl = artistImg, size = 48.dp)
                            // The weight makes the text column take the space left between the
                            // avatar and the chevron, so long names ellipsize rather than push the
                            // chevron out.
                            Column(verticalArrangement = Arrangement.spacedBy(3.dp), modifier = Modifier.weight(1f)) {
                                Text(artist.name, style = MirageType.bodySemibold, color = MirageColors.textPrimary, maxLines = 2, overflow = TextOverflow.Ellipsis)
                                if (artist.genres.isNotEmpty()) {
                                    // Genres are joined with a middle dot, so ["House", "Techno"]
                                    // shows as "House · Techno".
                                    Text(artist.genres.joinToString(" · "), style = MirageType.detail, color = MirageColors.textSecondary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                }
                            }
                            Icon(Icons.Rounded.ChevronRight, null, Modifier.size(18.dp), tint = MirageColors.textSecondary)
                        }
                    }
                }
            }
        }

        // Friends there now
        if (index.placedStage(set) != null) {
            // This section appears only when placedStage returns a stage for the set. With no
            // friends matched, a placeholder card is shown instead of hiding the heading.
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Friends there now", style = MirageType.heading, color = MirageColors.textPrimary)
                if (friendsHere.isEmpty()) {
                    GlassCard(modifier = Modifier.fillMaxWidth(), cornerRadius = 22.dp, padding = 18.dp, interactive = false) {
                        Text("No friend positions at this stage right now.", style = MirageType.detail, color = MirageColors.textSecondary)
                    }
                } else {
                    for ((pos, friend) in friendsHere) {
                        // The age comes from the friend's position. When AgeFormatting judges it
                        // stale, the whole card is drawn at 0.68 alpha and the avatar gets its
                        // stale flag too.
                        val age = context.ageOf(pos)
                        val stale = AgeFormatting.isStale(age)
                        GlassCard(
                            modifier = Modifier
                                .fillMaxWidth()
                                .alpha(if (stale) 0.68f else 1f),
                            cornerRadius = 22.dp,
                            padding = 14.dp,
                            interactive = false,
                        ) {
                            Row(
                                modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 48.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(14.dp),
                            ) {
                                Avatar(name = friend.name, photoUrl = friend.photoUrl, size = 48.dp, stale = stale)
                                Column(verticalArrangement = Arrangement.spacedBy(2.dp), modifier = Modifier.weight(1f)) {
                                    Text(friend.name, style = MirageType.bodySemibold, color = MirageColors.textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    // The label gets both the position age and context.ageNow, the
                                    // millisecond reference it is measured against.
                                    AgeLabel(ageSeconds = age, now = context.ageNow)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The outer full-width row uses Start arrangement, so the pill hugs its content at the left edge
 * rather than stretching. Padding is applied after clickable, so the horizontal padding is part of
 * the tap area, and the 44dp minimum height keeps the target tall enough even for a short label.
 */
@Composable
fun ScheduleBackHeader(label: String, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Row(
            modifier = Modifier
                .defaultMinSize(minHeight = 44.dp)
                .mirageGlass(shape = CircleShape, style = GlassStyle.button)
                .clickable(role = Role.Button, onClick = onClick)
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Icon(Icons.Rounded.ChevronLeft, null, Modifier.size(20.dp), tint = MirageColors.textPrimary)
            Text(label, style = MirageType.bodyMedium, color = MirageColors.textPrimary, maxLines = 1)
        }
    }
}
