/*
 * Renders a two-step sheet for starting a crew: first a name field and a create button, then the
 * created group's name, invite link, QR code and share action. Four state holders carry the flow;
 * the sheet reads them and passes them all to createGroup, so whatever that call writes into them
 * drives recomposition. Which step shows depends only on whether created holds a Group, and both
 * the close button and Done hand control back through onDismiss.
 */
package com.prirator.mirage.ui.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.prirator.mirage.LocalAppServices
import com.prirator.mirage.core.model.Group
import com.prirator.mirage.ui.components.GlassCard
import com.prirator.mirage.ui.components.GlassButton
import com.prirator.mirage.ui.components.InviteQr
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageType

// The CreateGroupSheet composable: a sheet with a header, a crew-name step that creates
// the group, and the invite step that shows its link.
// Members used here and declared in other parts of the file:
//   @Composable fun GlassCloseButton(onClose: () -> Unit)
//   private fun nameValue(state: MutableState<String>): String
//   private fun groupValue(state: MutableState<Group?>): Group?
//   private fun creatingValue(state: MutableState<Boolean>): Boolean
//   private fun errorValue(state: MutableState<String?>): String?
//   fun createGroup(scope: CoroutineScope, name: MutableState<String>, creating: MutableState<Boolean>, error: MutableState<String?>, services: AppServices, created: MutableState<Group?>)
//   private fun setName(state: MutableState<String>, s: String)
//   private fun shareInviteLink(context: Context, group: Group)
//   GlassTextField (declared elsewhere in the file)
@Composable
fun CreateGroupSheet(onDismiss: () -> Unit) {
    // Read at composition time so the click lambdas below capture the current services and context
    // instead of looking them up later.
    val services = LocalAppServices.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Only the typed name uses rememberSaveable, so it survives recreation of the activity;
    // created, creating and error use plain remember and reset, which returns the sheet to the
    // name step with the name kept.
    val name = rememberSaveable { mutableStateOf("") }
    val created = remember { mutableStateOf<Group?>(null) }
    val creating = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // Inset padding comes before verticalScroll, so the bars stay outside the scrolling area; the
    // 24dp padding comes after, so it scrolls with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The title follows the same null test as the branch below, so it switches in the same
            // recomposition as the body.
            Text(if (created.value == null) "New crew" else "Crew ready", color = MirageColors.textPrimary, style = MirageType.title)
            Spacer(Modifier.weight(1f))
            GlassCloseButton(onDismiss)
        }
        val group = groupValue(created)
        // A null group means nothing has been created yet; once createGroup puts a Group into
        // created, the sheet recomposes into the invite step.
        if (group == null) {
            Text("Give your crew a name. You can share the invite link right after.", color = MirageColors.textSecondary, style = MirageType.body)
            GlassCard(Modifier.fillMaxWidth(), radius = 20.dp, padding = 18.dp) {
                // The field's done action starts the same createGroup call as the button, so the
                // name can be submitted from the keyboard.
                GlassTextField(nameValue(name), { setName(name, it) }, "Crew name", {
                    createGroup(scope, name, creating, error, services, created)
                })
            }
            // Draws nothing while error is null, so the line takes no space until a message is
            // set.
            errorValue(error)?.let { Text(it, color = MirageColors.amber, style = MirageType.detail) }
            Spacer(Modifier.height(24.dp))
            // Whitespace-only input such as "   " counts as blank and leaves the button disabled;
            // busy reflects the creating flag during a request.
            GlassButton(
                title = "Create crew",
                accent = true,
                busy = creatingValue(creating),
                enabled = nameValue(name).isNotBlank(),
                onClick = { createGroup(scope, name, creating, error, services, created) },
            )
        } else {
            GlassCard(Modifier.fillMaxWidth(), padding = 20.dp) {
                // With a 30sp heading style, the name can step down to 18sp before the ellipsis
                // applies.
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Shrinks down to 60% of the heading size before ellipsizing on one line.
                    Text(
                        group.name,
                        color = MirageColors.textPrimary,
                        style = MirageType.heading,
                        autoSize = TextAutoSize.StepBased(
                            minFontSize = MirageType.heading.fontSize * 0.6f,
                            maxFontSize = MirageType.heading.fontSize,
                        ),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        "Drop this link in your group chat. Anyone who joins appears on your Friends tab.",
                        color = MirageColors.textSecondary,
                        style = MirageType.body,
                    )
                    // The raw URL is shown as text so it can be read off the screen without
                    // sharing it.
                    Text(group.inviteUrl, color = MirageColors.aqua, style = MirageType.detail)
                }
            }
            // The same link as a scannable code.
            InviteQr(group.inviteUrl, Modifier.align(Alignment.CenterHorizontally))
            // The lambda captures the non-null group from this branch, so sharing always uses the
            // created crew.
            GlassButton("Share invite link", icon = Icons.Filled.Share, accent = true, onClick = { shareInviteLink(context, group) })
            // Done only calls onDismiss and does not clear the sheet's state, which goes away when
            // the caller removes the sheet.
            GlassButton("Done", onClick = onDismiss)
        }
    }
}
