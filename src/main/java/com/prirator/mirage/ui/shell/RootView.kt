/*
 * Picks the top-level screen (profile loading, onboarding or the main shell) from session and
 * onboarding state flows, then draws deep-link overlays, an invite failure alert and a
 * required-update prompt above it. An incoming link is tried first as a festival set or day link,
 * which is handed to the push opened flow. Otherwise it is an invite, friend or event link that is
 * either shown at once or parked until the profile is complete. Overlay codes live in saveable
 * state so they survive recreation, and every path that opens one goes through presentLink.
 */
package com.prirator.mirage.ui.shell

import android.util.Log
import android.net.Uri
import android.content.Intent
import android.content.Context
import android.content.ActivityNotFoundException
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.prirator.mirage.LocalAppServices
import com.prirator.mirage.data.MirageLink
import com.prirator.mirage.push.PushTarget
import com.prirator.mirage.telemetry.Telemetry
import com.prirator.mirage.ui.components.GlassButton
import com.prirator.mirage.ui.events.join.JoinEventScreen
import com.prirator.mirage.ui.friends.FriendLinkSheet
import com.prirator.mirage.ui.glass.DuskBackground
import com.prirator.mirage.ui.onboarding.JoinGroupSheet
import com.prirator.mirage.ui.onboarding.OnboardingFlow
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageType
import kotlinx.coroutines.launch

/**
 * incomingLink is the raw link still to route; onLinkHandled runs once routing reaches a final
 * decision, never while a router answers Wait.
 */
@Composable
fun RootView(
    incomingLink: String?,
    onLinkHandled: () -> Unit,
) {
    val services = LocalAppServices.current
    val isSignedIn by services.session.isSignedIn.collectAsState()
    val me by services.session.me.collectAsState()
    val isProfileComplete by services.session.isProfileComplete.collectAsState()
    val onboardingCompleted by services.onboardingCompleted.collectAsState()
    val photoStepDone by services.photoStepDone.collectAsState()

    // A deep-linked invite, friend or event code is presented as a full-screen
    // overlay above whichever destination is showing.
    var presentedCode by rememberSaveable { mutableStateOf<String?>(null) }
    // Both ways of closing the friend overlay also clear the service's pending friend code, or the
    // effect below would present it again.
    var presentedFriendCode by rememberSaveable { mutableStateOf<String?>(null) }
    var presentedEventCode by rememberSaveable { mutableStateOf<String?>(null) }
    // Holds an event code that arrived before the profile was complete, until the effect below
    // moves it into presentedEventCode.
    var pendingEventCode by rememberSaveable { mutableStateOf<String?>(null) }

    // Recomputed on every recomposition, so any change in the collected flows can switch screens;
    // hasMe is false while me is still null.
    val destination = rootDestination(
        signedIn = isSignedIn,
        meLoaded = me != null,
        profileComplete = isProfileComplete,
        // Server-derived resume: a returning user who already has a profile photo
        // never sees the avatar step again.
        photoStepPending = me?.photoUrl == null && !photoStepDone,
        onboardingCompleted = onboardingCompleted,
    )

    val context = LocalContext.current

    // A pending event or friend code is presented once the profile is complete.
    val pendingFriendCode by services.friendships.pendingFriendCode.collectAsState()
    val pendingInviteFailure by services.groups.pendingInviteFailure.collectAsState()
    // Keyed on both values, so it runs when the code arrives and again when the profile completes;
    // clearing the code makes it present only once.
    LaunchedEffect(pendingEventCode, isProfileComplete) {
        if (isProfileComplete) {
            pendingEventCode?.let {
                presentedEventCode = it
                pendingEventCode = null
            }
        }
    }
    // presentedFriendCode is a key, so after the sheet closes a friend code still pending in the
    // service would be shown again.
    LaunchedEffect(pendingFriendCode, isProfileComplete, presentedFriendCode) {
        if (isProfileComplete && presentedFriendCode == null) {
            pendingFriendCode?.let { presentedFriendCode = it }
        }
    }

    // Routes an incoming link once the destination can take it: festival links
    // first, then invite, friend and event links.
    LaunchedEffect(incomingLink, isSignedIn, me, isProfileComplete, destination) {
        // A null link ends the effect without calling onLinkHandled.
        val link = incomingLink ?: return@LaunchedEffect
        val festivalLink = festivalLinkRoute(link, destination)
        when (festivalLink) {
            // Leaves the link unhandled; because destination and the session values are keys, the
            // effect re-runs when they change and routes it again.
            FestivalLinkRoute.Wait -> return@LaunchedEffect

            is FestivalLinkRoute.Set -> {
                Telemetry.log("action", mapOf("action" to "set_link_open"))
                services.push.opened.value = PushTarget.SetLink(festivalLink.festivalId, festivalLink.setId, link)
            }

            is FestivalLinkRoute.Day -> {
                Telemetry.log("action", mapOf("action" to "day_link_open"))
                services.push.opened.value = PushTarget.DayLink(festivalLink.festivalId, festivalLink.dayId, festivalLink.token, link)
            }

            // Festival links this screen does not route in-app are opened in the browser.
            FestivalLinkRoute.Browser -> openInBrowser(context, link)
            null -> {
                val route = inviteRoute(
                    link,
                    isSignedIn,
                    me != null,
                    isProfileComplete,
                )
                // Same retry rule as the festival Wait: onLinkHandled is skipped.
                if (route == InviteRoute.Wait) return@LaunchedEffect
                // Ignore drops the link but still falls through to onLinkHandled.
                if (route == InviteRoute.Ignore) {
                } else if (route is InviteRoute.Present) {
                    presentLink(
                        presentedCode = { presentedCode = it },
                        presentedFriendCode = { presentedFriendCode = it },
                        presentedEventCode = { presentedEventCode = it },
                        link = route.link,
                    )
                } else if (route is InviteRoute.Pending) {
                    Telemetry.log("action", mapOf("action" to "invite_link_open"))
                    // Invites go straight to the groups service. Friend codes are kept by the
                    // friendships service, whose pendingFriendCode flow feeds the effect above.
                    // Event codes wait in local state.
                    when (val pending = route.link) {
                        is MirageLink.Invite -> services.groups.openInvite(pending.code)
                        is MirageLink.Friend -> services.friendships.keepPendingFriendCode(pending.code)
                        is MirageLink.Event -> pendingEventCode = pending.code
                    }
                }
            }
        }
        // Reached on every path except a null link and the two Wait cases.
        onLinkHandled()
    }
    val required by services.updates.required.collectAsState()
    // Releases the "recreation" update wait.
    LaunchedEffect(Unit) { services.updates.setWait("recreation", false) }
    // Holds the update wait while a link overlay is up.
    UpdateWait("invite", presentedCode != null || presentedFriendCode != null || presentedEventCode != null)
    // The content is hidden from accessibility while a required update is shown.
    Box(Modifier.fillMaxSize()) {
    // The required-update prompt is drawn outside this inner box, so it stays reachable by
    // accessibility while the content below is cleared.
    Box(
        Modifier.fillMaxSize()
            .then(if (required != null) Modifier.clearAndSetSemantics {} else Modifier),
    ) {
        DuskBackground()

    // The "sign-in" wait is held only while the profile is loading.
    UpdateWait("sign-in", destination == RootDestination.LoadingProfile)
    // Tells the shell that an overlay or dialog covers it.
    val overlayPresented = presentedCode != null || presentedFriendCode != null ||
        presentedEventCode != null || pendingInviteFailure != null || required != null

    when (destination) {
        RootDestination.LoadingProfile -> ProfileLoadingView()
        is RootDestination.Onboarding -> OnboardingFlow(
            step = destination.step,
            presentLink = { presentLink(presentedCode = { presentedCode = it }, presentedFriendCode = { presentedFriendCode = it }, presentedEventCode = { presentedEventCode = it }, link = it) },
            completeOnboarding = { services.setOnboardingCompleted(true) },
        )
        RootDestination.Shell -> MainShell(
            presentLink = { presentLink(presentedCode = { presentedCode = it }, presentedFriendCode = { presentedFriendCode = it }, presentedEventCode = { presentedEventCode = it }, link = it) },
            overlayPresented = overlayPresented,
        )
    }

    // Overlays are composed after the destination, so they draw above it.
    presentedCode?.let { code ->
        FullScreenOverlay(onBack = { presentedCode = null }) {
            JoinGroupSheet(code = code, onDismiss = { presentedCode = null })
        }
    }

    presentedFriendCode?.let { code ->
        FullScreenOverlay(onBack = { presentedFriendCode = null; services.friendships.clearPendingFriendCode(code) }) {
            FriendLinkSheet(code = code, onDone = {
                presentedFriendCode = null
                services.friendships.clearPendingFriendCode(code)
            })
        }
    }
    presentedEventCode?.let { code ->
        FullScreenOverlay(onBack = { presentedEventCode = null }) {
            JoinEventScreen(code = code, onDismiss = { presentedEventCode = null })
        }
    }

    // The invite failure alert shows only over the shell with no overlay up.
    pendingInviteFailure?.takeIf {
        destination == RootDestination.Shell && presentedCode == null &&
            presentedFriendCode == null && presentedEventCode == null && required == null
    }?.let { message ->
        AlertDialog(
            onDismissRequest = services.groups::dismissPendingInviteFailure,
            confirmButton = {
                TextButton(onClick = services.groups::dismissPendingInviteFailure) { Text("OK") }
            },
            text = { Text(message) },
        )
    }
    }
    // A local copy lets the delegated required value smart-cast to non-null.
    val requirement = required
    if (requirement != null) {
        // Composed last in the outer box, so it covers the content, the overlays and the alert.
        RequiredUpdate(requirement, services.updates::destinationFailed)
    }
    }
}

/**
 * BackHandler makes system back close the overlay rather than the screen underneath.
 */
@Composable
fun FullScreenOverlay(onBack: () -> Unit, content: @Composable () -> Unit) {
    BackHandler(onBack = onBack)
    // The empty pointerInput gives the box a pointer input node, so touches land on the overlay
    // instead of the destination beneath it.
    Box(
        Modifier.fillMaxSize().pointerInput(Unit) {},
    ) { DuskBackground(); content() }
}

/**
 * Shows a spinner until an error surfaces, then the error with a retry button.
 */
@Composable
private fun ProfileLoadingView() {
    val services = LocalAppServices.current
    val lastError by services.lastError.collectAsState()
    val scope = rememberCoroutineScope()
    var message by remember { mutableStateOf<String?>(null) }
    var retrying by remember { mutableStateOf(false) }
    // A retry's own message takes priority over the service's lastError; the retry sets it back to
    // null so the spinner or lastError shows while it runs.
    val surfacedError = message ?: lastError?.message
    Column(
        Modifier.fillMaxSize().padding(horizontal = 28.dp),
        verticalArrangement = Arrangement
            .spacedBy(18.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("mirage", style = MirageType.wordmark, color = MirageColors.textPrimary)
        if (surfacedError == null) {
            CircularProgressIndicator(color = MirageColors.pearl)
        } else {
            Text(
                surfacedError,
                style = MirageType.detail,
                color = MirageColors.amber,
                textAlign = TextAlign.Center,
            )
            // retrying drives the button's loading state until the coroutine finishes.
            GlassButton("Try again", loading = retrying, onClick = {
                retrying = true
                message = null
                scope.launch {
                    // Each call is wrapped, so a failure neither stops the fetches that follow
                    // (refreshMe republishes completeness) nor escapes the composition's scope.
                    runCatching { services.session.start() }
                    runCatching { services.packs.refresh() }
                    runCatching { services.session.refreshMe() }
                    // Set after every retry. If the fetches move the destination on, this view
                    // leaves composition, so the message shows only when loading is still stuck.
                    message = "Still connecting — try again in a moment."
                    retrying = false
                }
            })
        }
    }
}

/**
 * Maps each link kind to the setter for its overlay; the Invite, Friend and Event branches cover
 * every kind the when has to match.
 */
private fun presentLink(
    presentedCode: (String) -> Unit,
    presentedFriendCode: (String) -> Unit,
    presentedEventCode: (String) -> Unit,
    link: MirageLink,
) {
    // Logged for all three link kinds, with the same action name the Pending route uses.
    Telemetry.log("action", mapOf("action" to "invite_link_open"))
    when (link) {
        is MirageLink.Invite -> presentedCode(link.code)
        is MirageLink.Friend -> presentedFriendCode(link.code)
        is MirageLink.Event -> presentedEventCode(link.code)
    }
}

/** Opens [url] in whatever app handles web links. */
fun openInBrowser(context: Context, url: String) {
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (error: ActivityNotFoundException) {
        Log.w("RootView", "No app can open $url", error)
    }
}
