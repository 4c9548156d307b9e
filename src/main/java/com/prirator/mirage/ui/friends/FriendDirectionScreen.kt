/*
 * Draws the friend-direction screen as one vertical scroll: a hero at least one viewport tall with
 * the friend's name, a primary readout, a subtitle and either a compass or an unavailable card,
 * then the profile section below it. FriendDirectionScreen measures the viewport with
 * BoxWithConstraints and passes that height and the bottom-bar inset to DirectionHero.
 * DirectionHero chooses among PrimaryReadoutView, BluetoothSubtitleView or AgeSubtitleView and a
 * compass variant. A non-null Bluetooth reading always takes priority over the position-based
 * state for the readout, subtitle, compass and hint. The back button is drawn over the scroll, not
 * inside it, so it stays fixed while the content moves.
 */
package com.prirator.mirage.ui.friends

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.LocationOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.prirator.mirage.core.logic.FriendsFormatting
import com.prirator.mirage.core.nearby.SignalReading
import com.prirator.mirage.ui.components.AgeLabel
import com.prirator.mirage.ui.components.GlassCard
import com.prirator.mirage.ui.components.LocalBottomBarInset
import com.prirator.mirage.ui.glass.DuskBackground
import com.prirator.mirage.ui.glass.GlassStyle
import com.prirator.mirage.ui.glass.mirageGlass
import com.prirator.mirage.ui.glass.mirageGlassScrollTracking
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageRadii
import com.prirator.mirage.ui.theme.MirageType

import java.time.Instant
import java.util.Locale

/** Height reserved at the top for the back button row. */
val backRowHeight = 64.dp

/** Padding below the profile section, added to the bottom bar inset. */
val profileBottomPadding = 72.dp

/**
 * The friend-direction screen: a hero with the friend's name, readout
 * and compass, followed by the profile section in the same scroll.
 *
 * @param state the pure direction state ([FriendDirectionState]).
 * @param now the current instant, drives the live age label.
 * @param heading the device heading, handed to the compass.
 * @param showBackButton shows the back button when [onBack] is set.
 * @param onBack called when the back button is tapped; the button is
 *   only shown when [showBackButton] is set.
 * @param nearby the live nearby surface; when [NearbyUi.reading] is
 *   non-null the hero shows the Bluetooth readout instead of the plain
 *   compass.
 * @param hint shown under the compass when there is no Bluetooth
 *   reading.
 * @param look look-mode status shown under the subtitle. Defaults to
 *   [LookUi.Off].
 * @param profile the profile section's live data ([FriendProfileData]).
 * @param onOpenCrew called with a shared group's id from the profile
 *   section.
 * @param onOpenSet called with an id from the profile section.
 * @param sharing extra content for the profile section; empty by
 *   default.
 * @param onBlock block action passed to the profile section.
 * @param onReport report action passed to the profile section.
 * @param blockError error text shown by the profile section.
 */
@Composable
fun FriendDirectionScreen(
    state: FriendDirectionState,
    now: Instant,
    heading: State<Double?>,
    showBackButton: Boolean = true,
    onBack: (() -> Unit)? = null,
    nearby: NearbyUi = NearbyUi.Off,
    hint: (@Composable () -> Unit)? = null,
    look: LookUi = LookUi.Off,
    profile: FriendProfileData = FriendProfileData(),
    onOpenCrew: ((groupId: String) -> Unit)? = null,
    onOpenSet: ((receiptId: String) -> Unit)? = null,
    sharing: @Composable () -> Unit = {},
    onBlock: (() -> Unit)? = null,
    onReport: (() -> Unit)? = null,
    blockError: String? = null,
) {
    // Haptic feedback as the Bluetooth step changes.
    NearbyHapticsEffect(nearby.reading?.step)

    // One scroll state drives both verticalScroll and mirageGlassScrollTracking, so the glass
    // effects follow the same offset the column scrolls by.
    val scroll = rememberScrollState()
    // Height of whatever floats over the bottom of the screen. Zero means nothing does, and both
    // the hero and the profile then use the navigation-bar inset instead of this value.
    val bottomInset = LocalBottomBarInset.current
    // The button needs both the flag and a callback, so a flag without onBack hides it. Because
    // showBack implies a non-null onBack, the non-null assertion on the clickable below holds
    // whenever the button exists.
    val showBack = showBackButton && onBack != null

    // Children stack in this order: background first, then the scrolling content, then the back
    // button last, so the button sits above the content.
    Box(modifier = Modifier.fillMaxSize()) {
        DuskBackground()

        // The hero is at least one viewport tall and the profile follows
        // in the same scroll; measuring the viewport keeps this right on
        // every layout.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .then(
                    if (showBack) Modifier.statusBarsPadding().padding(top = backRowHeight)
                    else Modifier,
                ),
        ) {
            // Inside verticalScroll the column's height is unbounded. That is why the hero's
            // viewport-tall minimum comes from the outer BoxWithConstraints and not from
            // fillMaxSize.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scroll)
                    .mirageGlassScrollTracking(scroll),
            ) {
                // When the back button shows, maxHeight is the space left after the status bar and
                // the 64dp back row. The hero therefore fills the visible viewport rather than the
                // whole screen.
                DirectionHero(
                    state = state,
                    now = now,
                    heading = heading,
                    underBackRow = showBack,
                    viewportHeight = this@BoxWithConstraints.maxHeight,
                    dockContentHeight = bottomInset,
                    reading = nearby.reading,
                    hint = hint,
                    look = look,
                )
                // The dock height is added to the profile's own bottom padding so its last item
                // can scroll clear of the bottom bar. With an 80dp inset, the content ends 72 + 80
                // = 152dp above the end of the scroll.
                FriendProfileSection(
                    friend = state.friend,
                    groups = state.sharedGroups,
                    data = profile,
                    modifier = Modifier
                        .padding(horizontal = 20.dp)
                        .padding(
                            top = 48.dp,
                            bottom = profileBottomPadding + bottomInset,
                        )
                        // Keys into the system inset while nothing floats
                        // over the bottom of the screen.
                        .then(
                            if (bottomInset == 0.dp) Modifier.navigationBarsPadding()
                            else Modifier,
                        ),
                    onOpenCrew = onOpenCrew,
                    onOpenSet = onOpenSet,
                    sharing = sharing,
                    onBlock = onBlock,
                    onReport = onReport,
                    blockError = blockError,
                )
            }
        }

        if (showBack) {
            // The button is aligned in the outer Box and takes its own status-bar padding, so it
            // sits in the 64dp row reserved above the scroll: 8dp top plus a 48dp circle leaves
            // 8dp below.
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .statusBarsPadding()
                    .padding(start = 20.dp, top = 8.dp)
                    .size(48.dp)
                    .mirageGlass(CircleShape, GlassStyle.button, tag = "direction-back")
                    .clickable(role = Role.Button, onClick = onBack!!),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Filled.ChevronLeft,
                    contentDescription = "Back",
                    modifier = Modifier.size(24.dp),
                    tint = MirageColors.textPrimary,
                )
            }
        }
    }
}

// The hero: name, readout, subtitle and compass centered in a box at
// least one viewport tall, with a "Profile" cue at its bottom edge.

@Composable
private fun DirectionHero(
    state: FriendDirectionState,
    now: Instant,
    heading: State<Double?>,
    underBackRow: Boolean,
    viewportHeight: Dp,
    dockContentHeight: Dp,
    reading: SignalReading?,
    hint: (@Composable () -> Unit)?,
    look: LookUi,
) {
    // heightIn comes before the paddings, so the minimum applies to the outer size and the
    // status-bar, dock and navigation paddings are carved out of the viewport rather than added to
    // it. With an 800dp viewport and an 80dp dock, the content area gets at least 720dp.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = viewportHeight)
            .then(if (!underBackRow) Modifier.statusBarsPadding() else Modifier)
            .padding(bottom = dockContentHeight)
            .then(
                if (dockContentHeight == 0.dp) Modifier.navigationBarsPadding()
                else Modifier,
            ),
    ) {
        // The column is centered in the remaining height. Its 48dp bottom padding, against 24dp at
        // the top, shifts the centered content upward, away from the Profile cue at the bottom
        // edge.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.Center)
                .padding(top = 24.dp, bottom = 48.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Long names stop 72dp from each side and are cut to one line with an ellipsis.
            Text(
                text = state.friend.name,
                modifier = Modifier.padding(horizontal = 72.dp),
                color = MirageColors.textPrimary,
                fontSize = 32.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.Serif,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The zone line appears only when the state carries an exact-position zone name;
            // otherwise the readout follows the name directly.
            state.exactPositionZoneName?.let { zoneName ->
                Text(
                    text = zoneName,
                    modifier = Modifier
                        .padding(top = 4.dp)
                        .padding(horizontal = 32.dp),
                    style = MirageType.bodyMedium,
                    color = MirageColors.textSecondary,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }

            PrimaryReadoutView(
                state = state,
                reading = reading,
                modifier = Modifier
                    .padding(top = 10.dp)
                    .padding(horizontal = 24.dp),
            )

            // A long press on the Bluetooth subtitle toggles a dim RSSI
            // line beneath it.
            val bleReading = reading
            // The toggle is declared before the branch, at a call site that always runs, so it
            // keeps its value while the reading goes null and comes back. It is only read together
            // with a non-null reading below.
            var debugMode by remember { mutableStateOf(false) }
            if (bleReading != null) {
                // The long press flips the toggle remembered by this hero, which shows or hides
                // the RSSI line.
                BluetoothSubtitleView(
                    reading = bleReading,
                    onLongPress = { debugMode = !debugMode },
                    modifier = Modifier
                        .padding(top = 10.dp)
                        .padding(horizontal = 24.dp),
                )
            } else {
                // Without a Bluetooth reading, the subtitle shows the position's age instead.
                AgeSubtitleView(
                    state = state,
                    now = now,
                    modifier = Modifier
                        .padding(top = 10.dp)
                        .padding(horizontal = 24.dp),
                )
            }

            // Look-mode status under the subtitle.
            if (look.gettingFresh) {
                // gettingFresh takes precedence over ended; when both are false, no look-mode line
                // is drawn.
                Text(
                    text = "Getting a fresh position",
                    modifier = Modifier.padding(top = 6.dp),
                    style = MirageType.bodyMedium,
                    color = MirageColors.textSecondary,
                )
            } else if (look.ended) {
                // Padding sits on both sides of clickable: the outer 6dp spaces the line from the
                // subtitle, and the inner padding enlarges the tap target around the text.
                Text(
                    text = "Keep looking",
                    modifier = Modifier
                        .padding(top = 6.dp)
                        .clickable(role = Role.Button, onClick = look.onKeepLooking)
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    style = MirageType.bodyMedium,
                    color = MirageColors.textPrimary,
                )
            }

            // The smoothed RSSI is formatted with one decimal in a US locale, so -67.24 reads
            // "RSSI -67.2". Tabular figures keep the digits from shifting as the value changes.
            if (debugMode && bleReading != null) {
                Text(
                    text = "RSSI ${"%.1f".format(Locale.US, bleReading.smoothed)}",
                    modifier = Modifier.padding(top = 6.dp),
                    style = MirageType.detail.copy(
                        fontFeatureSettings = "tnum",
                    ),
                    color = MirageColors.textSecondary.copy(alpha = 0.62f),
                )
            }

            // The branches below are tried in order: a Bluetooth reading, a known bearing, a
            // reason the viewer's location is unavailable, then a stale state. If none holds,
            // neither a compass nor a card is drawn.
            val bearing = state.readout.bearingDegrees
            val unavailable = state.viewerLocation.unavailableReason
            // With a Bluetooth reading the compass is drawn even without a bearing, pointing at 0
            // degrees, always signal-active and never dimmed.
            when {
                // Bluetooth reading: the compass follows the signal step.
                bleReading != null -> DirectionCompassView(
                    bearingDegrees = bearing ?: 0.0,
                    heading = heading,
                    isVeryClose = true,
                    isStale = false,
                    modifier = Modifier.padding(top = 26.dp),
                    bluetoothStep = bleReading.step,
                )
                // For a bearing without Bluetooth, the signal highlight turns on only when the
                // friend is very close, and the compass dims when the position is stale.
                bearing != null -> DirectionCompassView(
                    bearingDegrees = bearing,
                    heading = heading,
                    isVeryClose = state.isVeryClose,
                    isStale = state.isStale,
                    modifier = Modifier.padding(top = 26.dp),
                )
                // This branch is reached only when there is no bearing; the card shows the reason
                // text where the compass would be.
                unavailable != null -> {
                    GlassCard(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 24.dp)
                            .padding(top = 44.dp),
                        cornerRadius = MirageRadii.card,
                        padding = 20.dp,
                        interactive = false,
                        tag = "direction-unavailable",
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(
                                12.dp,
                                Alignment.CenterHorizontally,
                            ),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(
                                imageVector = Icons.Filled.LocationOff,
                                contentDescription = null,
                                modifier = Modifier.size(20.dp),
                                tint = MirageColors.pearl.copy(alpha = 0.85f),
                            )
                            Text(
                                text = unavailable,
                                style = MirageType.bodyMedium,
                                color = MirageColors.textPrimary,
                            )
                        }
                    }
                }
                // A stale state with no bearing and no unavailable reason still draws a dimmed
                // compass at 0 degrees, with the near-field look turned off.
                state.isStale -> DirectionCompassView(
                    bearingDegrees = 0.0,
                    heading = heading,
                    isVeryClose = false,
                    isStale = true,
                    modifier = Modifier.padding(top = 26.dp),
                    showsArrow = false,
                )
            }

            // The hint shows only when no Bluetooth reading drives the hero, even if the caller
            // supplies one.
            if (reading == null && hint != null) {
                Box(
                    modifier = Modifier
                        .padding(top = 18.dp)
                        .padding(horizontal = 24.dp),
                ) { hint() }
            }
        }

        // Cue at the hero's bottom edge pointing to the profile below.
        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The cue is aligned to the bottom of the Box's padded content area, so it sits above
            // the dock and navigation paddings and moves down as the hero grows past the viewport.
            Icon(
                imageVector = Icons.Filled.KeyboardArrowDown,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = MirageColors.textSecondary.copy(alpha = 0.62f),
            )
            Text(
                text = "Profile",
                style = MirageType.detail,
                color = MirageColors.textSecondary.copy(alpha = 0.62f),
            )
        }
    }
}

/**
 * Picks one of three readout styles. A Bluetooth step label uses 46sp, stepping down to 33sp on
 * one line. A numeric distance uses 72sp down to 50sp with wrapping off, so the number never
 * splits. Any other readout uses 46sp down to 33sp over up to two ellipsized lines and fades to
 * 48% opacity when stale. Setting fontFeatureSettings to null drops the features of
 * MirageType.distance for the text styles, while the numeric case keeps them.
 */
@Composable
private fun PrimaryReadoutView(
    state: FriendDirectionState,
    reading: SignalReading?,
    modifier: Modifier = Modifier,
) {
    when {
        // Bluetooth reading: the step label replaces the distance.
        reading != null -> Text(
            text = reading.step.label,
            modifier = modifier,
            style = MirageType.distance.copy(
                fontSize = 46.sp,
                fontFeatureSettings = null,
                lineHeight = 52.sp,
            ),
            color = MirageColors.textPrimary,
            autoSize = TextAutoSize.StepBased(33.sp, 46.sp),
            textAlign = TextAlign.Center,
            maxLines = 1,
        )
        // Numeric distances get the largest size.
        state.isNumericDistanceReadout -> Text(
            text = state.primaryReadout,
            modifier = modifier,
            style = MirageType.distance.copy(fontSize = 72.sp, lineHeight = 76.sp),
            color = MirageColors.textPrimary,
            autoSize = TextAutoSize.StepBased(50.sp, 72.sp),
            textAlign = TextAlign.Center,
            softWrap = false,
            maxLines = 1,
        )
        else -> Text(
            text = state.primaryReadout,
            modifier = modifier.alpha(if (state.isStale) 0.48f else 1f),
            style = MirageType.distance.copy(
                fontSize = 46.sp,
                fontFeatureSettings = null,
                lineHeight = 52.sp,
            ),
            color = MirageColors.textPrimary,
            autoSize = TextAutoSize.StepBased(33.sp, 46.sp),
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
    }
}

/**
 * Shows an optional trend label and separator, then a Bluetooth label that also serves as the
 * long-press target for the RSSI line.
 */
@Composable
private fun BluetoothSubtitleView(
    reading: SignalReading,
    onLongPress: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without a trend, only the Bluetooth label remains, with no leading separator.
        reading.trend?.let { trend ->
            Text(
                text = trend.label,
                style = MirageType.bodyMedium,
                color = MirageColors.textSecondary,
            )
            Text(
                text = "·",
                style = MirageType.bodyMedium,
                color = MirageColors.textSecondary.copy(alpha = 0.65f),
            )
        }
        // Drawn one size up; a long press toggles the debug readout.
        Box(
            modifier = Modifier
                .graphicsLayer { scaleX = 1.18f; scaleY = 1.18f }
                .pointerInput(onLongPress) {
                    // pointerInput is keyed on onLongPress, so the detector restarts with the
                    // latest callback. The graphicsLayer scale affects drawing only, so layout
                    // keeps the unscaled size and the enlarged label can extend past its slot.
                    detectTapGestures(onLongPress = { onLongPress() })
                }
                .padding(horizontal = 4.dp),
        ) {
            Text(
                text = "Bluetooth",
                style = MirageType.detailMedium,
                color = MirageColors.textSecondary,
            )
        }
    }
}

/**
 * Builds the non-Bluetooth subtitle: an optional prefix, then an age label drawn 1.18x larger and
 * measured so the enlarged drawing still fits the row.
 */
@Composable
private fun AgeSubtitleView(
    state: FriendDirectionState,
    now: Instant,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val zoneOnlyPrefix = state.zoneOnlyPrefix
        val exactDistanceMeters = state.exactDistanceMeters
        // The zone-only prefix wins over the distance when both apply. The distance shows only
        // when very close and an exact value is known. With neither, the age label stands alone
        // with no separator.
        when {
            zoneOnlyPrefix != null -> {
                Text(
                    text = zoneOnlyPrefix,
                    style = MirageType.bodyMedium,
                    color = MirageColors.textSecondary,
                )
                Text(
                    text = "·",
                    style = MirageType.bodyMedium,
                    color = MirageColors.textSecondary.copy(alpha = 0.65f),
                )
            }
            state.isVeryClose && exactDistanceMeters != null -> {
                Text(
                    text = FriendsFormatting.distance(exactDistanceMeters),
                    style = MirageType.bodyMedium.copy(fontFeatureSettings = "tnum"),
                    color = MirageColors.textSecondary,
                )
                Text(
                    text = "·",
                    style = MirageType.bodyMedium,
                    color = MirageColors.textSecondary.copy(alpha = 0.65f),
                )
            }
        }
        Box(
            modifier = Modifier
                // Drawn 1.18x larger: measure at maxWidth / 1.18 so the
                // scaled label still fits the row.
                .layout { measurable, constraints ->
                    val maxWidth = if (constraints.hasBoundedWidth) {
                        (constraints.maxWidth / 1.18f).toInt()
                    } else {
                        // An unbounded width has nothing to shrink, so it passes through
                        // unchanged.
                        constraints.maxWidth
                    }
                    // minWidth is reset to zero so the label takes its natural width. With a
                    // bounded 300px width the label measures at most 254px, and 254 × 1.18 ≈ 300px
                    // once drawn.
                    val placeable = measurable.measure(
                        constraints.copy(minWidth = 0, maxWidth = maxWidth),
                    )
                    // The layout reports the unscaled size; the scale applied next changes only
                    // drawing, which is why the width is reduced before measuring.
                    layout(placeable.width, placeable.height) {
                        placeable.place(0, 0)
                    }
                }
                .graphicsLayer { scaleX = 1.18f; scaleY = 1.18f }
                .padding(horizontal = 4.dp),
        ) {
            // AgeLabel receives now, so the age text updates each time the caller advances the
            // instant.
            AgeLabel(
                ageSeconds = state.ageSeconds,
                now = now,
            )
        }
    }
}
