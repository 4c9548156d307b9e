/*
 * Shows a full-screen dialog for setting a gathering's switch, with every SwitchChoice offered as
 * a button under either an "On" or an "Off" heading. Any button calls the local send function. It
 * launches one setSwitch call at a time on the composition's coroutine scope and records the
 * pending choice, so that choice's button shows as selected. A successful write dismisses the
 * dialog. A failure is passed to lineAfter, which either leads to dismissal or supplies a message
 * shown as an error line after the Off list.
 */
package com.prirator.mirage.ui.events.page

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prirator.mirage.LocalAppServices
import com.prirator.mirage.core.logic.EventWriteSite
import com.prirator.mirage.core.logic.SwitchChoice
import com.prirator.mirage.core.model.Gathering
import com.prirator.mirage.ui.components.GlassButton
import com.prirator.mirage.ui.events.create.Line
import com.prirator.mirage.ui.events.create.lineAfter
import com.prirator.mirage.ui.me.FullScreenGlassDialog
import com.prirator.mirage.ui.shell.GlassCloseButton
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageType
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Choices listed under "On"; every other `SwitchChoice` is listed under "Off".
 *  Every button (on preset or off) sends the same gathering-switch mutation with its own `SwitchChoice`. */
private val ON_CHOICES = listOf(
    SwitchChoice.OnTwoHours,
    SwitchChoice.OnFourHours,
    SwitchChoice.OnUntilSixAm,
    SwitchChoice.OnUntilOff,
)

@Composable
fun SwitchSheet(gathering: Gathering, onDismiss: () -> Unit) {
    val services = LocalAppServices.current
    val scope = rememberCoroutineScope()
    // Holds the choice whose request is in flight, or null when idle. It both blocks further sends
    // and drives each button's selected state.
    var sending by remember { mutableStateOf<SwitchChoice?>(null) }
    // Text from lineAfter for the last failed send. It is cleared when a new send starts.
    var error by remember { mutableStateOf<String?>(null) }

    // Taps are ignored while a request runs. For example, tapping one On preset and then another
    // before the first finishes sends only the first.
    fun send(choice: SwitchChoice) {
        if (sending != null) return
        sending = choice
        error = null
        scope.launch {
            try {
                // The body gets the current instant and the zone named by gathering.timeZone
                // rather than the device zone. An id that ZoneId.of cannot parse throws inside the
                // try and takes the same failure path as a failed write.
                services.gatherings.setSwitch(
                    gathering.id,
                    choice.body(Instant.now(), ZoneId.of(gathering.timeZone)),
                )
                onDismiss()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that leaving composition cancels the coroutine
                // instead of being handled as a failed write.
                throw e
            } catch (e: Exception) {
                val line = services.gatherings.lineAfter(gathering.id, e, EventWriteSite.Switch)
                // A null line dismisses the dialog just as success does. A non-null line keeps the
                // dialog open and shows that text.
                if (line == null) onDismiss() else error = line
            } finally {
                // Resetting in finally unlocks the buttons after success, failure or cancellation
                // alike.
                sending = null
            }
        }
    }

    FullScreenGlassDialog(onDismiss = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    gathering.name,
                    style = MirageType.title,
                    color = MirageColors.textPrimary,
                )
                Spacer(Modifier.weight(1f))
                GlassCloseButton(onDismiss)
            }

            Text(
                "On",
                style = MirageType.heading,
                color = MirageColors.textPrimary,
                modifier = Modifier.padding(top = 8.dp),
            )
            for (choice in ON_CHOICES) {
                GlassButton(
                    choice.label,
                    onClick = { send(choice) },
                    primary = sending == choice,
                )
            }

            Text(
                "Off",
                style = MirageType.heading,
                color = MirageColors.textPrimary,
                modifier = Modifier.padding(top = 8.dp),
            )
            // Every enum entry not in ON_CHOICES is listed here, in declaration order. A newly
            // added SwitchChoice therefore lands under Off unless it is also added to ON_CHOICES.
            for (choice in SwitchChoice.entries - ON_CHOICES) {
                GlassButton(
                    choice.label,
                    onClick = { send(choice) },
                    primary = sending == choice,
                )
            }

            // Renders after both lists, and only while error is non-null.
            error?.let { Line(it, MirageColors.pink) }
        }
    }
}
