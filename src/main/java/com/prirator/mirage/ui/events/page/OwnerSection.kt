/*
 * Draws the owner's controls for one event and runs each control's server call. OwnerSection shows
 * its buttons only while the event is open and not ended; Delete is always shown. Every action
 * goes through one shared busy flag, so only one call runs at a time. A failure is stored with the
 * action or part it came from, so its message appears under that control only; a failure that
 * `lineAfter` turns into null shows nothing. Edit and Remove guest open full-screen sheets, each
 * with its own scope and progress state.
 */
package com.prirator.mirage.ui.events.page

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.prirator.mirage.LocalAppServices
import com.prirator.mirage.core.logic.EventLabels
import com.prirator.mirage.core.logic.EventSpan
import com.prirator.mirage.core.logic.EventWriteSite
import com.prirator.mirage.core.logic.WhenChoice
import com.prirator.mirage.core.model.Gathering
import com.prirator.mirage.data.GatheringEdit
import com.prirator.mirage.ui.components.Avatar
import com.prirator.mirage.ui.components.GlassButton
import com.prirator.mirage.ui.components.GlassCard
import com.prirator.mirage.ui.components.LocalBottomBarInset
import com.prirator.mirage.ui.events.create.AreaStep
import com.prirator.mirage.ui.events.create.Line
import com.prirator.mirage.ui.events.create.WhenStep
import com.prirator.mirage.ui.events.create.lineAfter
import com.prirator.mirage.ui.me.FullScreenGlassDialog
import com.prirator.mirage.ui.shell.GlassCloseButton
import com.prirator.mirage.ui.shell.GlassTextField
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageType

import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/** The owner's actions on an event: edit, remove a guest, reset the link, end the event
 * and delete it. */
@Composable
fun OwnerSection(gathering: Gathering, now: Instant) {
    val ctx = LocalAppServices.current
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    // Holds the failed action with its message; only one failure is kept, so starting any action
    // clears the previous one.
    var failed by remember { mutableStateOf<Pair<OwnerAction, String>?>(null) }
    var showEdit by remember { mutableStateOf(false) }
    var showRemove by remember { mutableStateOf(false) }

    // An event that is closed or has an `endedAt` shows only the Delete button.
    val active = gathering.isOpen && gathering.endedAt == null

    // Runs one owner action in the composition's scope. That scope is cancelled when the section
    // leaves composition.
    fun act(which: OwnerAction, work: suspend () -> Unit) {
        // `busy` is shared by every button, so a tap on Delete while Reset link is running does
        // nothing.
        if (busy) return
        busy = true; failed = null
        scope.launch {
            try {
                // The inner try turns errors into a message. The outer finally clears `busy` even
                // on cancellation or when `lineAfter` itself throws.
                try {
                    work()
                } catch (e: CancellationException) {
                    // Rethrowing keeps cancellation from being shown as a failed action.
                    throw e
                } catch (e: Exception) {
                    // The last argument is true only for Delete. A null result leaves `failed`
                    // null, so no line is drawn.
                    failed = ctx.gatherings.lineAfter(gathering.id, e, EventWriteSite.Other, which == OwnerAction.Delete)
                        ?.let { which to it }
                }
            } finally { busy = false }
        }
    }

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (active) {
            MakeItYoursSection(gathering, now)
            GlassButton("Edit", onClick = { showEdit = true })
            // Shown only when there is at least one non-owner guest, since the sheet lists only
            // those.
            if (gathering.guests.any { !it.isOwner })
                GlassButton("Remove guest", onClick = { showRemove = true })
            GlassButton("Reset link", loading = busy, onClick = {
                act(OwnerAction.ResetLink) { resetGatheringLink(ctx, gathering) }
            })
            // Matches the stored action, so a Reset link failure never appears under End or
            // Delete.
            failed.takeIf { it?.first == OwnerAction.ResetLink }?.let { Line(it.second, MirageColors.pink) }

            GlassButton("End the event for good", loading = busy, onClick = {
                act(OwnerAction.End) { endGathering(ctx, gathering) }
            })
            failed.takeIf { it?.first == OwnerAction.End }?.let { Line(it.second, MirageColors.pink) }
        }

        /** Delete stays available once the event has ended. */
        GlassButton("Delete", loading = busy, onClick = {
            act(OwnerAction.Delete) { deleteGathering(ctx, gathering) }
        })

        failed.takeIf { it?.first == OwnerAction.Delete }?.let {
            /**
             * The delete failure line is the last thing in the section, so it is scrolled
             * into view, with room left for the bottom bar.
             */
            val undo = remember { BringIntoViewRequester() }
            // The bottom bar inset is added to a fixed 28dp; with a 56dp inset the clearance is
            // 84dp.
            val clearance = 28.dp + LocalBottomBarInset.current
            // Converted to pixels because `bringIntoView` takes a pixel `Rect`.
            val clearancePx = with(LocalDensity.current) { clearance.toPx() }
            /** Asks only once the line has been measured; a zero height is skipped. */
            var undoHeight by remember { mutableStateOf(0) }
            // Keyed on the message and the height, so a new message or a new measurement asks
            // again.
            LaunchedEffect(it.second, undoHeight) {
                if (undoHeight > 0)
                    // The rectangle extends below the line by the clearance. A 40px line with 84px
                    // clearance asks for rows 0 to 124, so the line ends up above the bottom bar.
                    undo.bringIntoView(Rect(0f, 0f, 1f, undoHeight + clearancePx))
            }
            // The requester and the size listener sit on the same Box, so the measured height is
            // the height of the area being revealed.
            Box(Modifier.bringIntoViewRequester(undo).onSizeChanged { undoHeight = it.height }) {
                Line(it.second, MirageColors.pink)
            }
        }
    }

    // The sheets are drawn outside the Column because they are full-screen dialogs.
    if (showEdit) EditSheet(gathering, onDismiss = { showEdit = false })
    if (showRemove) RemoveGuestSheet(gathering, onDismiss = { showRemove = false })
}

/** Edit sheet: a menu to rename the event, with steps to change its times and its area. */
@Composable
private fun EditSheet(gathering: Gathering, onDismiss: () -> Unit) {
    val ctx = LocalAppServices.current
    val scope = rememberCoroutineScope()
    // The sheet always opens on the menu.
    var part by remember { mutableStateOf(EditPart.Menu) }
    var saving by remember { mutableStateOf(false) }
    // `remember` has no key, so the draft name keeps its first value even if `gathering` changes
    // while the sheet is open.
    var name by remember { mutableStateOf(gathering.name) }
    // Stores the part whose save failed, so the message appears under that part's button in the
    // menu.
    var error by remember { mutableStateOf<Pair<EditPart, String>?>(null) }
    // The zone is passed to the times step.
    val zone = ZoneId.of(gathering.timeZone)

    /** Goes back to the menu; a failure shows under the part it came from, and a failure
     * with no line to show closes the sheet. */
    fun save(edit: GatheringEdit, from: EditPart, close: Boolean = false) {
        // Set before the `saving` check, so a save that is turned away still returns to the menu.
        part = EditPart.Menu
        if (saving) return
        saving = true; error = null
        scope.launch {
            try {
                try {
                    // Only the name save passes `close`; after a times or area save the sheet
                    // stays on the menu.
                    ctx.gatherings.edit(gathering.id, edit)
                    if (close) onDismiss()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Area saves report under the Area site and every other save under Other.
                    val site = if (from == EditPart.Area) EventWriteSite.Area else EventWriteSite.Other
                    val line = ctx.gatherings.lineAfter(gathering.id, e, site)
                    if (line == null) onDismiss() else error = from to line
                }
            } finally { saving = false }
        }
    }

    // Back or dismiss from a step returns to the menu; only from the menu does it close the sheet.
    FullScreenGlassDialog(onDismiss = { if (part == EditPart.Menu) onDismiss() else part = EditPart.Menu }) {
        when (part) {
            EditPart.Menu -> Column(
                Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding()
                    .verticalScroll(rememberScrollState()).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Edit", color = MirageColors.textPrimary, style = MirageType.title)
                    Spacer(Modifier.weight(1f))
                    GlassCloseButton(onDismiss)
                }
                GlassTextField(name, { name = it }, "Name your event", {})
                // Enabled only for a non-blank name that differs from the current name after
                // trimming. For example, "Picnic " against "Picnic" stays disabled, and the saved
                // value is always trimmed.
                GlassButton("Save name", primary = true, enabled = name.isNotBlank() && name.trim() != gathering.name,
                    loading = saving, onClick = {
                        save(GatheringEdit(name = name.trim()), EditPart.Menu, close = true)
                    })
                error.takeIf { e -> e?.first == EditPart.Menu }?.let { Line(it.second, MirageColors.pink) }

                GlassCard(Modifier.fillMaxWidth(), cornerRadius = 16.dp, interactive = false) {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text(EventLabels.whenText(gathering), color = MirageColors.textPrimary, style = MirageType.body)
                        // Steps can't be opened while a save runs.
                        GlassButton("Change the times", enabled = !saving,
                            onClick = { part = EditPart.Times })
                        error.takeIf { e -> e?.first == EditPart.Times }?.let { Line(it.second, MirageColors.pink) }
                        GlassButton("Change the area", enabled = !saving,
                            onClick = { part = EditPart.Area })
                        error.takeIf { e -> e?.first == EditPart.Area }?.let { Line(it.second, MirageColors.pink) }
                    }
                }
            }

            // The step starts on always-on or picked dates to match the event. A start and end
            // span is passed only when `endsAt` exists.
            EditPart.Times -> WhenStep(
                zone,
                if (gathering.alwaysOn) WhenChoice.AlwaysOn else WhenChoice.PickDates,
                gathering.endsAt?.let { EventSpan(gathering.startsAt, it) },
                { part = EditPart.Menu },
                { choice, dates ->
                    save(GatheringEdit(times = GatheringEdit.Times(
                        alwaysOn = choice == WhenChoice.AlwaysOn,
                        startsAt = if (choice == WhenChoice.AlwaysOn) null else dates?.startsAt,
                        endsAt = dates?.endsAt,
                    )), EditPart.Times)
                },
                "Save",
            )

            // The step starts from the event's current center and boundary, and the checked input
            // becomes the saved area.
            EditPart.Area -> AreaStep(
                gathering.center,
                null,
                { part = EditPart.Menu },
                { checked ->
                    save(GatheringEdit(area = checked.input), EditPart.Area)
                },
                gathering.boundary,
                "Save",
            )
        }
    }
}

/**
 * Lists the non-owner guests, each with a Remove button. A success closes the sheet; a failure
 * shows its message under that guest's row.
 */
@Composable
private fun RemoveGuestSheet(gathering: Gathering, onDismiss: () -> Unit) {
    val ctx = LocalAppServices.current
    val scope = rememberCoroutineScope()
    // Id of the guest whose removal is in progress; while it is non-null, every Remove button is
    // disabled.
    var gone by remember { mutableStateOf<String?>(null) }
    // Pairs a guest id with its failure message.
    var confirm by remember { mutableStateOf<Pair<String, String>?>(null) }

    FullScreenGlassDialog(onDismiss = onDismiss) {
        Column(
            Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()
                .verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Remove guest", color = MirageColors.textPrimary, style = MirageType.title)
                Spacer(Modifier.weight(1f))
                GlassCloseButton(onDismiss)
            }
            GlassCard(Modifier.fillMaxWidth(), cornerRadius = 8.dp, interactive = false) {
                Column {
                    gathering.guests.filter { !it.isOwner }.forEach { guest ->
                        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            Avatar(guest.name, guest.photoUrl, size = 36.dp)
                            Text(guest.name, Modifier.weight(1f), color = MirageColors.textPrimary,
                                overflow = TextOverflow.Ellipsis, maxLines = 1, style = MirageType.body)
                            // The spinner shows only on the row being removed, and buttons are
                            // enabled only when no removal is running.
                            GlassButton("Remove", loading = gone == guest.id, enabled = gone == null,
                                onClick = {
                                    gone = guest.id; confirm = null
                                    scope.launch {
                                        // Same pattern as the section's actions: cancellation is
                                        // rethrown, and `gone` is always cleared at the end.
                                        try {
                                            try {
                                                ctx.gatherings.removeGuest(gathering.id, guest.id)
                                                // The sheet closes only after the server call
                                                // returns.
                                                onDismiss()
                                            } catch (e: CancellationException) {
                                                throw e
                                            } catch (e: Exception) {
                                                // A null line stores nothing, so the sheet stays
                                                // open with no message.
                                                confirm = ctx.gatherings.lineAfter(gathering.id, e, EventWriteSite.Other)
                                                    ?.let { guest.id to it }
                                            }
                                        } finally { gone = null }
                                    }
                                })
                        }
                        // The message is drawn directly under the row of the guest whose removal
                        // failed.
                        confirm.takeIf { it?.first == guest.id }?.let {
                            Box(Modifier.padding(horizontal = 8.dp)) { Line(it.second, MirageColors.pink) }
                        }
                    }
                }
            }
        }
    }
}
