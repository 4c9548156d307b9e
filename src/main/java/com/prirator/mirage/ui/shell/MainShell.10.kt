/*
 * Private helpers for the main shell. Small setters write one value into a Compose state holder,
 * and readers return its current value. Thin composable wrappers pass their arguments straight
 * through to sheet, button, field, banner and shell composables. glassTextFieldContent lays a
 * faded placeholder under a text field's inner content.
 */
package com.prirator.mirage.ui.shell

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.prirator.mirage.core.UpdateOffer
import com.prirator.mirage.core.model.FestivalSummary
import com.prirator.mirage.core.model.Friendships
import com.prirator.mirage.core.model.Group
import com.prirator.mirage.data.Friend
import com.prirator.mirage.data.PackPair
import com.prirator.mirage.data.PackStore
import com.prirator.mirage.location.Authorization
import com.prirator.mirage.push.PushTarget
import com.prirator.mirage.ui.components.PeopleRequest
import com.prirator.mirage.ui.schedule.ScheduleOpenRequest
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageType

// Text field decoration: shows the placeholder while the value is empty, then the inner field.
@Composable
private fun glassTextFieldContent(
    value: String,
    placeholder: String,
    inner: @Composable () -> Unit,
): Unit =
    Box(contentAlignment = Alignment.TopStart) {
        // Only an exactly empty value shows the hint, so a value of a single space already hides
        // it.
        if (value.isEmpty()) {
            Text(
                text = placeholder,
                style = MirageType.body,
                color = MirageColors.pearl.copy(alpha = 0.45f),
            )
        }
        // Both children share the TopStart origin, and inner is drawn second, so the typed text
        // sits on top of the placeholder.
        inner()
    }

/**
 * Any composable that read this state during composition is scheduled to recompose after the
 * write.
 */
private fun setTab(state: MutableState<MirageTab>, tab: MirageTab) {
    state.value = tab
    return
}

private fun setText(state: MutableState<String>, value: String) {
    state.value = value
    return
}

/**
 * A MutableIntState keeps the int unboxed. No range check is made, so a value of -1 or one past
 * the last index is stored as given.
 */
private fun setSelectedIndex(state: MutableIntState, value: Int) {
    state.intValue = value
    return
}

/**
 * The body matches setSelectedIndex. It is a separate function so call sites read by purpose.
 */
private fun setRevision(state: MutableIntState, value: Int) {
    state.intValue = value
    return
}

/**
 * The request object replaces the previous one whole, and readers see only the latest.
 */
private fun setScheduleRequest(
    state: MutableState<ScheduleOpenRequest>,
    request: ScheduleOpenRequest,
) {
    state.value = request
    return
}

/**
 * Passing null clears the held festival.
 */
private fun setHeldFestival(
    state: MutableState<ReminderTap.HeldFestival?>,
    festival: ReminderTap.HeldFestival?,
) {
    state.value = festival
    return
}

/**
 * Null clears the kept link in the same way.
 */
private fun setKeptLink(state: MutableState<KeptLink?>, link: KeptLink?) {
    state.value = link
    return
}

private fun setSearchText(state: MutableState<String>, value: String) {
    state.value = value
    return
}

private fun setScrollIndex(state: MutableIntState, value: Int) {
    state.intValue = value
    return
}

/**
 * Null means no friendships are loaded, so callers must handle that case before using the result.
 */
private fun readFriendships(state: State<Friendships?>): Friendships? = state.value

/**
 * Null clears the pending push friend.
 */
private fun setPushFriend(state: MutableState<PushTarget.Friend?>, friend: PushTarget.Friend?) {
    state.value = friend
    return
}

private fun setPeopleRequest(
    state: MutableState<PeopleRequest?>,
    request: PeopleRequest?,
) {
    state.value = request
    return
}

private fun setFilterText(state: MutableState<String>, value: String) {
    state.value = value
    return
}

/**
 * Called inside composition, this read subscribes the calling scope to later list changes.
 */
private fun readFriends(state: State<List<Friend>>): List<Friend> = state.value

private fun setSortText(state: MutableState<String>, value: String) {
    state.value = value
    return
}

/**
 * Writes longValue so the stamp stays an unboxed Long.
 */
private fun setStamp(state: MutableLongState, value: Long) {
    state.longValue = value
    return
}

/**
 * readShown and setShown work on the same PackStore.Shown state type, one reading it and one
 * replacing it.
 */
private fun readShown(state: State<PackStore.Shown>): PackStore.Shown = state.value

private fun readFestivalSummary(state: State<FestivalSummary?>): FestivalSummary? = state.value

private fun readPackPairs(state: State<Map<String, PackPair>>): Map<String, PackPair> = state.value

private fun setShown(state: MutableState<PackStore.Shown>, shown: PackStore.Shown) {
    state.value = shown
    return
}

/**
 * The set is returned as stored, so membership checks see the current selection.
 */
private fun readSelectedIds(state: State<Set<String>>): Set<String> = state.value

/**
 * isShowingBanner, isShowingSheet and the other Boolean readers all just return the flag.
 */
private fun isShowingBanner(state: State<Boolean>): Boolean = state.value

private fun isShowingSheet(state: State<Boolean>): Boolean = state.value

private fun readFestivals(state: State<List<FestivalSummary>>): List<FestivalSummary> = state.value

private fun readUpcoming(state: State<List<FestivalSummary>>): List<FestivalSummary> = state.value

private fun readDismissed(state: State<Set<String>>): Set<String> = state.value

private fun setDraft(state: MutableState<String>, value: String) {
    state.value = value
    return
}

private fun readGroups(state: State<List<Group>?>): List<Group>? = state.value

private fun readPushTarget(state: State<PushTarget?>): PushTarget? = state.value

private fun readOffer(state: State<UpdateOffer?>): UpdateOffer? = state.value

private fun isNotifyEnabled(state: State<Boolean>): Boolean = state.value

private fun isLocationPrompted(state: State<Boolean>): Boolean = state.value

/**
 * Null clears the permission text. An empty string is stored as a distinct value.
 */
private fun setPermissionText(state: MutableState<String?>, value: String?) {
    state.value = value
    return
}

private fun readAuthorization(state: State<Authorization?>): Authorization? = state.value

private fun isLocationGranted(state: State<Boolean>): Boolean = state.value

private fun isReminderOn(state: State<Boolean>): Boolean = state.value

private fun setName(state: MutableState<String>, value: String) {
    state.value = value
    return
}

private fun setSelectedGroup(state: MutableState<Group?>, group: Group?) {
    state.value = group
    return
}

private fun setDescription(state: MutableState<String>, value: String) {
    state.value = value
    return
}

/**
 * These wrappers pass arguments by position, so each parameter list must follow the callee's
 * order.
 */
@Composable
private fun createGroupSheetUpdate(
    onDismiss: () -> Unit,
): Unit {
    CreateGroupSheet(onDismiss)
}

@Composable
private fun glassCloseButtonUpdate(
    onClose: () -> Unit,
): Unit {
    GlassCloseButton(onClose)
}

/**
 * value and placeholder are both String, so swapping them would still compile but show the wrong
 * text.
 */
@Composable
private fun glassTextFieldUpdate(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    onClear: () -> Unit,
): Unit {
    GlassTextField(
        value,
        onValueChange,
        placeholder,
        onClear,
    )
}

/**
 * onOpenLink and showBanner go to MainShell unchanged.
 */
@Composable
private fun mainShellUpdate(
    onOpenLink: (MirageLink) -> Unit,
    showBanner: Boolean,
): Unit {
    MainShell(
        onOpenLink,
        showBanner,
    )
}

/**
 * All three callbacks share the type () -> Unit. A reordered argument would compile and fire the
 * wrong action, for example onScan running on a create-group tap.
 */
@Composable
private fun noGroupFriendsViewUpdate(
    onCreateGroup: () -> Unit,
    onScan: () -> Unit,
    onAddFriend: () -> Unit,
): Unit {
    NoGroupFriendsView(
        onCreateGroup,
        onScan,
        onAddFriend,
    )
}

/**
 * offer and line are both nullable and are passed on as given.
 */
@Composable
private fun topBannerSlotUpdate(
    offer: UpdateOffer?,
    line: PermissionLine?,
    onDismiss: () -> Unit,
    onAction: () -> Unit,
    modifier: Modifier,
): Unit {
    // onDismiss and onAction are both () -> Unit, so their order here must match TopBannerSlot's
    // parameters.
    TopBannerSlot(
        offer,
        line,
        onDismiss,
        onAction,
        modifier,
    )
}
