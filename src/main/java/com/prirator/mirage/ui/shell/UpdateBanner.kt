/*
 * Shows a one-row glass banner announcing an available update, built from an UpdateOffer's
 * version, build, url and closable flag. The text column takes the free width, an Update pill
 * opens the offer's url with a view intent, and an optional close button calls the caller's
 * onClose. The banner keeps no state of its own: hiding it after close is up to the caller.
 */
package com.prirator.mirage.ui.shell

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.prirator.mirage.core.UpdateOffer
import com.prirator.mirage.ui.components.GlassCard
import com.prirator.mirage.ui.glass.GlassStyle
import com.prirator.mirage.ui.glass.mirageGlass
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageType

@Composable
fun UpdateBanner(offer: UpdateOffer, onClose: () -> Unit, modifier: Modifier = Modifier) {
    // Read here because LocalContext can only be read during composition, while the click lambda
    // that needs it runs later.
    val context: Context = LocalContext.current
    GlassCard(modifier.fillMaxWidth(), 20.dp, 12.dp, false) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text the width left after both buttons take their natural size,
            // so long strings ellipsize rather than push the buttons out.
            Column(Modifier.weight(1f).padding(start = 4.dp), horizontalAlignment = Alignment.Start) {
                Text("Update available", color = MirageColors.textPrimary, style = MirageType.bodySemibold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // With version "2.1" and build 340 this reads "Mirage 2.1 (340)".
                Text("Mirage ${offer.version} (${offer.build})", color = MirageColors.textSecondary, style = MirageType.detail, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Box(
                Modifier.mirageGlass(CircleShape, GlassStyle.primaryButton).clip(CircleShape).clickable(role = Role.Button) {
                    try {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(offer.url)))
                    } catch (e: ActivityNotFoundException) {
                        Log.w("UpdateBanner", "No app can open update link ${offer.url}", e)
                    }
                }.padding(horizontal = 16.dp, vertical = 9.dp),
            ) { Text("Update", color = MirageColors.primaryButtonText, style = MirageType.bodySemibold, maxLines = 1) }

            // Without closable, no close button is drawn.
            if (offer.closable) {
                // The 48dp box is the touch target, while the visible glass circle inside is only
                // 36dp.
                Box(
                    Modifier.size(48.dp).clip(CircleShape).clickable(role = Role.Button, onClick = onClose),
                    contentAlignment = Alignment.Center,
                ) {
                    Box(Modifier.size(36.dp).mirageGlass(CircleShape, GlassStyle.button), contentAlignment = Alignment.Center) {
                        Icon(Icons.Filled.Close, "Close", Modifier.size(14.dp), tint = MirageColors.textPrimary)
                    }
                }
            }
        }
    }
}
