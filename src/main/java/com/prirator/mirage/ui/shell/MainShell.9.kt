/*
 * Backs a group-creation sheet whose fields live in Compose MutableState holders, read and written
 * through small accessor functions. createGroupSheetCreate validates the name, marks the sheet
 * busy and creates the group in a coroutine, storing either the new group or an error message.
 * createGroupSheetInviteShare logs an event and starts the invite share activity, and
 * GlassTextField is the single-line input that triggers creation.
 */
package com.prirator.mirage.ui.shell

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.prirator.mirage.AppServices
import com.prirator.mirage.core.model.Group
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

private fun createGroupSheetName(state: MutableState<String>): String = state.value

private fun createGroupSheetCreated(state: MutableState<Group?>): Group? = state.value

private fun isCreating(state: MutableState<Boolean>): Boolean = state.value

private fun setCreating(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun createGroupSheetError(state: MutableState<String?>): String? = state.value

private fun createGroupSheetCreate(
    scope: kotlinx.coroutines.CoroutineScope,
    name: MutableState<String>,
    creating: MutableState<Boolean>,
    error: MutableState<String?>,
    services: AppServices,
    created: MutableState<Group?>,
) {
    // The name is trimmed, so whitespace-only input counts as empty and spaces around a real name
    // are not sent.
    val n = createGroupSheetName(name).trim()
    // Returning while creating is true means a repeat tap during a request does not launch a
    // second create.
    if (n.isEmpty() || isCreating(creating)) return
    // Busy is set and the old error cleared before launching, so the UI updates before the request
    // begins.
    setCreating(creating, true); setCreateError(error, null)
    scope.launch {
        // Cancellation is rethrown so a cancelled scope is not shown as an error; any other
        // exception becomes the error text, falling back to toString when it has no message.
        try { val g = services.groups.create(n); setCreatedGroup(created, g) }
        catch (c: CancellationException) { throw c }
        catch (e: Exception) { setCreateError(error, e.message ?: e.toString()) }
        // Runs after both success and a caught failure, so another create is allowed.
        setCreating(creating, false)
    }
}

private fun createGroupSheetInviteShare(context: android.content.Context, g: Group) {
    com.prirator.mirage.telemetry.Telemetry.log("action", mapOf("action" to "invite_share"))
    context.startActivity(shareInviteIntent(null, g.inviteUrl))
}

@Composable
fun GlassTextField(
    value: String, onValueChange: (String) -> Unit, placeholder: String, onDone: () -> Unit,
) {
    // The IME Done key calls onDone, and decorationBox wraps the inner field to draw the
    // placeholder.
    BasicTextField(
        value = value, onValueChange = onValueChange, singleLine = true,
        textStyle = MirageType.body.copy(color = MirageColors.textPrimary),
        cursorBrush = androidx.compose.ui.graphics.SolidColor(MirageColors.aqua),
        keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(
            capitalization = androidx.compose.ui.text.input.KeyboardCapitalization.Words,
            imeAction = androidx.compose.ui.text.input.ImeAction.Done),
        keyboardActions = androidx.compose.foundation.text.KeyboardActions(onDone = { onDone() }),
        modifier = Modifier.fillMaxWidth(),
        decorationBox = { inner -> glassTextFieldDecoration(value, placeholder, inner) },
    )
}
