/*
 * The add-friend cover: my friend QR and link to share, scanning a friend's QR, pasting a link,
 * and the pending requests, each opening the person's profile for an answer.
 */
package com.prirator.mirage.ui.friends

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.prirator.mirage.LocalAppServices
import com.prirator.mirage.core.model.Member
import com.prirator.mirage.data.MirageLink
import com.prirator.mirage.ui.components.Avatar
import com.prirator.mirage.ui.components.GlassButton
import com.prirator.mirage.ui.components.InviteQr
import com.prirator.mirage.ui.shell.GlassCloseButton
import com.prirator.mirage.ui.shell.shareInviteIntent
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageType

/**
 * The sheet replaces itself with a person's request sheet while openUserId is set; otherwise it
 * lays out the header, my own invite (when the session knows me), the scan and paste entries and
 * both request lists in one scrolling column.
 */
@Composable
fun AddFriendSheet(onClose: () -> Unit, onScan: () -> Unit, onLink: (MirageLink) -> Unit) {
    val services = LocalAppServices.current
    val context = LocalContext.current
    val me by services.session.me.collectAsStateWithLifecycle()
    val friendships by services.friendships.friendships.collectAsStateWithLifecycle()
    // rememberSaveable keeps the opened person's id across configuration changes and process
    // recreation, so a rotated screen reopens the same person instead of the list.
    var openUserId by rememberSaveable { mutableStateOf<String?>(null) }
    // While an id is set, the request sheet takes the whole cover, with no festival; its onDone
    // clears the id, which brings this list back on the next composition.
    openUserId?.let { id ->
        FriendRequestSheet(id, null) { openUserId = null }
        // Returning here skips the rest of the composable, so the list is not drawn underneath the
        // request sheet.
        return
    }
    Column(
        Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()
            .verticalScroll(rememberScrollState()).padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Add friend", Modifier.weight(1f), color = MirageColors.textPrimary, style = MirageType.title)
            GlassCloseButton(onClose)
        }
        // The QR, the code line and the share button need the signed-in member, so until
        // session.me has a value only the header, scan, paste and request lists show.
        me?.let { mine ->
            InviteQr(mine.friendUrl)
            Text("Code ${mine.friendCode}", color = MirageColors.textSecondary, style = MirageType.detail)
            GlassButton("Share my link", icon = Icons.Filled.Share) {
                // The share chooser is started from the composition's context with the same
                // friendUrl the QR encodes, so sharing and scanning lead to one link.
                context.startActivity(shareInviteIntent("Add me on Mirage", mine.friendUrl))
            }
        }
        GlassButton("Scan a friend's QR", icon = Icons.Filled.QrCodeScanner, onClick = onScan)
        PasteInviteLinkButton(onLink = onLink)
        // Incoming and outgoing requests both open the same request sheet by user id; only the
        // heading differs.
        RequestList("Waiting for you", friendships.incoming.map { it.user }) { openUserId = it }
        RequestList("Asked", friendships.outgoing.map { it.user }) { openUserId = it }
    }
}

@Composable
private fun RequestList(title: String, people: List<Member>, onOpen: (String) -> Unit) {
    // An empty list draws nothing at all, not even its heading, so a user with no requests sees no
    // empty sections.
    if (people.isEmpty()) return
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(title, color = MirageColors.textSecondary, style = MirageType.heading)
        for (person in people) {
            // The whole row is the tap target and is announced as a button; it hands back the
            // member's id, not the member.
            Row(
                Modifier.fillMaxWidth().clickable(role = Role.Button) { onOpen(person.id) },
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Avatar(person.name, person.photoUrl, 40.dp)
                Text(person.name, color = MirageColors.textPrimary, style = MirageType.bodyMedium)
            }
        }
    }
}
