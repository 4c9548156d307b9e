/*
 * The Me tab: the profile header (opens the edit-profile sheet), festival cards, the watched sets
 * of the shown festival, crews, events, and the way to settings. CrewScreen and the settings
 * screen are pushed over the tab; onDetent reports true while one is shown.
 */
package com.prirator.mirage.ui.me

import android.graphics.Bitmap
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.prirator.mirage.LocalAppServices
import com.prirator.mirage.core.logic.MatchedMedia
import com.prirator.mirage.core.logic.MeLogic
import com.prirator.mirage.core.model.BlockedUser
import com.prirator.mirage.core.model.CompanionTime
import com.prirator.mirage.data.MirageLink
import com.prirator.mirage.ui.components.Avatar
import com.prirator.mirage.ui.components.GlassButton
import com.prirator.mirage.ui.components.GlassCard
import com.prirator.mirage.ui.components.LazyScreenScaffold
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageType
import kotlinx.coroutines.launch
import java.time.Instant

/**
 * Builds the Me tab from many app-service flows, each collected as Compose state so any change
 * recomposes the tab. The festival cards are derived on each recomposition from the pack pairs and
 * stats. Companions are fetched per festival by produceState and named from friends and crew
 * members. Local flags decide what sits over the tab: crewId pushes CrewScreen, showSettings
 * pushes the settings screen, and showEditProfile opens the profile sheet. Only the first two
 * drive onDetent. Sign-out and account deletion run in the tab's coroutine scope, with a flag for
 * each that keeps its button loading.
 */
@Composable
fun MeTab(
    onOpenInvite: () -> Unit,
    onDetent: (Boolean) -> Unit,
    onBrowsePacks: () -> Unit,
    onSelectFeaturedPack: (String) -> Unit,
    onLink: (String) -> Unit,
    onProfileSearchQueryChange: (String) -> Unit,
    onPickPack: (String) -> Unit,
    onProfileOpen: () -> Unit,
    onAddEvent: () -> Unit,
) {
    // Everything the tab reads or calls goes through this app-wide service holder.
    val services = LocalAppServices.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // While me is null, the profile card and the edit sheet are both skipped.
    val me by services.session.me.collectAsState()
    val pairs by services.packs.pairs.collectAsState()
    val current by services.packs.currentPair.collectAsState()
    // Keyed by pack id; a pack with stats gets a card even when it has no festival card of its
    // own.
    val meStats by services.meStats.collectAsState()
    val storedMatches by services.photos.matches.collectAsState()
    val groups by services.groups.groups.collectAsState()
    val friendships by services.friendships.friendships.collectAsState()
    val gatherings by services.gatherings.gatherings.collectAsState()
    val invitations by services.gatherings.invitations.collectAsState()
    val inside by services.location.insideGrounds.collectAsState()
    // Only its message is used, and it is shown on the settings screen.
    val lastError by services.lastError.collectAsState()

    // A non-null id pushes CrewScreen for that crew over the tab.
    var crewId by remember { mutableStateOf<String?>(null) }
    var showSettings by remember { mutableStateOf(false) }
    var showEditProfile by remember { mutableStateOf(false) }
    // Kept as state objects rather than delegated, so the sign-out and delete helpers receive the
    // state itself and can reset it.
    val isSigningOut = remember { mutableStateOf(false) }
    val isDeletingAccount = remember { mutableStateOf(false) }
    // Filled from the server each time settings opens, and empty before that.
    var blockedUsers by remember { mutableStateOf<List<BlockedUser>>(emptyList()) }
    // Remembered here rather than inside the watched item, so it outlives the lazy item when that
    // item scrolls out of view.
    val watchedState = remember { WatchedSetsState() }

    // Only the crew screen and settings count as pushed; the edit-profile sheet is a dialog and
    // does not.
    val pushed = crewId != null || showSettings
    // Keyed on pushed, so each change disposes the old effect and reports the new value. The
    // handler from OnPushedChangeDispose also runs when the tab leaves composition.
    DisposableEffect(pushed) {
        onDetent(pushed)
        OnPushedChangeDispose(onDetent)
    }

    // Festivals with a card or stats, newest first; companions resolved to names through friends
    // and crew members, unknown ones kept by id.
    val cardPacks = pairs.values.map { it.pack }
        .filter { it.card != null || meStats.containsKey(it.id) }
        .sortedByDescending { it.startsAt }
    // Keyed on the list of card pack ids, so companions are fetched again only when that list
    // changes. Until the first fetch finishes, the map is empty and the cards show no companions.
    val companionTimes by produceState(emptyMap<String, List<CompanionTime>>(), cardPacks.map { it.id }) {
        // Packs are fetched one after another, and a failing fetch gives that pack an empty list
        // without affecting the others.
        value = cardPacks.associate { pack ->
            pack.id to runCatching { services.friends.companions(pack.id) }.getOrDefault(emptyList())
        }
    }
    // associateBy keeps the last entry per id, so a person who is both a friend and a crew member
    // takes the crew member's record.
    val people = (friendships.friends.map { it.user } + groups.flatMap { it.members }).associateBy { it.id }
    // Rebuilt on every recomposition, and cardImageFile is always null here.
    val entries = cardPacks.map { pack ->
        FestivalCardEntry(
            pack = pack,
            card = pack.card,
            cardImageFile = null,
            stats = meStats[pack.id]?.stats,
            companions = companionTimes[pack.id].orEmpty().map { c ->
                val person = people[c.id]
                // An unknown companion shows its id as the name with no photo; for example, a
                // companion "u7" with no friend or member match is labelled "u7".
                CompanionDisplay(c.id, person?.name ?: c.id, person?.photoUrl, c.seconds)
            },
            showsGroundsLine = pack.id in inside,
        )
    }

    LazyScreenScaffold(
        title = "Me",
        trailing = {
            IconButton(onClick = { showSettings = true }) {
                Icon(Icons.Filled.Settings, contentDescription = "Settings", tint = MirageColors.textPrimary)
            }
        },
    ) {
        me?.let { profile ->
            item("profile") {
                // A tap anywhere on the card opens the edit-profile sheet.
                GlassCard(Modifier.fillMaxWidth().clickable { showEditProfile = true }, tag = "me-profile") {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                        Avatar(name = profile.name.orEmpty(), photoUrl = profile.photoUrl, size = 64.dp)
                        Column(Modifier.weight(1f)) {
                            Text(profile.name.orEmpty(), style = MirageType.heading, color = MirageColors.textPrimary)
                            Text("Edit profile", style = MirageType.detail, color = MirageColors.textSecondary)
                        }
                    }
                }
            }
        }
        item("people") {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Column(Modifier.weight(1f)) { GlassButton("Invite", Icons.Filled.PersonAdd, onClick = onOpenInvite) }
                Column(Modifier.weight(1f)) {
                    // The search query is cleared first, so the profile search opens empty.
                    GlassButton("Find people", Icons.Filled.Search, onClick = {
                        onProfileSearchQueryChange("")
                        onProfileOpen()
                    })
                }
            }
        }
        // The prefix keeps card keys apart from the fixed keys such as "profile" and "browse".
        items(entries, key = { "card-${it.id}" }) { entry ->
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                FestivalCardView(entry, Modifier.fillMaxWidth())
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Both buttons hand the entry id to the caller: Schedule as the featured pack
                    // and Map as the picked pack.
                    Column(Modifier.weight(1f)) { GlassButton("Schedule", onClick = { onSelectFeaturedPack(entry.id) }) }
                    Column(Modifier.weight(1f)) { GlassButton("Map", Icons.Filled.Map, onClick = { onPickPack(entry.id) }) }
                }
            }
        }
        item("browse") { GlassButton("Browse festivals", onClick = onBrowsePacks) }
        // Watched sets appear only for the current pack, and only once stats exist for it.
        current?.let { pair ->
            val result = meStats[pair.pack.id]
            if (result != null) {
                item("watched") {
                    // Each stored match for the pack is copied field by field into MatchedMedia; a
                    // pack with no stored matches gives an empty list.
                    val matches = storedMatches[pair.pack.id].orEmpty().map {
                        MatchedMedia(it.assetId, it.setId, it.zoneId, it.stageId, it.createdAt, it.isVideo)
                    }
                    WatchedSetsSection(
                        result.watched, pair.pack, pair.schedule, matches,
                        loadThumbnail = { id, px -> services.photos.thumbnail(id, px) },
                        state = watchedState,
                    )
                }
            }
        }
        // The crews heading is left out entirely when there are no groups.
        if (groups.isNotEmpty()) {
            item("crews") {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("Crews", style = MirageType.heading, color = MirageColors.textPrimary)
                    // Tapping a crew sets crewId, which pushes CrewScreen and makes onDetent
                    // report true.
                    groups.forEach { group ->
                        GlassCard(Modifier.fillMaxWidth().clickable { crewId = group.id }, cornerRadius = 20.dp, padding = 14.dp, tag = "me-crew-${group.id}") {
                            Column {
                                Text(group.name, style = MirageType.bodyMedium, color = MirageColors.textPrimary)
                                Text(MeLogic.memberCountText(group.members.size), style = MirageType.detail, color = MirageColors.textSecondary)
                            }
                        }
                    }
                }
            }
        }
        // now is taken when this item composes, so event timing updates only when the item
        // recomposes.
        item("events") {
            // Opening an event follows its code through onLink, and joining passes its string to
            // onLink unchanged.
            EventsSection(
                gatherings = gatherings,
                invitations = invitations,
                inside = inside,
                now = Instant.now(),
                myId = me?.id,
                onOpen = { g, _ -> onLink(g.code) },
                onJoin = onLink,
                onAddEvent = onAddEvent,
            )
        }
    }

    // Drawn after the scaffold so it sits over the list. Opening a member sets the profile search
    // to that member's name, or to empty text when the member is unknown, and then opens the
    // search.
    crewId?.let { id ->
        CrewScreen(id, onBack = { crewId = null }, onOpenMember = { userId ->
            onProfileSearchQueryChange(people[userId]?.name.orEmpty())
            onProfileOpen()
        })
    }
    // Copied to a local because a delegated property can't be smart-cast after the null check.
    val profile = me
    if (showEditProfile && profile != null) {
        // The sheet already closes without saving when nothing changed, so here setName runs only
        // for a new name and setPhoto only for a picked photo. Any exception from either goes back
        // to the sheet's error line.
        EditProfileSheet(
            profile,
            onSave = { name: String, bitmap: Bitmap? ->
                if (name != profile.name) services.session.setName(name)
                bitmap?.let { services.session.setPhoto(it) }
            },
            onDismiss = { showEditProfile = false },
        )
    }
    if (showSettings) {
        // Runs each time settings opens, and a failed fetch keeps the previous list.
        LaunchedEffect(Unit) { blockedUsers = runCatching { services.api.blocks().users }.getOrDefault(blockedUsers) }
        // Sign-out and delete each set their flag before launching, so the button shows loading at
        // once. Each helper gets a lambda that reports success as a Boolean.
        MeSettingsScreen(
            errorMessage = lastError?.message,
            blockedUsers = blockedUsers,
            onUnblock = { id -> blockedUsers = services.api.unblock(id).users },
            locationLog = services.location.log,
            onOpenPrivacy = { openWebPage(context, MirageLink.PRIVACY_URL) },
            onOpenSupport = { openWebPage(context, "https://${MirageLink.HOST}/support") },
            onOpenTerms = { openWebPage(context, MirageLink.TERMS_URL) },
            isSigningOut = isSigningOut.value,
            isDeletingAccount = isDeletingAccount.value,
            onSignOut = {
                isSigningOut.value = true
                scope.launch { meScreenSignOut({ runCatching { meTabSignOut(services) }.isSuccess }, isSigningOut) }
            },
            onDeleteAccount = {
                isDeletingAccount.value = true
                scope.launch { meScreenDeleteAccount({ runCatching { meTabDeleteAccount(services) }.isSuccess }, isDeletingAccount) }
            },
            onDismiss = { showSettings = false },
        )
    }
}
