/*
 * Builds the pieces of the friends screen that show when the user has no crew: an empty state with
 * three actions, a round glass close button, and the intent for sharing an invite. The composables
 * hold no state, and each tap goes straight to a callback from the caller.
 */
package com.prirator.mirage.ui.shell

import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.GroupAdd
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prirator.mirage.ui.components.EmptyState
import com.prirator.mirage.ui.components.GlassButton
import com.prirator.mirage.ui.components.ScreenScaffold
import com.prirator.mirage.ui.glass.GlassStyle
import com.prirator.mirage.ui.glass.mirageGlass
import com.prirator.mirage.ui.theme.MirageColors

/**
 * Scan is the only button given isPrimary = true.
 */
@Composable
fun NoGroupFriendsView(
    onCreateGroup: () -> Unit,
    onScan: () -> Unit,
    onAddFriend: () -> Unit,
) {
    ScreenScaffold(title = "Friends") {
        Spacer(Modifier.height(24.dp))
        EmptyState(
            icon = Icons.Filled.GroupAdd,
            title = "Join your crew",
            desc = "Ask a friend for the crew link, or scan their QR code.",
        ) {
            // The buttons sit 12 dp apart, in this order: scan, new crew, add friend.
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                GlassButton(
                    "Scan QR code",
                    leading = Icons.Filled.QrCodeScanner,
                    isPrimary = true,
                    onClick = onScan,
                )
                GlassButton(
                    "New crew",
                    leading = Icons.Filled.GroupAdd,
                    onClick = onCreateGroup,
                )
                GlassButton(
                    "Add friend",
                    leading = Icons.Filled.PersonAdd,
                    onClick = onAddFriend,
                )
            }
        }
    }
}

@Composable
fun GlassCloseButton(onClick: () -> Unit) {
    // The click handler covers the whole 44 dp circle, so the tap area is much larger than the 18
    // dp icon.
    Box(
        Modifier
            .size(44.dp)
            .mirageGlass(CircleShape, GlassStyle.button)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(Icons.Filled.Close, "Close", Modifier.size(18.dp), MirageColors.textPrimary)
    }
}

/** The system share sheet for the optional message followed by the link. */
fun shareInviteIntent(message: String?, url: String): Intent {
    // A message of "Join us" gives "Join us", a newline, then the url. A null message sends only
    // the url. An empty message still adds the newline.
    val text = if (message != null) "$message\n$url" else url
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    // The chooser gets a null title, so it has no custom heading. The caller must start the
    // returned intent.
    return Intent.createChooser(send, null)
}
