/*
 * Runs onboarding as a state machine on one saveable step value: the Crossfade shows the screen
 * for that step, and each screen's callbacks move it forward. After sign-in and the profile
 * screens, a permission plan is built once and kept, while advance works out the next explainer
 * from fresh inputs on every call. This keeps the step bar numbering fixed even when explainers
 * are skipped. Activity-result launchers re-read grants or mark an explainer answered, then call
 * advance. When no explainer remains, toCrew joins any pending invite and either routes to a crew
 * screen or finishes.
 */
package com.prirator.mirage.ui.onboarding

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatteryAlert
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.credentials.exceptions.GetCredentialCancellationException
import com.prirator.mirage.AppServices
import com.prirator.mirage.LocalAppServices
import com.prirator.mirage.core.model.InvitePreview
import com.prirator.mirage.data.MirageLink
import com.prirator.mirage.location.Authorization
import com.prirator.mirage.location.BatteryExemption
import com.prirator.mirage.nearby.NearbyAvailability
import com.prirator.mirage.telemetry.Telemetry
import com.prirator.mirage.ui.shell.CreateGroupSheet
import com.prirator.mirage.ui.shell.FullScreenOverlay
import com.prirator.mirage.ui.shell.UpdateWait
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Onboarding for a fresh account: welcome, name and photo, the permission explainers, then the
 * crew step.
 */
@Composable
fun OnboardingFlow(
    step: OnboardingStep,
    presentLink: (MirageLink) -> Unit,
    completeOnboarding: () -> Unit,
) {
    // Keyed on Unit, so the event is logged once each time the flow enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { Telemetry.log("screen", mapOf("screen" to "onboarding")) }
    val services = LocalAppServices.current
    val context = LocalContext.current
    // findActivity throws if no Activity wraps the context. It is remembered per context so the
    // lookup does not repeat; it is needed for shouldShowRequestPermissionRationale.
    val activity = remember(context) { context.findActivity() }
    val scope = rememberCoroutineScope()

    val me by services.session.me.collectAsState()
    // Step, plan, the answered flags and the crew flags survive configuration changes and process
    // restore. The photo, working and error states use plain remember and start over.
    var step by rememberSaveable { mutableStateOf(step) }
    // Seeded from the session once; later changes to me do not overwrite what the user has typed.
    var name by rememberSaveable { mutableStateOf(me?.name ?: "") }
    var pendingPhoto by remember { mutableStateOf<ImageBitmap?>(null) }
    var working by remember { mutableStateOf(false) }
    var joining by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Null until toPermissions commits a plan, and bar() returns null while it is null, so no step
    // bar is shown before then.
    var plan by rememberSaveable { mutableStateOf<ArrayList<OnboardingStep>?>(null) }
    var locationSettled by rememberSaveable { mutableStateOf(false) }
    var notificationsHandled by rememberSaveable { mutableStateOf(false) }
    var batteryHandled by rememberSaveable { mutableStateOf(false) }
    var nearbyHandled by rememberSaveable { mutableStateOf(false) }
    // Step-bar slot recorded on entering LocationFix, which bar() reports in place of an index of
    // its own.
    var fixBar by rememberSaveable { mutableStateOf<Int?>(null) }
    var crewError by rememberSaveable { mutableStateOf<String?>(null) }
    // Group count captured in toCrew; the crew-screen effect finishes only once the list grows
    // past it, so groups that already existed do not end onboarding.
    var crewCountAtEntry by rememberSaveable { mutableIntStateOf(0) }
    var showJoin by rememberSaveable { mutableStateOf(false) }
    var showCreate by rememberSaveable { mutableStateOf(false) }
    val pendingInviteCode by services.groups.pendingInviteCode.collectAsState()
    // The group a pending invite resolves to, shown on the welcome screen.
    var invitePreview by remember { mutableStateOf<InvitePreview?>(null) }
    val groups by services.groups.groups.collectAsState()
    val joinedInvite by services.groups.joinedInvite.collectAsState()
    val authState by services.location.authorization.collectAsState()
    // The flag is true once past the welcome screen, or while an attempt is running on it.
    UpdateWait("onboarding", step != OnboardingStep.Welcome || working)

    fun granted(permission: String): Boolean =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /** The permissions held right now, plus which explainers have already been answered. */
    fun inputs(): PermissionInputs {
        // Each call re-reads every value, so a dialog that has just closed is reflected in the
        // next decision.
        val nearby = services.nearbyAvailability
        // Still worth asking: not granted, and not already refused for good.
        val notificationsOpen = !granted(Manifest.permission.POST_NOTIFICATIONS) &&
            !(services.notificationsAsked.value &&
                !activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS))
        // Arguments are positional, so their order must match the PermissionInputs constructor.
        // The final set lists answered explainers whatever the user chose, so a denial is not
        // offered again.
        return PermissionInputs(
            services.location.authorization.value,
            services.location.isPrecise.value,
            activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION),
            locationSettled,
            notificationsOpen,
            BatteryExemption.shouldAsk(context),
            nearby.hasHardware && !nearby.permissionsGranted,
            buildSet {
                // Only these three explainers are tracked as answered; location progress is
                // carried by locationSettled and the live authorization instead.
                if (notificationsHandled) add(OnboardingStep.Notifications)
                if (batteryHandled) add(OnboardingStep.Battery)
                if (nearbyHandled) add(OnboardingStep.Nearby)
            },
        )
    }

    /** Where [of] sits within the committed plan; the fix screen keeps the slot it was entered from. */
    fun bar(of: OnboardingStep): StepBarPosition? {
        // The fix screen uses the slot saved in fixBar. If that slot or the plan is missing, it
        // shows no bar.
        if (of == OnboardingStep.LocationFix) {
            val current = fixBar ?: return null
            val total = plan?.size ?: return null
            return StepBarPosition(current, total)
        }
        val steps = plan ?: return null
        val index = steps.indexOf(of)
        if (index < 0) return null
        // Example: with plan [LocationForeground, Notifications, Battery], bar(Notifications) is 2
        // of 3. A step absent from the plan gets no bar.
        return StepBarPosition(index + 1, steps.size)
    }

    fun finish() {
        completeOnboarding()
    }

    fun toCrew() {
        // The joining guard stops a double tap from starting two joins or two navigations.
        if (joining) return
        joining = true
        working = true
        scope.launch {
            joinPendingInvite(services)
            // Read after the join attempt. The failure is dismissed on the service so it is not
            // reported twice, but kept locally in crewError for the crew screen.
            val failure = services.groups.pendingInviteFailure.value
            if (failure != null) {
                services.groups.dismissPendingInviteFailure()
            }
            crewError = failure
            val existing = services.groups.groups.value
            // Stored before the step changes, so the crew effect compares against the count at
            // entry.
            crewCountAtEntry = existing.size
            joining = false
            working = false
            // crewStep chooses from three facts: an invite joined, an invite failure, and existing
            // groups. A null result ends onboarding straight away.
            val next = crewStep(services.groups.joinedInvite.value != null, failure != null, existing.isNotEmpty())
            if (next == null) finish() else step = next
        }
    }

    fun advance() {
        // No step left means the permission phase is over, and control moves to the crew phase.
        val next = nextPermissionStep(inputs())
        if (next == null) {
            toCrew()
            return
        }
        // fixBar is captured only on first entry into the fix screen. Advancing from fix to fix
        // keeps the slot it was entered from.
        if (next == OnboardingStep.LocationFix && step != OnboardingStep.LocationFix) {
            fixBar = bar(step)?.current
        }
        step = next
    }

    fun toPermissions() {
        // The plan is frozen from the inputs at this moment; later advance calls do not rebuild
        // it, only pick the next step.
        plan = ArrayList(explainerPlan(inputs()))
        advance()
    }

    fun attempt(work: suspend () -> Unit) {
        // Set before the coroutine starts, so the button disables in the same frame as the tap.
        working = true
        error = null
        scope.launch {
            try {
                work()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that leaving composition cancels the work. In that
                // case working is never reset, but the scope is gone too.
                throw e
            } catch (e: GetCredentialCancellationException) {
                // The user closed the sign-in sheet; nothing to report.
            } catch (e: Exception) {
                // Falls back to toString for exceptions that carry no message.
                error = e.message ?: e.toString()
            }
            working = false
        }
    }

    fun openCrewLink(link: MirageLink) {
        when (link) {
            // A friend code is kept for after onboarding instead of being opened now.
            is MirageLink.Friend -> {
                // Onboarding ends right after the code is stored; other links go to presentLink
                // unchanged.
                services.friendships.keepPendingFriendCode(link.code)
                finish()
            }
            else -> presentLink(link)
        }
    }

    // Arriving straight at the location step builds the plan first.
    LaunchedEffect(Unit) {
        // Covers starting at LocationForeground without a saved plan. After a restore, plan is
        // non-null and this is skipped.
        if (step == OnboardingStep.LocationForeground && plan == null) {
            toPermissions()
        }
    }

    // Pick up the pending invite's preview whenever the welcome screen is showing.
    LaunchedEffect(step, pendingInviteCode) {
        // The code is only used on the welcome screen. The preview is cleared first, so a stale
        // group never shows while a new code loads. A change of step or code restarts the effect
        // and cancels any load in flight.
        val code = if (step == OnboardingStep.Welcome) pendingInviteCode else null
        invitePreview = null
        if (code == null) return@LaunchedEffect
        try {
            invitePreview = services.groups.preview(code)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // On failure the welcome screen simply shows no preview.
            Log.e("Onboarding", "Invite preview failed", error)
        }
    }

    // A crew landing while the crew screen is up ends onboarding.
    LaunchedEffect(step, showCreate) {
        // The wait is off while the create sheet is open. Closing the sheet restarts the effect,
        // which then sees any group created in it.
        if (step != OnboardingStep.Crew || showCreate) return@LaunchedEffect
        // first checks the current value before suspending, so a list that has already grown
        // finishes at once.
        services.groups.groups.first { it.size > crewCountAtEntry }
        finish()
    }

    val foregroundRequest = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        // The result map is ignored; authorization is re-read from the location service instead.
        services.location.refreshAuthorization()
        advance()
    }
    val backgroundRequest = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        services.location.refreshAuthorization()
        // Only Always counts as success. Any other outcome leads to the fix screen, keeping the
        // background step's bar slot.
        if (services.location.authorization.value == Authorization.Always) {
            advance()
        } else {
            fixBar = bar(OnboardingStep.LocationBackground)?.current
            step = OnboardingStep.LocationFix
        }
    }
    val notificationRequest = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        // The token sync runs whatever the user chose. Marking the step handled keeps it from
        // being offered again after a denial.
        scope.launch { registerPush(services) }
        notificationsHandled = true
        advance()
    }
    val batteryRequest = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // The result code is ignored; any return from the settings screen counts as answered.
        batteryHandled = true
        advance()
    }
    val nearbyRequest = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        // Availability is refreshed after the dialog. The step is marked handled whether or not
        // the permissions were granted.
        services.nearbyAvailability.refresh()
        nearbyHandled = true
        advance()
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Crossfade(
            targetState = step,
            animationSpec = tween(250),
            label = "onboarding",
        ) { current -> when (current) {
            OnboardingStep.Welcome -> WelcomeScreen(working, error, invitePreview) {
                // Sign-in runs inside attempt, so a cancelled sign-in sheet leaves the user here
                // with no error. A saved non-blank name skips the Name and Photo screens.
                attempt {
                    signInWithGoogle(context, services.session)
                    val savedName = services.session.me.value?.name
                    if (savedName.isNullOrBlank()) {
                        step = OnboardingStep.Name
                    } else {
                        name = savedName
                        services.setPhotoStepDone(true)
                        toPermissions()
                    }
                }
            }
            OnboardingStep.Name -> NameScreen(
                name = name,
                onNameChange = { name = it },
                loading = working,
                error = error,
            ) {
                // The guard blocks blank names and repeated taps while a save is in flight.
                if (name.isNotBlank() && !working) {
                    attempt {
                        services.session.setName(name)
                        step = OnboardingStep.Photo
                    }
                }
            }
            // A picked photo is shown at once from pendingPhoto while the upload runs. Continue
            // and Skip do the same thing: mark the step done, then build the plan.
            OnboardingStep.Photo -> PhotoScreen(
                preview = pendingPhoto,
                photoUrl = me?.photoUrl,
                name = me?.name ?: name,
                uploading = working,
                error = error,
                onPicked = { bitmap ->
                    pendingPhoto = bitmap.asImageBitmap()
                    attempt { savePhoto(services, bitmap) }
                },
                onPickError = { error = it },
                onContinue = {
                    error = null
                    services.setPhotoStepDone(true)
                    toPermissions()
                },
                onNotNow = {
                    error = null
                    services.setPhotoStepDone(true)
                    toPermissions()
                },
            )
            OnboardingStep.LocationForeground -> ExplainerScreen(
                position = bar(current),
                icon = Icons.Filled.LocationOn,
                title = "Let your crew find you",
                body = "Mirage shows your friends where you are on the festival grounds. Nowhere else, and only while a festival runs.",
                prompt = ExplainerPrompt.Dialog(SystemDialog.Location),
                buttonLabel = if (authState == Authorization.Denied) "Try again" else "Continue",
                onContinue = { foregroundRequest.launch(LOCATION_PERMISSIONS) },
            )
            OnboardingStep.LocationBackground -> {
                // backgroundPermissionOptionLabel is the system's own wording for the all-the-time
                // location choice, passed on for display.
                val appName = context.packageManager.backgroundPermissionOptionLabel.toString()
                ExplainerScreen(
                    position = bar(current),
                    icon = Icons.Filled.MyLocation,
                    title = "Keep it on in your pocket",
                    body = "Mirage collects location data to show your friends where you are on festival grounds and to record the sets you watched, even when the app is closed or not in use.",
                    prompt = ExplainerPrompt.Dialog(SystemDialog.BackgroundLocation(appName)),
                    onContinue = { backgroundRequest.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION) },
                    secondaryLabel = "Not now",
                    onSecondary = {
                        locationSettled = true
                        services.setLocationFixShown()
                        advance()
                    },
                )
            }
            // Both buttons settle location and advance; the screen itself triggers no request
            // here.
            OnboardingStep.LocationFix -> LocationFixScreen(
                position = bar(current),
                secondaryLabel = "Continue without",
                onContinue = {
                    locationSettled = true
                    advance()
                },
                onSkip = {
                    locationSettled = true
                    advance()
                },
            )
            OnboardingStep.Notifications -> ExplainerScreen(
                position = bar(current),
                icon = Icons.Filled.NotificationsActive,
                title = "Know when friends arrive",
                body = "A ping when a friend reaches the grounds, turns up at your stage or is looking for you.",
                prompt = ExplainerPrompt.Dialog(SystemDialog.Notifications),
                onContinue = {
                    // Mark asked before the request fires.
                    services.setNotificationsAsked()
                    @Suppress("InlinedApi") // POST_NOTIFICATIONS is ignored below API 33.
                    notificationRequest.launch(Manifest.permission.POST_NOTIFICATIONS)
                },
            )
            OnboardingStep.Battery -> {
                // A non-null choice shows a choice prompt in place of the system battery dialog.
                val choice = BatteryExemption.choice
                ExplainerScreen(
                    position = bar(current),
                    icon = Icons.Filled.BatteryAlert,
                    title = "Stop your phone putting Mirage to sleep",
                    body = "Some phones shut apps down to save battery. Then your friends see where you were an hour ago.",
                    prompt = if (choice != null) {
                        ExplainerPrompt.Choice(choice)
                    } else {
                        ExplainerPrompt.Dialog(SystemDialog.Battery)
                    },
                    onContinue = {
                        try {
                            // If no activity handles the intent, the failure is logged,
                            // batteryHandled stays false and the screen remains.
                            batteryRequest.launch(BatteryExemption.requestIntent(context))
                        } catch (error: ActivityNotFoundException) {
                            Log.w("OnboardingFlow", "No app can open battery settings", error)
                        }
                    },
                )
            }
            OnboardingStep.Nearby -> {
                // Re-read availability on arrival rather than trusting a value cached since launch.
                LaunchedEffect(Unit) { services.nearbyAvailability.refresh() }
                ExplainerScreen(
                    position = bar(current),
                    icon = Icons.Filled.Bluetooth,
                    title = "Find friends in the last few metres",
                    body = "GPS gets you to the right stage. Bluetooth gets you to the right person.",
                    prompt = ExplainerPrompt.Dialog(SystemDialog.Bluetooth),
                    onContinue = { nearbyRequest.launch(NearbyAvailability.PERMISSIONS) },
                )
            }
            // Positional callbacks, in order: open a scanned link, show the scanner, show the
            // create sheet, and finish.
            OnboardingStep.Crew -> JoinCrewScreen(
                crewError,
                ::openCrewLink,
                { showJoin = true },
                { showCreate = true },
                ::finish,
            )
            OnboardingStep.CrewJoined -> {
                // Prefer the live copy of the joined group from the group list.
                val joined = joinedInvite?.let { invite -> groups.find { it.id == invite.id } ?: invite }
                if (joined == null) {
                    // Finishing runs in an effect so that completeOnboarding is not called during
                    // composition.
                    LaunchedEffect(Unit) { finish() }
                } else {
                    CrewJoinedScreen(joined, { applyGroupLevel(services, joined, it) }, ::finish)
                }
            }
        } }

        // Overlays are drawn in the same Box above the Crossfade, so the step underneath stays
        // mounted.
        if (showJoin) {
            FullScreenOverlay(onBack = { showJoin = false }) {
                InviteScanner(
                    onCode = { link ->
                        showJoin = false
                        openCrewLink(link)
                    },
                    onClose = { showJoin = false },
                )
            }
        }
        if (showCreate) {
            FullScreenOverlay(onBack = { showCreate = false }) {
                // Closing the sheet clears showCreate, which restarts the crew effect.
                CreateGroupSheet { showCreate = false }
            }
        }
    }
}

/**
 * Fine and coarse location are requested together in one dialog.
 */
private val LOCATION_PERMISSIONS = arrayOf(
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION,
)

@Composable
fun NearbyPermissionScreen(onAllow: () -> Unit, onSkip: () -> Unit) {
    // Passes fixed Bluetooth text and the two callbacks straight through to PermissionScreen,
    // positionally.
    PermissionScreen(
        Icons.Filled.Bluetooth,
        "Find friends in the last few metres",
        "Mirage uses Bluetooth so you and your friends can find each other in the last few metres.",
        "Allow",
        "Not now",
        false,
        null,
        onAllow,
        onSkip,
    )
}

/**
 * Walks the ContextWrapper baseContext chain until it finds an Activity. error() throws
 * IllegalStateException if none is found.
 */
private tailrec fun Context.findActivity(): Activity = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> error("Onboarding runs outside an activity")
}

/** Joins the pending invite, if any; a failure is logged and left for the crew step to report. */
private suspend fun joinPendingInvite(services: AppServices) {
    try {
        services.groups.joinPendingInvite()
    } catch (error: CancellationException) {
        // Cancellation is rethrown; every other exception is only logged, so toCrew always goes on
        // to read pendingInviteFailure.
        throw error
    } catch (error: Exception) {
        Log.e("Onboarding", "Joining the pending invite failed", error)
    }
}
