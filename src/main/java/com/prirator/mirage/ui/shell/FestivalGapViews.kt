/*
 * The views a festival tab shows while no pack is on screen (no festival, can't reach the
 * server), and the festival header pieces the tabs share: the festival title button, the ended
 * badge and the "you're at another festival" bar.
 */
package com.prirator.mirage.ui.shell

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material.icons.rounded.Event
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.prirator.mirage.LocalAppServices
import com.prirator.mirage.ui.components.EmptyState
import com.prirator.mirage.ui.components.GlassButton
import com.prirator.mirage.ui.components.ScreenScaffold
import com.prirator.mirage.ui.glass.GlassStyle
import com.prirator.mirage.ui.glass.mirageGlass
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageType
import kotlinx.coroutines.launch

/** No festival is running or chosen: browse the list, fetch it again, or download the next pack. */
@Composable
fun NoFestivalView(title: String, onOpenFestivals: () -> Unit) {
    val services = LocalAppServices.current
    val scope = rememberCoroutineScope()
    val current by services.packs.currentFestival.collectAsState()
    val refreshing = remember { mutableStateOf(false) }
    ScreenScaffold(title = title) {
        Spacer(Modifier.height(24.dp))
        EmptyState(Icons.Rounded.Event, "No festival right now", "Pick a festival to see its map and schedule.") {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                GlassButton("Browse festivals", primary = true, onClick = onOpenFestivals)
                // A festival the store would pull but whose pack isn't on disk yet.
                current?.let { festival ->
                    GlassButton("Download ${festival.name}", onClick = {
                        scope.launch { refreshPackDownload(services.packs, festival) }
                    })
                }
                GlassButton("Refresh", loading = refreshing.value, onClick = {
                    refreshing.value = true
                    scope.launch { noFestivalRefresh(services.packs, refreshing) }
                })
            }
        }
    }
}

/** The festival list never came back: say so and offer a full refresh. */
@Composable
fun CantReachView(title: String) {
    val services = LocalAppServices.current
    val scope = rememberCoroutineScope()
    val trying = remember { mutableStateOf(false) }
    ScreenScaffold(title = title) {
        Spacer(Modifier.height(24.dp))
        EmptyState(Icons.Rounded.CloudOff, "Can't reach Mirage", "Check your connection and try again.") {
            GlassButton("Try again", primary = true, loading = trying.value, onClick = {
                trying.value = true
                scope.launch { cantReachRefresh(services, trying) }
            })
        }
    }
}

/** The festival's name as a button that opens the festival list. */
@Composable
fun FestivalTitleButton(name: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Row(
        modifier.clickable(role = Role.Button, onClick = onClick),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            name,
            Modifier.weight(1f, fill = false),
            style = MirageType.heading,
            color = MirageColors.textPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Icon(Icons.Rounded.KeyboardArrowDown, "Choose festival", Modifier.size(20.dp), MirageColors.textSecondary)
    }
}

/** A small capsule saying the festival is over. */
@Composable
fun EndedBadge(text: String) {
    Text(
        text,
        Modifier
            .mirageGlass(CircleShape, GlassStyle.button, interactive = false)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        style = MirageType.pill,
        color = MirageColors.amber,
        maxLines = 1,
    )
}

/** Tells the user they're on the grounds of another festival, with a tap to show it. */
@Composable
fun AtElsewhereBar(festivalName: String, onShow: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .mirageGlass(RoundedCornerShape(16.dp), GlassStyle.button)
            .clickable(role = Role.Button, onClick = onShow)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "You're at $festivalName",
            Modifier.weight(1f),
            style = MirageType.bodyMedium,
            color = MirageColors.textPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text("Show", style = MirageType.pill, color = MirageColors.aqua)
    }
}
