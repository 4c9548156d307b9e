/*
 * Shows a full-screen glass sheet that lists blocked users, each with an avatar, a name and an
 * Unblock button. Tapping a button marks that user's id as busy, clears any earlier error and runs
 * the suspend onUnblock callback in the composition's coroutine scope. While a call is in flight,
 * every button is disabled and only the tapped row shows a spinner. A failure message appears in
 * amber above the list, and the busy mark is cleared however the call ends. The sheet never edits
 * users itself, so a row disappears only when the caller passes a new list.
 */
package com.prirator.mirage.ui.me

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.prirator.mirage.core.model.BlockedUser
import com.prirator.mirage.ui.components.Avatar
import com.prirator.mirage.ui.components.GlassCard
import com.prirator.mirage.ui.glass.GlassStyle
import com.prirator.mirage.ui.glass.mirageGlass
import com.prirator.mirage.ui.shell.GlassCloseButton
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun BlockedPeopleSheet(
    users: List<BlockedUser>,
    onUnblock: suspend (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Holds the id of the user whose unblock is running, or null when idle; every row's button is
    // disabled while it is set.
    var busyId by remember { mutableStateOf<String?>(null) }
    // Holds the last failure message; it is reset to null when a new unblock starts, which hides
    // the text.
    var error by remember { mutableStateOf<String?>(null) }
    FullScreenGlassDialog(onDismiss = onDismiss) {
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Blocked people",
                    modifier = Modifier.weight(1f),
                    style = MirageType.title,
                    color = MirageColors.textPrimary,
                )
                GlassCloseButton(onDismiss)
            }
            error?.let {
                Text(it, style = MirageType.detail, color = MirageColors.amber)
            }
            // weight(1f) gives the list whatever height is left below the header and any error
            // line, and the list scrolls within that space.
            LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Keying rows by id keeps each row's remembered state attached to the same user
                // when the list shrinks or reorders.
                items(users, key = { it.id }) { user ->
                    val unblocking = busyId == user.id
                    GlassCard(Modifier.fillMaxWidth(), cornerRadius = 20.dp, padding = 14.dp, false, tag = "blocked-${user.id}") {
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            // A null name becomes an empty string for both the avatar and the
                            // label.
                            Avatar(user.name.orEmpty(), user.photoUrl, size = 44.dp)
                            Text(
                                user.name.orEmpty(),
                                modifier = Modifier.weight(1f),
                                style = MirageType.bodySemibold,
                                color = MirageColors.textPrimary,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // The lambda is remembered, so clickable receives the same instance
                            // across recompositions; it is rebuilt only when the user, scope or
                            // callback changes.
                            val unblock: () -> Unit = remember(user, scope, onUnblock) {
                                {
                                    busyId = user.id
                                    error = null
                                    scope.launch {
                                        try {
                                            onUnblock(user.id)
                                        } catch (throwable: CancellationException) {
                                            // Cancellation, for example when the sheet leaves
                                            // composition and its scope is cancelled, is rethrown
                                            // instead of being shown as an error; the finally
                                            // block still runs.
                                            throw throwable
                                        } catch (throwable: Exception) {
                                            // An exception with no message falls back to toString,
                                            // so the user sees at least the exception's type.
                                            error = throwable.message ?: throwable.toString()
                                        } finally {
                                            // This runs after success, failure and cancellation
                                            // alike, re-enabling every button in the sheet.
                                            busyId = null
                                        }
                                    }
                                }
                            }
                            // The glass styling and clickability both test the sheet-wide busyId
                            // rather than this row's flag, so all rows look and act disabled
                            // during any unblock.
                            Box(
                                modifier = Modifier
                                    .defaultMinSize(minHeight = 40.dp)
                                    .mirageGlass(
                                        shape = CircleShape,
                                        style = GlassStyle.button,
                                        parameters = NestedButtonParameters,
                                        interactive = busyId == null,
                                    )
                                    .clickable(enabled = busyId == null, role = Role.Button, onClick = unblock)
                                    .padding(horizontal = 16.dp, vertical = 8.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                // unblocking is true only for the row whose id matches busyId, so
                                // the spinner replaces the label in the tapped row alone.
                                if (unblocking) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(16.dp),
                                        color = MirageColors.textPrimary,
                                        strokeWidth = 2.dp,
                                    )
                                } else {
                                    Text("Unblock", style = MirageType.detailMedium, color = MirageColors.textPrimary)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
