/*
 * Builds the settings screen as a full-screen glass dialog. It offers navigation buttons, sign-out
 * and account deletion, plus three in-screen overlays: blocked people, the location log and map
 * data credits. All data and actions come in as parameters and callbacks, so the screen keeps only
 * local flags that decide which overlay is open. Each overlay is opened by a button that sets its
 * flag and closed by a dismiss lambda that clears it. Account deletion goes through a confirmation
 * dialog first, so onDeleteAccount is never called straight from the button.
 */
package com.prirator.mirage.ui.me

import com.prirator.mirage.data.ClientHeaders
import android.widget.Toast
import android.net.Uri
import android.content.Intent
import android.content.Context
import android.content.ActivityNotFoundException
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Map
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.prirator.mirage.core.model.BlockedUser
import com.prirator.mirage.location.LocationLog
import com.prirator.mirage.telemetry.Telemetry
import com.prirator.mirage.ui.components.GlassButton
import com.prirator.mirage.ui.components.GlassCard
import com.prirator.mirage.ui.shell.GlassCloseButton
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageType

/**
 * Body text of the delete confirmation dialog, shown only after the user taps Delete account.
 */
private const val DELETE_ACCOUNT_TEXT =
    "This removes your profile, photo, crews you're in, friends, positions and devices from Mirage. Crews you made stay with their other members. Friends' phones may show you until they refresh, and notifications already sent stay on their phones. This can't be undone."

/**
 * MapDataDialog renders one card per entry, in list order. Tapping a card passes that entry's url
 * to openWebPage; title, attribution and license are only displayed.
 */
private val MAP_DATA_CREDITS = listOf(
    MapDataCredit(
        title = "OpenStreetMap",
        attribution = "© OpenStreetMap contributors",
        license = "Open Database License (ODbL 1.0)",
        url = "https://www.openstreetmap.org/copyright",
    ),
    MapDataCredit(
        title = "ESA WorldCover 2021",
        attribution = "© ESA WorldCover project 2021 / Contains modified Copernicus Sentinel data (2021) processed by ESA WorldCover consortium",
        license = "CC BY 4.0",
        url = "https://esa-worldcover.org/en/data-access",
    ),
    MapDataCredit(
        title = "Copernicus Sentinel-2",
        attribution = "Contains modified Copernicus Sentinel data 2026",
        license = "Copernicus Sentinel Data Legal Notice",
        url = "https://sentinels.copernicus.eu/documents/247904/690755/Sentinel_Data_Legal_Notice",
    ),
)

/**
 * The caller owns the loading flags and the error text, and the screen only reflects them.
 * onUnblock is a suspend function handed through to BlockedPeopleSheet without being called here.
 */
@Composable
fun MeSettingsScreen(
    errorMessage: String?,
    blockedUsers: List<BlockedUser>, onUnblock: suspend (String) -> Unit,
    locationLog: LocationLog,
    onOpenPrivacy: () -> Unit, onOpenSupport: () -> Unit, onOpenTerms: () -> Unit,
    isSigningOut: Boolean, isDeletingAccount: Boolean,
    onSignOut: () -> Unit, onDeleteAccount: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed on Unit, so the screen event is logged once each time the screen enters composition,
    // not on every recomposition.
    LaunchedEffect(Unit) { Telemetry.log("screen", mapOf("screen" to "settings")) }
    // These two flags use rememberSaveable, so an open blocked-people sheet or map-data dialog
    // survives configuration changes and state restoration.
    var showBlockedPeople by rememberSaveable { mutableStateOf(false) }
    var showMapData by rememberSaveable { mutableStateOf(false) }
    // Plain remember, so the location log and delete confirmation close if the screen's state is
    // recreated.
    var showLocationLog by remember { mutableStateOf(false) }
    var showDeleteConfirm by remember { mutableStateOf(false) }

    FullScreenGlassDialog(onDismiss = onDismiss) {
        // Both inset paddings sit before verticalScroll, so they pad the scroll viewport itself.
        // The horizontal padding comes after it and pads the scrolled content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) lets the title take the leftover width and pushes the close button to
                // the row's end.
                Text(
                    "Settings",
                    color = MirageColors.textPrimary,
                    style = MirageType.title,
                    modifier = Modifier
                        .weight(1f),
                )
                GlassCloseButton(onDismiss)
            }
            // A card appears only when errorMessage is non-null. An empty string still shows an
            // empty card.
            if (errorMessage != null) {
                GlassCard(modifier = Modifier.fillMaxWidth(), cornerRadius = 20.dp, padding = 14.dp, false) {
                    Text(errorMessage, color = MirageColors.amber, style = MirageType.detailMedium)
                }
            }

            GlassButton("Privacy", Icons.Filled.Lock, onClick = onOpenPrivacy)
            GlassButton("Support", Icons.Filled.Info, onClick = onOpenSupport)
            GlassButton("Terms", Icons.Filled.Description, onClick = onOpenTerms)
            GlassButton("Map data", Icons.Filled.Map, onClick = { showMapData = true })
            if (blockedUsers.isNotEmpty()) {
                GlassButton("Blocked people", Icons.Filled.Block, onClick = { showBlockedPeople = true })
            }
            GlassButton("Location log", Icons.Filled.LocationOn, onClick = { showLocationLog = true })

            GlassButton("Sign out", Icons.AutoMirrored.Filled.Logout, loading = isSigningOut, onClick = onSignOut)

            // Tapping only opens the confirmation dialog. Deletion itself starts from the dialog's
            // Delete button.
            GlassButton(
                "Delete account", Icons.Filled.Delete,
                loading = isDeletingAccount,
                onClick = { showDeleteConfirm = true },
            )
            // SelectionContainer lets the user select and copy the footer text.
            SelectionContainer(modifier = Modifier.fillMaxWidth()) {
                Text(
                    text = MirageAppInfo.settingsFooter(),
                    color = MirageColors.textTertiary,
                    style = MirageType.detail.copy(fontSize = 11.sp),
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // Combined with the column's 14.dp spacing, this leaves 26.dp below the footer.
            Spacer(Modifier.height(12.dp))
        }
    }

    // The overlays sit outside FullScreenGlassDialog's content and are driven only by the flags
    // above, so each opens as its own dialog on top of the settings screen.
    if (showDeleteConfirm) {
        // Confirm clears the flag before calling onDeleteAccount, so the dialog closes whether or
        // not that callback returns quickly. Cancel and outside dismissal only clear the flag.
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = false },
            title = { Text("Delete your account?") },
            text = { Text(DELETE_ACCOUNT_TEXT) },
            confirmButton = {
                TextButton(onClick = { showDeleteConfirm = false; onDeleteAccount() }) { Text("Delete") }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteConfirm = false }) { Text("Cancel") }
            },
        )
    }
    if (showBlockedPeople) {
        BlockedPeopleSheet(
            users = blockedUsers,
            onUnblock = onUnblock,
            onDismiss = { showBlockedPeople = false },
        )
    }
    if (showLocationLog) {
        LocationLogDialog(log = locationLog, onDismiss = { showLocationLog = false })
    }
    if (showMapData) {
        MapDataDialog(onDismiss = { showMapData = false })
    }
}

/**
 * Uses the same dialog, inset, scroll and header layout as the settings screen, listing
 * MAP_DATA_CREDITS below the title.
 */
@Composable
private fun MapDataDialog(onDismiss: () -> Unit) {
    // The context is read during composition so the click lambdas below can pass it to openWebPage
    // later.
    val context = LocalContext.current
    FullScreenGlassDialog(onDismiss = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "Map data",
                    color = MirageColors.textPrimary,
                    style = MirageType.title,
                    modifier = Modifier.weight(1f),
                )
                GlassCloseButton(onDismiss)
            }
            for (credit in MAP_DATA_CREDITS) {
                GlassCard(
                    modifier = Modifier.fillMaxWidth().clickable {
                        openWebPage(context, credit.url)
                    },
                    cornerRadius = 20.dp,
                    padding = 16.dp,
                    true,
                ) {
                    // Title, attribution and license are stacked with 6.dp spacing, each styled
                    // less prominently than the line above it.
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(credit.title, color = MirageColors.textPrimary, style = MirageType.bodySemibold)
                        Text(credit.attribution, color = MirageColors.textSecondary, style = MirageType.detail)
                        Text(
                            credit.license,
                            color = MirageColors.pearl.copy(alpha = 0.55f),
                            style = MirageType.detail.copy(fontSize = 12.sp),
                        )
                    }
                }
            }
            // Leaves a gap after the last card so it does not end flush with the scroll boundary.
            Spacer(Modifier.height(12.dp))
        }
    }
}

/** Single map data attribution entry. */
private data class MapDataCredit(
    val title: String,
    val attribution: String,
    val license: String,
    val url: String,
)

/** The build this app is, for the settings footer. */
object MirageAppInfo {
    fun settingsFooter(): String = ClientHeaders.ofThisBuild().let { "Mirage ${it.version} (${it.build}) · ${it.channel}" }
}

/** Opens [url] in the browser; with no app for it, a toast says so. */
fun openWebPage(context: Context, url: String) {
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(context, e.message ?: e.toString(), Toast.LENGTH_LONG).show()
    }
}
