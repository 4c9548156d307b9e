/*
 * Draws static mock-ups of Android system permission prompts inside an onboarding card, so the
 * user sees in advance which option to tap. SystemDialogCard reads the SystemDialog value to
 * choose a caption, a drawing and a footer hint. Each drawing wraps its content in DialogSurface
 * and marks the option to tap with the shared Pick colours through AccuracyTile, DialogPillButton
 * or RadioRow. Nothing is interactive and no state is held: which option is highlighted is fixed
 * in code for each dialog.
 */
package com.prirator.mirage.ui.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.prirator.mirage.ui.components.GlassCard
import com.prirator.mirage.ui.theme.MirageColors

// Fixed palette of the drawn system dialogs, independent of the app theme.
private val DialogBg = Color(0xFFF4EFF9)
private val DialogText = Color(0xFF1D1B20)

/**
 * Fill for unpicked pill buttons only; a picked pill swaps it for PickFill plus a PickRing border.
 */
private val DialogButtonBg = Color(0xFFE4DEF1)
private val DialogButtonText = Color(0xFF21005D)
/**
 * Outline drawn only around the unpicked accuracy tile.
 */
private val DialogTileBorder = Color(0xFFCAC4D0)
/**
 * Ring colour of unpicked radio buttons; a picked radio uses PickText for both its ring and its
 * dot.
 */
private val DialogRadioRing = Color(0xFF49454F)
// Highlight for the option the user should tap
private val PickFill = Color(0xFFFFE1F1)
/**
 * Also fills the footer hint pill in SystemDialogCard, so the hint shares its colour with the ring
 * around the option it describes.
 */
private val PickRing = Color(0xFFFF4FA8)
private val PickText = Color(0xFFB0005E)

@Composable
fun SystemDialogCard(dialog: SystemDialog) {
    // Only BackgroundLocation gets the settings-screen caption; every other case is worded as a
    // prompt that appears next.
    val cap = if (dialog is SystemDialog.BackgroundLocation) "SETTINGS OPENS NEXT" else "YOUR PHONE ASKS NEXT"
    // This when is an expression with no else branch, so it must cover every SystemDialog case; a
    // new case will not compile until it gets a footer here.
    val footer = when (dialog) {
        SystemDialog.Location -> "Precise, then While using the app"
        is SystemDialog.BackgroundLocation -> "Pick the top one, then go back"
        SystemDialog.Notifications,
        SystemDialog.Battery,
        SystemDialog.Bluetooth,
        -> "Tap Allow"
    }
    // Battery's pill buttons are aligned to the end in BatteryDialogDrawing, so its footer is
    // moved to the end as well; every other footer is centred.
    val footerAlignment = if (dialog is SystemDialog.Battery) Alignment.End else Alignment.CenterHorizontally

    GlassCard(
        Modifier.fillMaxWidth(),
        18.dp,
        12.dp,
        false,
    ) {
        // The 10dp spacing separates the caption, the drawing and the footer pill.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(cap, color = MirageColors.textSecondary, style = explainerCapStyle)
            when (dialog) {
                SystemDialog.Location -> LocationDialogDrawing()
                is SystemDialog.BackgroundLocation -> BackgroundLocationDrawing(dialog.allowAllTheTimeLabel)
                // Notifications and Bluetooth share one layout and differ only in their title. In
                // each pair, the Boolean marks whether that button is drawn highlighted; here only
                // Allow is.
                SystemDialog.Notifications -> StackedDialogDrawing(
                    title = "Allow Mirage to send you notifications?",
                    buttons = listOf("Allow" to true, "Don't allow" to false),
                )
                SystemDialog.Battery -> BatteryDialogDrawing()
                SystemDialog.Bluetooth -> StackedDialogDrawing(
                    title = "Allow Mirage to find, connect to and determine the relative position of nearby devices?",
                    buttons = listOf("Allow" to true, "Don't allow" to false),
                )
            }
            // The background is applied before the padding, so the pill fill also covers the 14dp
            // by 6dp padding around the text. align is the Column's per-child horizontal
            // alignment.
            Box(
                modifier = Modifier
                    .align(footerAlignment)
                    .background(PickRing, shape = CircleShape)
                    .padding(horizontal = 14.dp, vertical = 6.dp),
            ) {
                Text(
                    text = footer,
                    color = Color.White,
                    textAlign = TextAlign.Center,
                    style = TextStyle(
                        fontFamily = FontFamily.SansSerif,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    ),
                )
            }
        }
    }
}

// Location: accuracy sheet with the scope tiles side by side, Precise highlighted.
@Composable
private fun LocationDialogDrawing() {
    DialogSurface {
        DialogTitle("Allow Mirage to access this device's location?")
        Spacer(Modifier.height(10.dp))
        // Both tiles get weight 1f, so they split the row's width equally whatever their labels
        // are. The newline in each label puts it on two centred lines.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AccuracyTile("Approximate\nLocation", picked = false, modifier = Modifier.weight(1f))
            AccuracyTile("Precise\nLocation", picked = true, modifier = Modifier.weight(1f))
        }
    }
}

// Background location: the scope picker, the "all the time" option highlighted.
@Composable
private fun BackgroundLocationDrawing(allowAllTheTimeLabel: String) {
    // Uses 10dp instead of the 14dp default because each RadioRow adds its own 10dp by 8dp padding
    // inside its highlight.
    DialogSurface(padding = 10.dp) {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // The highlighted row comes first, which matches the footer's instruction to pick the
            // top one.
            RadioRow(allowAllTheTimeLabel, picked = true)
            RadioRow("Allow only while using the app", picked = false)
            RadioRow("Ask every time", picked = false)
            RadioRow("Don't allow", picked = false)
        }
    }
}

// Title with stacked pill buttons; the picked ones are highlighted.
@Composable
private fun StackedDialogDrawing(title: String, buttons: List<Pair<String, Boolean>>) {
    DialogSurface {
        DialogTitle(title)
        Spacer(Modifier.height(10.dp))
        // Buttons are drawn in list order, so the caller's list decides the top-to-bottom order.
        Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
            for ((label, picked) in buttons) {
                DialogPillButton(label, picked = picked)
            }
        }
    }
}

// Battery optimisation prompt with Allow highlighted.
@Composable
private fun BatteryDialogDrawing() {
    DialogSurface {
        DialogTitle("Allow Mirage to always run in the background?")
        Spacer(Modifier.height(10.dp))
        Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.End) {
            DialogPillButton("Allow", picked = true)
            DialogPillButton("Deny", picked = false)
        }
    }
}

/**
 * Clipping comes before the background, so both the content and the fill stay inside the 20dp
 * rounded shape. The padding comes last, so it insets the content within the fill.
 */
@Composable
private fun DialogSurface(padding: Dp = 14.dp, content: @Composable () -> Unit) {
    val shape = RoundedCornerShape(20.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(DialogBg, shape)
            .padding(padding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
        content = { content() },
    )
}

/**
 * The text fills the full width so that TextAlign.Center centres wrapped lines across the whole
 * surface, not just within the text's own width.
 */
@Composable
private fun DialogTitle(text: String) {
    Text(
        text = text,
        color = DialogText,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth(),
        style = TextStyle(
            fontFamily = FontFamily.SansSerif,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 18.sp,
        ),
    )
}

/**
 * The caller's modifier comes first in the chain, so its weight sizes the tile before the border
 * and padding are added. A picked tile gets a fill and a 2dp ring; an unpicked tile gets only a
 * 1dp outline.
 */
@Composable
private fun AccuracyTile(label: String, picked: Boolean, modifier: Modifier) {
    val shape = RoundedCornerShape(12.dp)
    Box(
        modifier = modifier
            .then(
                if (picked) Modifier
                    .background(PickFill, shape)
                    .border(2.dp, PickRing, shape)
                else Modifier.border(1.dp, DialogTileBorder, shape),
            )
            .padding(horizontal = 6.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = if (picked) PickText else DialogText,
            textAlign = TextAlign.Center,
            style = TextStyle(
                fontFamily = FontFamily.SansSerif,
                fontSize = 12.sp,
                fontWeight = if (picked) FontWeight.Bold else FontWeight.Medium,
            ),
        )
    }
}

/**
 * Fills the full width, so each pill spans its column. A picked pill swaps the plain button fill
 * for PickFill with a 2dp PickRing border; an unpicked pill has no border.
 */
@Composable
private fun DialogPillButton(label: String, picked: Boolean) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (picked) Modifier
                    .background(PickFill, CircleShape)
                    .border(2.dp, PickRing, CircleShape)
                else Modifier.background(DialogButtonBg, CircleShape),
            )
            .padding(horizontal = 12.dp, vertical = 9.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = if (picked) PickText else DialogButtonText,
            textAlign = TextAlign.Center,
            style = TextStyle(
                fontFamily = FontFamily.SansSerif,
                fontSize = 13.sp,
                fontWeight = if (picked) FontWeight.Bold else FontWeight.Medium,
            ),
        )
    }
}

/**
 * An unpicked row has no background or border, but the same padding is applied either way, so the
 * radios and labels line up across rows.
 */
@Composable
private fun RadioRow(label: String, picked: Boolean) {
    val shape = RoundedCornerShape(10.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (picked) Modifier
                    .background(PickFill, shape)
                    .border(2.dp, PickRing, shape)
                else Modifier,
            )
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 14dp ring has a 1.5dp border. When picked, it centres a 6dp dot, leaving (14 − 6) /
        // 2 = 4dp on each side, or 2.5dp of clear space inside the border.
        Box(
            modifier = Modifier
                .size(14.dp)
                .border(1.5.dp, if (picked) PickText else DialogRadioRing, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            if (picked) {
                Box(Modifier.size(6.dp).background(PickText, CircleShape))
            }
        }
        Text(
            label,
            color = if (picked) PickText else DialogText,
            style = TextStyle(
                fontFamily = FontFamily.SansSerif,
                fontSize = 13.sp,
                fontWeight = if (picked) FontWeight.Bold else FontWeight.Normal,
                lineHeight = 16.sp,
            ),
        )
    }
}

/**
 * Public style used for the uppercase caption in SystemDialogCard; the 1sp letter spacing spreads
 * out its capitals.
 */
val explainerCapStyle = TextStyle(
    fontFamily = FontFamily.SansSerif,
    fontSize = 11.sp,
    fontWeight = FontWeight.Bold,
    letterSpacing = 1.sp,
)
