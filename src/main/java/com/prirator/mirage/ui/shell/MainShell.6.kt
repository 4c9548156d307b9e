/*
 * Private composable helpers for the main shell. They choose what to show when no festival pack is
 * ready, clear a sheet or banner flag before passing a picked link on, open the schedule on a held
 * festival's route, show live friend directions, and stack an update banner above a permission
 * line. The caller owns all the State and MutableState values. Helpers read them during
 * composition and write them only from callbacks.
 */
package com.prirator.mirage.ui.shell

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prirator.mirage.core.UpdateOffer
import com.prirator.mirage.core.model.FestivalSummary
import com.prirator.mirage.data.MirageLink
import com.prirator.mirage.data.PackPair
import com.prirator.mirage.data.PackStore
import com.prirator.mirage.ui.friends.LiveFriendDirection
import com.prirator.mirage.ui.schedule.ScheduleOpenRequest
import com.prirator.mirage.ui.schedule.ScheduleOpenTarget
import com.prirator.mirage.ui.schedule.ScheduleTab

// ── Festival gap routing ────────────────────────────────────────────────────────

/** The festival gap view — no festival / can't reach / loading. */
@Composable
private fun festivalGap(
    fullLinkSheetPresented: MutableState<Boolean>,
    showNoFestivalBanner: State<Boolean>,
    showCantReachBanner: State<Boolean>,
    title: String,
) {
    // The no-festival view takes precedence over the can't-reach view. When neither flag is set,
    // the loading view is shown instead, with null as its second argument.
    if (showNoFestivalBanner.value) {
        // The lambda is remembered against the state object, so it stays the same across
        // recompositions and is rebuilt only if a different MutableState is passed in.
        val onOpenSheet = remember(fullLinkSheetPresented) { { fullLinkSheetPresented.value = true } }
        NoFestivalView(title, onOpenSheet)
    } else if (showCantReachBanner.value) {
        CantReachView(title)
    } else {
        PackLoadingView(title, null)
    }
}

/** Selecting a link hides the sheet before the link is passed on. */
private fun linkSelectedHidingSheet(
    fullLinkSheetPresented: MutableState<Boolean>,
    onLinkSelected: (MirageLink) -> Unit,
    link: MirageLink,
) {
    // The flag is cleared before the callback runs, so onLinkSelected already sees the sheet
    // marked hidden.
    fullLinkSheetPresented.value = false
    onLinkSelected(link)
}

/** Selecting a link hides the banner before the link is passed on. */
private fun linkSelectedHidingBanner(
    bannerShown: MutableState<Boolean>,
    onLinkSelected: (MirageLink) -> Unit,
    link: MirageLink,
) {
    // Same order as the sheet variant: the banner flag is false before the link reaches
    // onLinkSelected.
    bannerShown.value = false
    onLinkSelected(link)
}

/**
 * The schedule's layer for the currently-held festival, opened on the festival's route. Closing it clears
 * [scheduleLayerFor].
 */
@Composable
private fun festivalSchedule(
    held: ReminderTap.HeldFestival,
    current: PackPair,
    status: PackStore.Phase,
    scheduleLayerFor: MutableState<ReminderTap.HeldFestival?>,
) {
    // Keying on the held festival drops the remembered lambdas and the ScheduleTab state whenever
    // a different festival is held.
    key(held) {
        val onSelect = remember { { _: String -> } }
        // A new request with id 0 targeting the held festival's route is built on every
        // recomposition.
        val request = ScheduleOpenRequest(0, ScheduleOpenTarget.Route(held.route))
        // Consuming the open request is what closes the layer, because setting scheduleLayerFor to
        // null is the close path.
        val onClose = remember { { scheduleLayerFor.value = null } }
        ScheduleTab(current, status, onSelect, openRequest = request, onOpenRequestConsumed = onClose)
    }
}

/** The live friend-directions section for the current festival; dismissing it clears the selected friend. */
@Composable
private fun liveFriendSection(
    paletteId: String,
    currentFestival: State<FestivalSummary?>,
    friendSelectedForDirections: MutableState<String?>,
) {
    // With no current festival, a null id is passed to the directions view.
    val festivalId = currentFestival.value?.id
    val onDismiss = remember { { friendSelectedForDirections.value = null } }
    LiveFriendDirection(festivalId, paletteId, onDismiss)
}

// ── Top banner slot ─────────────────────────────────────────────────────────────

@Composable
private fun TopBannerSlot(
    banner: UpdateOffer?,
    permissionLine: PermissionLine?,
    onCloseBanner: () -> Unit,
    onFixLocation: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The column stacks the banner above the permission line, and either one may be absent.
    Column(modifier.fillMaxWidth()) {
        if (banner != null) {
            UpdateBanner(
                banner,
                onCloseBanner,
                Modifier.padding(
                    start = 16.dp,
                    top = 6.dp,
                    end = 16.dp,
                    // Only leave a gap below when no permission line follows.
                    bottom = (if (permissionLine == null) 8f else 0f).dp,
                ),
            )
        }
        // The permission line is shown whether or not a banner is present.
        if (permissionLine != null) {
            PermissionLineView(permissionLine, onFixLocation)
        }
    }
}
