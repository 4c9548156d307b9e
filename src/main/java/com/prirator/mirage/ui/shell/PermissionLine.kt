/*
 * Closed set of permission issues: either a location problem with its precise flag, or Battery.
 */
package com.prirator.mirage.ui.shell

import com.prirator.mirage.ui.onboarding.LocationProblem
import android.content.ActivityNotFoundException
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.prirator.mirage.LocalAppServices
import com.prirator.mirage.location.Authorization
import com.prirator.mirage.location.BatteryExemption
import com.prirator.mirage.ui.onboarding.locationProblem

sealed interface PermissionLine {
    data class Location(
        val problem: LocationProblem,
        val precise: Boolean,
    ) : PermissionLine

    data object Battery : PermissionLine
}

/*
 * Turns the app's location authorization, precision and battery-exemption state into at most one
 * warning band, and draws that band with a Fix action. rememberPermissionLine reads the app
 * services' flows and a battery check, and yields a PermissionLine or null. PermissionLineView
 * maps that line to text through permissionBandCopy and to an action, either the caller's location
 * fix or the system battery screen. shouldAutoShowLocationFix holds the separate rule for opening
 * the location fix without a tap.
 */
/**
 * The shape is applied with clip before background and clickable, so both the fill and the touch
 * ripple keep the rounded corners.
 */
private val PermissionBandShape = RoundedCornerShape(16.dp)

private val PermissionBandTitleStyle = TextStyle(
    fontSize = 17.sp,
    fontWeight = FontWeight.Bold,
    fontFamily = FontFamily.SansSerif,
)

private val PermissionBandDetailStyle = TextStyle(
    fontSize = 15.sp,
    fontWeight = FontWeight.Medium,
    fontFamily = FontFamily.SansSerif,
)

private val PermissionBandButtonStyle = TextStyle(
    fontSize = 16.sp,
    fontWeight = FontWeight.Bold,
    fontFamily = FontFamily.SansSerif,
)

/// The band's title and detail, as one pure function of the line.
///
/// The detail names the OS's own word for the option they want.
internal fun permissionBandCopy(
    line: PermissionLine,
    backgroundLabel: String,
    isPlayFlavor: Boolean,
): PermissionBandCopy = when (line) {
    is PermissionLine.Location -> when (line.problem) {
        LocationProblem.Denied -> PermissionBandCopy(
            title = "Friends can't see you",
            detail = "Tap Fix, then choose $backgroundLabel.",
        )
        // With precise false, the detail adds a second step; for an OS label L, it reads "Tap Fix,
        // then choose L and turn on precise location."
        LocationProblem.WhileUsing -> PermissionBandCopy(
            title = "Friends lose you when your phone locks",
            detail = if (line.precise) "Tap Fix, then choose $backgroundLabel."
                else "Tap Fix, then choose $backgroundLabel and turn on " +
                    "precise location.",
        )
        // This case asks only for precision, so the background label is not used.
        LocationProblem.NotPrecise -> PermissionBandCopy(
            title = "Mirage can't tell which stage you're at",
            detail = "Tap Fix, then turn on precise location.",
        )
    }
    // Battery takes the flavor flag rather than the OS label, because its wording depends on which
    // settings screen the request opens.
    PermissionLine.Battery -> PermissionBandCopy(
        title = "Your phone may put Mirage to sleep",
        detail = if (isPlayFlavor) "Tap Fix, then set Mirage to Don't optimise."
            else "Tap Fix, then choose Allow.",
    )
}

/// Lifecycle-aware because the user leaves the app to change the setting:
/// the battery state is read again each time the app resumes, not only when
/// the data changes.
@Composable
fun rememberPermissionLine(): PermissionLine? {
    val services = LocalAppServices.current
    val context = LocalContext.current
    val authorization by services.location.authorization.collectAsState()
    val precise by services.location.isPrecise.collectAsState()

    // The check runs once here so the first frame already has a value, before any resume callback
    // has fired.
    var batteryNeedsFix by remember { mutableStateOf(BatteryExemption.shouldAsk(context)) }
    // The Unit key keeps one effect for the composable's life, and it runs on every resume, so
    // returning from system settings refreshes the flag.
    LifecycleResumeEffect(Unit) {
        batteryNeedsFix = BatteryExemption.shouldAsk(context)
        // LifecycleResumeEffect requires its block to end with onPauseOrDispose, and nothing needs
        // undoing on pause.
        onPauseOrDispose {}
    }

    // A location problem is checked first, so a battery issue only appears once location is
    // resolved.
    val location = locationProblem(authorization, precise)
    return when {
        location != null -> PermissionLine.Location(location, precise)
        // Battery also requires Always authorization: if locationProblem returns null under any
        // other authorization, no band shows even when the exemption is missing.
        authorization == Authorization.Always && batteryNeedsFix -> PermissionLine.Battery
        else -> null
    }
}

/// One band for either problem; location takes precedence over battery.
@Composable
fun PermissionLineView(
    line: PermissionLine,
    onFixLocation: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // The label is read from the PackageManager on each composition, so it follows the device's
    // current language.
    val copy = permissionBandCopy(
        line = line,
        // The OS draws this label, so the detail quotes it by name.
        backgroundLabel = context.packageManager.backgroundPermissionOptionLabel.toString(),
        isPlayFlavor = false,
    )
    val fix: () -> Unit = when (line) {
        is PermissionLine.Location -> onFixLocation
        // remember keyed on context keeps the same lambda across recompositions and rebuilds it
        // only when the context changes.
        PermissionLine.Battery -> remember(context) {
            {
                // startActivity throws ActivityNotFoundException when no activity handles the
                // intent, so the tap is logged and ignored instead of crashing.
                try {
                    context.startActivity(BatteryExemption.requestIntent(context))
                } catch (e: ActivityNotFoundException) {
                    Log.w("PermissionLine", "No app can open battery settings", e)
                }
            }
        }
    }

    // Modifier order matters here: the outer padding is a margin outside the clipped fill, and the
    // inner padding spaces the content inside it. The whole band and the Fix button run the same
    // fix.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .clip(PermissionBandShape)
            .background(PermissionBandColors.background)
            .clickable(onClick = fix)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative, with a null description, because the title text already states
        // the problem to accessibility services.
        Icon(
            imageVector = Icons.Filled.Warning,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = PermissionBandColors.foreground,
        )

        // weight(1f) gives the text all the width the icon and button leave, so long copy wraps
        // instead of pushing the button off screen.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                text = copy.title,
                color = PermissionBandColors.foreground,
                style = PermissionBandTitleStyle,
            )
            Text(
                text = copy.detail,
                color = PermissionBandColors.foreground,
                style = PermissionBandDetailStyle,
            )
        }

        // The minimum size keeps a usable touch target even though the label is short, and
        // Role.Button tells accessibility services it is a button.
        Box(
            modifier = Modifier
                .defaultMinSize(minWidth = 64.dp, minHeight = 44.dp)
                .clip(CircleShape)
                .background(PermissionBandColors.foreground)
                .clickable(role = Role.Button, onClick = fix)
                .padding(horizontal = 16.dp, vertical = 10.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Wrapping is turned off so the label stays on one line inside the pill at large font
            // scales.
            Text(
                text = "Fix",
                color = PermissionBandColors.buttonText,
                softWrap = false,
                maxLines = 1,
                style = PermissionBandButtonStyle,
            )
        }
    }
}

/// Whether to open the location fix on its own: only for a location problem,
/// only once, and never over another cover-up. Kept as a pure function so
/// that rule is testable without Compose.
internal fun shouldAutoShowLocationFix(
    hasLocationProblem: Boolean,
    alreadyShown: Boolean,
    anotherCoverUp: Boolean,
): Boolean = hasLocationProblem && !alreadyShown && !anotherCoverUp
