/*
 * The cover for a friend link (u/<code>): previews the person behind the code and adds them as a
 * friend. onDone closes the cover, after adding or when the user leaves.
 */
package com.prirator.mirage.ui.friends

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prirator.mirage.LocalAppServices
import com.prirator.mirage.core.model.Member
import com.prirator.mirage.data.ApiError
import com.prirator.mirage.ui.components.Avatar
import com.prirator.mirage.ui.components.GlassButton
import com.prirator.mirage.ui.shell.GlassCloseButton
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageType
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

@Composable
fun FriendLinkSheet(code: String, onDone: () -> Unit) {
    val services = LocalAppServices.current
    val scope = rememberCoroutineScope()
    // All three states are keyed on code, so a different link starts from a clean preview with no
    // stale person, error or spinner.
    var member by remember(code) { mutableStateOf<Member?>(null) }
    var error by remember(code) { mutableStateOf<String?>(null) }
    var adding by remember(code) { mutableStateOf(false) }
    // The lookup restarts whenever code changes and is cancelled when the cover leaves
    // composition.
    LaunchedEffect(code) {
        try {
            member = services.friendships.lookup(code)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that leaving the cover never turns into a shown error.
            throw e
        } catch (e: ApiError) {
            // A not_found ApiError gets the fixed expired-link text; any other ApiError shows its
            // own message, which may be null and then shows nothing.
            error = if (e.code == "not_found") "This friend link doesn't work anymore." else e.message
        } catch (e: Exception) {
            // Any other failure, such as a network exception, gets a generic message instead of
            // its technical text.
            error = "Couldn't open this friend link."
        }
    }
    Column(
        Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Add friend", Modifier.weight(1f), color = MirageColors.textPrimary, style = MirageType.title)
            GlassCloseButton(onDone)
        }
        // The delegated var is copied to a local val so the null check below smart-casts it.
        val person = member
        // With a person the preview shows; with neither person nor error the spinner shows; with
        // only an error nothing shows here and the error line below stands alone.
        when {
            person != null -> {
                Avatar(person.name, person.photoUrl, 96.dp)
                Text(person.name, color = MirageColors.textPrimary, style = MirageType.heading)
                // While adding, the button is disabled and shows loading, so a second tap cannot
                // send the request twice.
                GlassButton("Add ${person.name}", primary = true, loading = adding, enabled = !adding) {
                    adding = true
                    // A previous failed add's message is cleared before retrying, so only the
                    // latest outcome shows.
                    error = null
                    // The coroutine belongs to this composition; runWrite gives null on success,
                    // which closes the cover, or a message, which stays under the preview with the
                    // button enabled again.
                    scope.launch {
                        error = runWrite { services.friendships.addByCode(code) }
                        adding = false
                        if (error == null) onDone()
                    }
                }
            }
            error == null -> CircularProgressIndicator(color = MirageColors.pearl)
        }
        error?.let { Text(it, color = MirageColors.amber, style = MirageType.detail) }
    }
}
