/*
 * Hosts the app's four top-level tabs inside a Scaffold and switches between them using a
 * selected-tab state that the caller may supply. It collects the pack and friend flows from
 * `services` and derives the active festival pack pair. It then shows either the selected tab's
 * content or a festival-gap placeholder while no pair and phase are loaded. Tabs report back
 * through callbacks that set local flags, set a pack id for the Map tab, or ask `services.packs`
 * to choose a pack. The local `select` clears carried-over selections before it switches tabs.
 */
package com.prirator.mirage.ui.shell

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.prirator.mirage.AppServices
import com.prirator.mirage.core.model.Friendships
import com.prirator.mirage.data.MirageLink
import com.prirator.mirage.ui.friends.FriendsTab
import com.prirator.mirage.ui.map.MapTab
import com.prirator.mirage.ui.me.MeTab
import com.prirator.mirage.ui.schedule.ScheduleOpenRequest
import com.prirator.mirage.ui.schedule.ScheduleTab

/**
 * `selectedTabState` defaults to a remembered state that starts on Friends. Passing one in lets a
 * caller read or change the tab from outside this composable.
 */
@Composable
fun MainShell(
    services: AppServices,
    selectedTabState: MutableState<MirageTab> = remember { mutableStateOf(MirageTab.Friends) },
    onLink: (MirageLink.Event) -> Unit = {},
) {
    // Because this is delegated with `by`, every assignment to `selectedTab` writes into
    // `selectedTabState`, so a caller-owned state sees each switch.
    var selectedTab by selectedTabState
    // These flags and selections live in `remember`, so they survive recomposition but start over
    // if MainShell leaves the composition.
    var friendsPanelOpen by remember { mutableStateOf(false) }
    var inviteOpen by remember { mutableStateOf(false) }
    var festivalGapOpen by remember { mutableStateOf(false) }
    var profileOpen by remember { mutableStateOf(false) }
    var packSheetOpen by remember { mutableStateOf(false) }
    var dismissed by remember { mutableStateOf(false) }
    var mapFilterOpen by remember { mutableStateOf(false) }
    var selectedFriendId by remember { mutableStateOf<String?>(null) }
    var selectedPackId by remember { mutableStateOf("") }
    var selectedDay by remember { mutableStateOf("") }
    var profileSearchQuery by remember { mutableStateOf("") }
    var scheduleRequest by remember { mutableStateOf<ScheduleOpenRequest?>(null) }
    var friendCount by remember { mutableIntStateOf(0) }
    var mapTabIndex by remember { mutableIntStateOf(0) }

    // Each `collectAsState` reads the flow's current value first and recomposes MainShell whenever
    // that flow emits.
    val packState by services.packs.state.collectAsState()
    val groups by services.friends.groups.collectAsState()
    val friendships by services.friends.friendships.collectAsState()
    val packsLoading by services.packs.loading.collectAsState()
    val packsFailed by services.packs.failed.collectAsState()

    val activePair = packState.pair
    val summary = packState.summary
    // Keep all per-pack state keyed by festival so switching
    // festivals rebuilds it fresh.
    val pairKey = activePair?.let { "${it.map.festivalId}-${it.schedule.festivalId}" }

    // Switches to a tab, clearing the selections carried over from the previous one.
    fun select(tab: MirageTab) {
        // Resetting these before setting the tab stops the new tab from opening on a pack,
        // schedule request, friend or day chosen elsewhere.
        selectedPackId = ""
        scheduleRequest = null
        selectedFriendId = null
        selectedDay = ""
        selectedTab = tab
    }

    Scaffold { scaffoldPadding ->
        Box(Modifier.fillMaxSize().padding(scaffoldPadding)) {
            // Map and Schedule both need `phase` non-null in addition to a loaded pair, and fall
            // back to the festival gap otherwise.
            val phase = packState.phase

            // Shown in a festival tab while no pack pair is loaded yet.
            @Composable
            fun festivalGap(tabName: String) {
                // The loading and failed flags come from the collected pack flows, so the
                // placeholder updates as they change.
                FestivalGap(
                    tabName = tabName,
                    loading = packsLoading,
                    failed = packsFailed,
                    onPickFestival = { festivalGapOpen = true },
                )
            }

            when (selectedTab) {
                MirageTab.Friends -> {
                    // The empty-state view appears only when there are no groups and the
                    // friendships equal `Friendships.EMPTY`. If either has content, FriendsTab is
                    // shown.
                    if (groups.isEmpty() && friendships == Friendships.EMPTY) {
                        NoGroupFriendsView(
                            onFindFriends = { friendsPanelOpen = true },
                            onInvite = { inviteOpen = true },
                            onCreateGroup = { festivalGapOpen = true },
                        )
                    } else {
                        FriendsTab(
                            onOpenSearch = { friendsPanelOpen = true },
                            onInviteFriend = { inviteOpen = true },
                            onOpenCreateGroup = { festivalGapOpen = true },
                            selectedFriendId = selectedFriendId,
                            onClearFriend = { selectedFriendId = null },
                            groupCount = groups.size,
                            selectedDay = selectedDay,
                            onDetent = { dismissed = it },
                        )
                    }
                }
                MirageTab.Map -> {
                    if (activePair != null && phase != null) {
                        // Keying on `pairKey` throws away MapTab's remembered state when the
                        // festival pair changes, so it starts fresh for the new festival.
                        key(pairKey) {
                            // `selectedPackId` reaches MapTab here. It is set from the Schedule
                            // tab and reset by `select`.
                            MapTab(
                                pair = activePair,
                                phase = phase,
                                selectedPackId = selectedPackId,
                                onDetent = { dismissed = it },
                                onFilterOpenChange = { open -> mapFilterOpen = open },
                                mapTabIndex = mapTabIndex,
                                onProfileOpen = { profileOpen = true },
                                summary = summary,
                                onPickPack = { services.packs.choose(it) },
                            )
                        }
                    } else festivalGap("Map")
                }
                MirageTab.Schedule -> {
                    if (activePair != null && phase != null) {
                        key(pairKey) {
                            // ScheduleTab gets the same `key` treatment as MapTab, for the same
                            // reason.
                            ScheduleTab(
                                pair = activePair,
                                phase = phase,
                                onMapPackId = { packId ->
                                    selectedPackId = packId
                                    selectedTab = MirageTab.Map
                                },
                                onDetent = { dismissed = it },
                                openRequest = scheduleRequest,
                                onProfileOpen = { profileOpen = true },
                                summary = summary,
                                onPickPack = { services.packs.choose(it) },
                            )
                        }
                    } else festivalGap("Schedule")
                }
                // The Me tab needs no loaded pack, so it has no festival-gap fallback.
                MirageTab.Me -> MeTab(
                    onOpenInvite = { inviteOpen = true },
                    onDetent = { dismissed = it },
                    onBrowsePacks = { packSheetOpen = true },
                    onSelectFeaturedPack = { id ->
                        services.packs.choose(id)
                        select(MirageTab.Schedule)
                    },
                    onLink = { onLink(MirageLink.Event(it)) },
                    onProfileSearchQueryChange = { profileSearchQuery = it },
                    onPickPack = { id ->
                        services.packs.choose(id)
                        select(MirageTab.Map)
                    },
                    onProfileOpen = { profileOpen = true },
                )
            }
        }
    }
}
