/*
 * Offers a button that reads the clipboard's first item, parses it as an invite link and passes
 * any parsed link to onLink. A failed parse sets a remembered flag that shows an amber note below
 * the button. The next successful paste clears the note.
 */
package com.prirator.mirage.ui.friends

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.prirator.mirage.data.MirageLink
import com.prirator.mirage.ui.components.GlassButton
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageType

/** Reads an invite link from the clipboard; shows a note when the clipboard holds something else. */
@Composable
fun PasteInviteLinkButton(
    onLink: (MirageLink) -> Unit,
    showsNotALink: Boolean = false,
    title: String = "Paste invite link",
    primary: Boolean = false,
) {
    val context = LocalContext.current
    // The flag starts from showsNotALink, but remember has no key, so a later change to that
    // argument does not reset the note; only a click does.
    var pasteWasNotALink by remember { mutableStateOf(showsNotALink) }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each click reads the clipboard again, so the note reflects only the latest paste, and
        // onLink is not called when parsing fails.
        GlassButton(
            title = title,
            icon = Icons.Filled.ContentPaste,
            primary = primary,
            onClick = {
                val link = pastedLink(context)
                pasteWasNotALink = link == null
                if (link != null) onLink(link)
            },
        )
        if (pasteWasNotALink) {
            Text(
                "That isn't a Mirage invite link.",
                color = MirageColors.amber,
                style = MirageType.detail,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/**
 * Returns null when there is no primary clip or it holds no items; otherwise only the first item
 * is coerced to text, and a null parse result also means no link.
 */
private fun pastedLink(context: Context): MirageLink? {
    val clip = context.getSystemService(ClipboardManager::class.java)?.primaryClip ?: return null
    if (clip.itemCount == 0) return null
    return MirageLink.parse(clip.getItemAt(0).coerceToText(context).toString())
}
