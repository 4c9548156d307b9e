/*
 * Runs a four-step wizard for creating a gathering: pick a coordinate, check its area, choose
 * timing, then name and invite people. Each answer is kept in saveable state, so a rotation or
 * process death resumes at the same step with the same answers. Steps move forward only through
 * their callbacks, and later steps read earlier answers: the area step needs a coordinate, and the
 * when and people steps need a checked area. The people step sends one create request built from
 * every answer, keyed by a flow-wide request id, then hands the stored result to onCreated.
 * Helpers turn write errors into failure kinds and user text, optionally refreshing the gathering
 * first, and StepFrame gives every step a back button, a title, a body and a bottom bar.
 */
package com.prirator.mirage.ui.events.create

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.prirator.mirage.core.logic.EventSpan
import com.prirator.mirage.core.logic.EventWriteFailure
import com.prirator.mirage.core.logic.EventWriteSite
import com.prirator.mirage.core.logic.WhenChoice
import com.prirator.mirage.core.mirageJson
import com.prirator.mirage.core.model.Coordinate
import com.prirator.mirage.core.model.CreateGatheringBody
import com.prirator.mirage.core.model.Gathering
import com.prirator.mirage.core.model.GatheringInvite
import com.prirator.mirage.data.ApiError
import com.prirator.mirage.data.GatheringStore
import com.prirator.mirage.data.UnreadablePicture
import com.prirator.mirage.ui.glass.DuskBackground
import com.prirator.mirage.ui.glass.GlassStyle
import com.prirator.mirage.ui.glass.mirageGlass
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageType
import java.io.IOException
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.nullable

/// Saves a serializable value as JSON so it survives configuration changes and
/// process death.
fun <T> jsonSaver(serializer: KSerializer<T>): Saver<T, String> =
    Saver<T, String>(
        save = { mirageJson.encodeToString(serializer, it) },
        restore = { mirageJson.decodeFromString(serializer, it) },
    )

/**
 * Owns all wizard state and shows only the composable for the current step; onDismiss fires only
 * when backing out of the first step.
 */
@Composable
fun CreateEventFlow(
    store: GatheringStore,
    onCreated: (Gathering) -> Unit,
    onDismiss: () -> Unit,
) {
    // Idempotency key for the whole flow, kept so a retried create reuses it.
    val requestId = rememberSaveable { UUID.randomUUID().toString() }
    // The enum is saved by the default saver, so the current step survives process death.
    var step by rememberSaveable { mutableStateOf(CreateStep.Where) }
    // The nullable serializer lets the saver store null until a point has been picked.
    var coordinate by rememberSaveable(stateSaver = jsonSaver(Coordinate.serializer().nullable)) {
        mutableStateOf<Coordinate?>(null)
    }
    var checkedArea by rememberSaveable(stateSaver = jsonSaver(CheckedArea.serializer().nullable)) {
        mutableStateOf<CheckedArea?>(null)
    }
    // These use the default saver, so WhenChoice and EventSpan values must be storable in a
    // Bundle.
    var choice by rememberSaveable { mutableStateOf<WhenChoice?>(null) }
    var span by rememberSaveable { mutableStateOf<EventSpan?>(null) }
    var name by rememberSaveable { mutableStateOf("") }
    var invite by rememberSaveable(stateSaver = jsonSaver(GatheringInvite.serializer())) {
        mutableStateOf(GatheringInvite(emptyList(), emptyList()))
    }
    // A non-null value means the create succeeded; it locks backward navigation and makes system
    // back hand the gathering off.
    var created by rememberSaveable(stateSaver = jsonSaver(Gathering.serializer().nullable)) {
        mutableStateOf<Gathering?>(null)
    }

    // Moves back one step in Where, Area, When, People order; only the first step leaves the flow.
    fun onBack() {
        when (step) {
            CreateStep.Where -> onDismiss()
            CreateStep.Area -> step = CreateStep.Where
            CreateStep.When -> step = CreateStep.Area
            // Once the gathering is created, back no longer steps back.
            CreateStep.People -> if (created == null) step = CreateStep.When
        }
    }

    // System back hands off a created gathering; otherwise it steps back.
    BackHandler {
        // Copied to a local because a delegated var can't be smart-cast after the null check.
        val gathering = created
        if (gathering != null) onCreated(gathering) else onBack()
    }

    // The background is drawn first, so the active step renders on top of it.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        DuskBackground()
        when (step) {
            // Picking a different coordinate clears the checked area, so the area step checks
            // again; picking the same one keeps it.
            CreateStep.Where ->
                WhereStep(
                    pin = coordinate,
                    onBack = ::onBack,
                ) { picked ->
                    if (picked != coordinate) checkedArea = null
                    // Assigned only after the comparison above, which must see the old coordinate.
                    coordinate = picked
                    step = CreateStep.Area
                }

            // With no coordinate this renders nothing but the background, though system back still
            // works through BackHandler.
            CreateStep.Area ->
                coordinate?.let { where ->
                    AreaStep(
                        pin = where,
                        checked = checkedArea,
                        onBack = ::onBack,
                        onNext = { area ->
                            checkedArea = area
                            step = CreateStep.When
                        },
                    )
                }

            // ZoneId.of throws if the area's time zone id isn't a valid zone id.
            CreateStep.When ->
                checkedArea?.let { area ->
                    val zone = ZoneId.of(area.area.timeZone)
                    // The previous choice and span are passed in, so returning from the people
                    // step restores the earlier timing.
                    WhenStep(
                        zone = zone,
                        choice = choice,
                        span = span,
                        onBack = ::onBack,
                        onNext = { selectedChoice, selectedSpan ->
                            choice = selectedChoice
                            span = selectedSpan
                            step = CreateStep.People
                        },
                    )
                }

            // The create body reuses requestId, trims the name and sets alwaysOn only for
            // WhenChoice.AlwaysOn; with no span, startsAt and endsAt are both null.
            CreateStep.People ->
                checkedArea?.let { area ->
                    PeopleStep(
                        created = created,
                        name = name,
                        onName = { name = it },
                        invite = invite,
                        onInvite = { invite = it },
                        onBack = ::onBack,
                        onCreate = {
                            created =
                                store.create(
                                    CreateGatheringBody(
                                        requestId = requestId,
                                        name = name.trim(),
                                        area = area.input,
                                        alwaysOn = choice == WhenChoice.AlwaysOn,
                                        startsAt = span?.startsAt,
                                        endsAt = span?.endsAt,
                                        invite = invite,
                                    ),
                                )
                        },
                    ) {
                        // Continuing does nothing until a gathering has been created.
                        created?.let(onCreated)
                    }
                }
        }
    }
}

// MARK: - Writes

/// Maps an error thrown by an event write to its [EventWriteFailure].
fun writeFailure(
    e: Throwable,
    site: EventWriteSite,
    deleting: Boolean = false,
): EventWriteFailure =
    when (e) {
        is ApiError ->
            EventWriteFailure.of(e.status, e.code, e.serverMessage, network = false, site, deleting)

        is UnreadablePicture -> EventWriteFailure.Line("That picture couldn't be read. Try another.")

        // IO errors count as retryable.
        else -> {
            // Only IOException is retryable; an IllegalStateException, for example, maps to a
            // non-retryable failure.
            val retryable = e is IOException
            // With no status, code or server message, EventWriteFailure.of has only the retry flag
            // and site to work from.
            EventWriteFailure.of(null, null, "", retryable, site)
        }
    }

/// User-facing text for an error thrown by an event write.
fun failureText(
    e: Throwable,
    site: EventWriteSite = EventWriteSite.Other,
): String =
    when (val f = writeFailure(e, site)) {
        // This when is an expression, so every EventWriteFailure kind must be covered here.
        EventWriteFailure.Ended -> "This event has ended."

        // These three kinds share one generic retry message.
        EventWriteFailure.Gone,
        EventWriteFailure.SwitchRefused,
        EventWriteFailure.PauseRefused,
        -> "Something went wrong. Try again."

        EventWriteFailure.NoLongerIn -> "You're no longer in this event."

        is EventWriteFailure.Line -> f.text
    }

/// Text to show after a failed write to gathering [id], or null for none.
/// Failures other than a plain line refresh the gathering first; if that
/// refresh fails, its own error text is shown instead.
suspend fun GatheringStore.lineAfter(
    id: String,
    e: Throwable,
    site: EventWriteSite,
    deleting: Boolean = false,
): String? {
    // Unlike failureText, this forwards the deleting flag to the mapping.
    val original = writeFailure(e, site, deleting)
    // A plain line needs no server state, so it returns without refreshing.
    if (original is EventWriteFailure.Line) return original.text
    try {
        // The branches below read gatherings afterward, so they see the refreshed row.
        refresh(id)
    } catch (refresh: CancellationException) {
        // Rethrown so cancelling the caller's coroutine isn't swallowed by the broad catch below.
        throw refresh
    } catch (refreshFailure: Exception) {
        // The refresh error's text replaces the original failure, using the default Other site.
        return failureText(refreshFailure)
    }
    // After a successful refresh, only NoLongerIn, SwitchRefused and PauseRefused can produce
    // text; Ended and Gone fall to null.
    return when (original) {
        EventWriteFailure.NoLongerIn -> "You're no longer in this event."

        // A refused switch or pause only shows a line when the refreshed
        // gathering is now always-on.
        EventWriteFailure.SwitchRefused ->
            if (gatherings.value.firstOrNull { row -> row.id == id }?.alwaysOn == true) {
                "That time has passed. Pick a later one."
            } else {
                // Null means no text is shown.
                null
            }

        // If no row with this id remains, alwaysOn reads as null, which isn't true, so the result
        // is null.
        EventWriteFailure.PauseRefused ->
            if (gatherings.value.firstOrNull { row -> row.id == id }?.alwaysOn == true) {
                "Something went wrong. Try again."
            } else {
                null
            }

        else -> null
    }
}

// MARK: - Step frame

@Composable
fun StepFrame(
    title: String,
    onBack: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
    bottom: @Composable ColumnScope.() -> Unit,
) {
    // Status, navigation and keyboard insets are applied in turn, so the bottom bar stays above
    // the keyboard.
    Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding()) {
        Row(
            Modifier.fillMaxWidth().padding(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 48dp circular glass button that calls onBack.
            Box(
                Modifier
                    .size(48.dp)
                    .mirageGlass(CircleShape, GlassStyle.button)
                    .clickable(role = Role.Button, onClick = onBack),
                contentAlignment = Alignment.Center,
            ) {
                // The content description gives screen readers a label for the icon-only button.
                Icon(
                    Icons.Filled.ChevronLeft,
                    contentDescription = "Back",
                    modifier = Modifier.size(24.dp),
                    tint = MirageColors.textPrimary,
                )
            }
            Text(title, color = MirageColors.textPrimary, style = MirageType.title)
        }

        // weight(1f) gives the body all the height left between the header row and the bottom bar.
        Column(Modifier.weight(1f).fillMaxWidth(), content = content)

        // The bottom slot stacks its actions 10dp apart under the body.
        Column(
            Modifier.fillMaxWidth().padding(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            content = bottom,
        )
    }
}
