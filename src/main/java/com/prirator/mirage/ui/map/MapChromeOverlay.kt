/*
 * The map's chrome above the gesture surface: the festival badge, notes and category filter chips
 * at the top; the crew legend, the north indicator, the trail switch and "Center on me" at the
 * bottom; and the card of the selected stage (what plays now and next) or POI. Every panel
 * publishes its rect to chromeBounds while it is shown and clears it when it leaves, so the camera
 * and the label placer keep the free band clear of it.
 */
package com.prirator.mirage.ui.map

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Explore
import androidx.compose.material.icons.rounded.LocationSearching
import androidx.compose.material.icons.rounded.MyLocation
import androidx.compose.material.icons.rounded.Navigation
import androidx.compose.material.icons.rounded.Route
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.prirator.mirage.core.Geometry
import com.prirator.mirage.core.model.Coordinate
import com.prirator.mirage.core.model.FestivalSummary
import com.prirator.mirage.core.model.Pack
import com.prirator.mirage.core.model.Schedule
import com.prirator.mirage.ui.glass.GlassBackdrop
import com.prirator.mirage.ui.glass.glassBackdropBlur
import com.prirator.mirage.ui.shell.tabBarBottomInset
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageRadii
import com.prirator.mirage.ui.theme.MirageType
import java.time.Instant

/**
 * Chips, the badge pill and the locate message share this shape.
 */
private val ChipShape = RoundedCornerShape(16.dp)
/**
 * The badge panel and the place card share this larger shape.
 */
private val CardShape = RoundedCornerShape(24.dp)

/**
 * Optional pieces hide when their input is null: the trail button when trace is null, the
 * festivals link when onOpenFestivals is null, the place card when selectedPlace is null.
 */
@Composable
internal fun MapChromeOverlay(
    pack: Pack,
    schedule: Schedule?,
    now: Instant,
    userCoordinateState: State<Coordinate?>,
    legendItems: List<ConstellationLegendItem>,
    backdrop: GlassBackdrop,
    trace: Boolean?,
    onToggleTrace: () -> Unit,
    activeFilters: Set<MapFilterChip>,
    onToggleFilter: (MapFilterChip) -> Unit,
    hiddenCategories: Set<String>,
    onToggleCategory: (String) -> Unit,
    legendExpanded: Boolean,
    onLegendExpandedChange: (Boolean) -> Unit,
    selectedPlace: MapPlace?,
    onCloseCard: () -> Unit,
    onLocate: () -> Unit,
    chromeBounds: MapChromeBounds,
    locationButton: MapLocationButtonState,
    camera: MapCamera,
    northAngleRadians: Double,
    onNorthUp: () -> Unit,
    locateMessage: String?,
    ended: Boolean,
    upcoming: Boolean,
    approximateLines: List<String>,
    badge: String?,
    onOpenFestivals: (() -> Unit)?,
    atElsewhere: FestivalSummary?,
    onShowElsewhere: ((String) -> Unit)?,
) {
    // Pixels per dp, used to turn root-space pixel bounds into the dp rects chromeBounds receives.
    val density = LocalDensity.current.density
    // Rects are reported in dp relative to this overlay, which covers the same area as the camera's
    // viewport.
    var origin by remember { mutableStateOf(Offset.Zero) }
    // Subtracts the overlay's own root origin before dividing by density: with density 2.5, a
    // panel at left 300px and an origin at 50px is reported at x = 100dp.
    fun Modifier.reportRect(update: (MapRect?) -> Unit): Modifier = onGloballyPositioned { c ->
        val b = c.boundsInRoot()
        update(
            MapRect(
                ((b.left - origin.x) / density).toDouble(),
                ((b.top - origin.y) / density).toDouble(),
                (b.width / density).toDouble(),
                (b.height / density).toDouble(),
            ),
        )
    }
    // The status bar height in dp becomes a full-width rect at the top of the viewport.
    val statusTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    // The same inset sizes the invisible tab-bar box and pads the bottom column, so both use one
    // value.
    val bottomInset = tabBarBottomInset(WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding())
    // Runs again when the status bar inset or the tab-bar inset changes; on leaving, the
    // status-bar and tab-bar rects are cleared together.
    DisposableEffect(chromeBounds, statusTop, bottomInset) {
        chromeBounds.updateStatusBar(MapRect(0.0, 0.0, camera.viewportWidth, statusTop.value.toDouble()))
        onDispose {
            chromeBounds.updateStatusBar(null)
            chromeBounds.updateTabBar(null)
        }
    }

    // Every reported rect is measured against the origin this box stores.
    Box(Modifier.fillMaxSize().onGloballyPositioned { origin = it.positionInRoot() }) {
        // The tab bar floats over the bottom of the map.
        Box(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(bottomInset)
                .reportRect(chromeBounds::updateTabBar),
        )

        // The top column starts below the status bar and holds the badge panel and the chip row.
        Column(
            Modifier.align(Alignment.TopCenter).fillMaxWidth()
                .windowInsetsPadding(WindowInsets.statusBars)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Badge, approximate-area notes and the "you are elsewhere" line share one panel.
            if (badge != null || approximateLines.isNotEmpty() || atElsewhere != null) {
                // The panel's rect is cleared through this effect's dispose when the panel stops
                // being composed.
                DisposableEffect(chromeBounds) { endedBadgeDisposable(chromeBounds) }
                // The rect is measured outside the clip and padding, so it covers the whole
                // visible panel.
                Column(
                    Modifier.reportRect(chromeBounds::updateEndedBadge)
                        .clip(CardShape).glassBackdropBlur(backdrop, CardShape)
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Ended or upcoming festivals get a plum pill, otherwise pink, both at
                        // half opacity; the text dims only when ended.
                        if (badge != null) {
                            Text(
                                badge,
                                color = if (ended) MirageColors.textSecondary else MirageColors.textPrimary,
                                style = MirageType.pill,
                                modifier = Modifier.clip(ChipShape)
                                    .background((if (ended || upcoming) MirageColors.plum else MirageColors.pink).copy(alpha = 0.5f))
                                    .padding(horizontal = 10.dp, vertical = 4.dp),
                            )
                        }
                        Text(pack.name, color = MirageColors.textPrimary, style = MirageType.bodySemibold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    for (line in approximateLines) {
                        Text(line, color = MirageColors.textSecondary, style = MirageType.detail)
                    }
                    // The elsewhere line is always shown when atElsewhere is set, but responds to
                    // taps only when onShowElsewhere is given.
                    if (atElsewhere != null) {
                        Text(
                            "You're at ${atElsewhere.name}",
                            color = MirageColors.aqua,
                            style = MirageType.detailMedium,
                            modifier = Modifier.clickable(enabled = onShowElsewhere != null) { onShowElsewhere?.invoke(atElsewhere.id) },
                        )
                    }
                    // The festivals link sits inside this panel, so it appears only if a badge, a
                    // note or the elsewhere line also opens the panel.
                    if (onOpenFestivals != null) {
                        Text(
                            "All festivals",
                            color = MirageColors.aqua,
                            style = MirageType.detailMedium,
                            modifier = Modifier.clickable { onOpenFestivals() },
                        )
                    }
                }
            }
            // The chip row is always present, so its rect is reported for as long as the overlay
            // is composed.
            DisposableEffect(chromeBounds) { filterChipsDisposable(chromeBounds) }
            // The row scrolls sideways when the chips are wider than the screen; its reported rect
            // is the visible row.
            Row(
                Modifier.reportRect(chromeBounds::updateFilterChips).horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Every filter chip is listed; one in activeFilters gets a violet fill, the others
                // stay transparent over the blur.
                for (chip in MapFilterChip.entries) {
                    val on = chip in activeFilters
                    Row(
                        Modifier.clip(ChipShape).glassBackdropBlur(backdrop, ChipShape)
                            .background(if (on) MirageColors.violet.copy(alpha = 0.55f) else Color.Transparent)
                            .clickable { onToggleFilter(chip) }
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Icon(POIIcon.icon(chip), null, Modifier.size(16.dp), tint = MirageColors.textPrimary)
                        Text(chip.title, color = MirageColors.textPrimary, style = MirageType.chip)
                    }
                }
            }
        }

        // The bottom column is lifted by bottomInset so its controls sit above the tab bar.
        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                .padding(bottom = bottomInset)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
                // The legend takes the remaining width, so the round buttons stay pinned to the
                // right edge.
                Box(Modifier.weight(1f)) {
                    if (legendItems.isNotEmpty()) {
                        // The legend reports its rect only while there are legend items to show.
                        DisposableEffect(chromeBounds) { legendDisposable(chromeBounds) }
                        MapLegend(
                            legendItems, pack, hiddenCategories, onToggleCategory, legendExpanded, onLegendExpandedChange,
                            backdrop, Modifier.reportRect(chromeBounds::updateLegend),
                        )
                    }
                }
                // Buttons stack upward from the bottom in this order: north, trail, then center on
                // me nearest the bottom.
                Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Shown while the map is turned; the needle points to true north, and a tap
                    // turns the map back.
                    if (Math.abs(Math.IEEEremainder(camera.rotation, 2 * Math.PI)) > 0.01) {
                        // The check folds rotation into −π..π: 2π + 0.005 gives 0.005 and hides
                        // the button, 6.0 gives about −0.28 and shows it; the needle turns by
                        // rotation plus northAngleRadians, in degrees.
                        DisposableEffect(chromeBounds) { northIndicatorDisposable(chromeBounds) }
                        ChromeButton(
                            Icons.Rounded.Explore, "Face north", backdrop,
                            Modifier.reportRect(chromeBounds::updateNorthIndicator).rotate(Math.toDegrees(camera.rotation + northAngleRadians).toFloat()),
                            onClick = onNorthUp,
                        )
                    }
                    // A false trace keeps the button but dims it to 0.55; the trail button reports
                    // no rect.
                    if (trace != null) {
                        ChromeButton(Icons.Rounded.Route, if (trace) "Hide your trail" else "Show your trail", backdrop, Modifier.alpha(if (trace) 1f else 0.55f), onClick = onToggleTrace)
                    }
                    // Center on me is always shown, so its rect is always reported.
                    DisposableEffect(chromeBounds) { recenterButtonDisposable(chromeBounds) }
                    // The icon follows the location mode: free, centred or following.
                    val icon = when (locationButton.mode) {
                        MapLocationMode.Free -> Icons.Rounded.LocationSearching
                        MapLocationMode.Centred -> Icons.Rounded.MyLocation
                        MapLocationMode.Follow -> Icons.Rounded.Navigation
                    }
                    // A blocked or waiting location only dims the button; it stays tappable and
                    // still calls onLocate.
                    ChromeButton(
                        icon, "Center on me", backdrop,
                        Modifier.reportRect(chromeBounds::updateRecenterButton)
                            .alpha(if (locationButton.cannotCentreReason != null || locationButton.followWaiting) 0.55f else 1f),
                        onClick = onLocate,
                    )
                }
            }
            // The locate message sits right-aligned above the map credit and the place card.
            if (locateMessage != null) {
                Text(
                    locateMessage,
                    color = MirageColors.textPrimary,
                    style = MirageType.detailMedium,
                    modifier = Modifier.align(Alignment.End).clip(ChipShape).glassBackdropBlur(backdrop, ChipShape)
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                )
            }
            // The credit shows only with non-blank text and while no place card is open, since the
            // card takes the bottom of the screen.
            val credit = pack.map?.credit
            if (!credit.isNullOrBlank() && selectedPlace == null) {
                DisposableEffect(chromeBounds) { creditDisposable(chromeBounds) }
                Text(credit, color = MirageColors.textTertiary, style = MirageType.caption, modifier = Modifier.reportRect(chromeBounds::updateCredit))
            }
            // Closing the card clears both its rect and camera.openCardTopDp, so the camera stops
            // keeping room for it.
            if (selectedPlace != null) {
                DisposableEffect(chromeBounds, camera) {
                    onDispose {
                        chromeBounds.updateDetailCard(null)
                        camera.openCardTopDp = null
                    }
                }
                PlaceCard(
                    selectedPlace, pack, schedule, now, userCoordinateState, upcoming, backdrop, onCloseCard,
                    Modifier.reportRect(chromeBounds::updateDetailCard),
                )
            }
        }
    }
}

/**
 * A 44dp glass circle with a 22dp icon; the caller's modifier comes first, so its rect reporting
 * and rotation apply to the whole button.
 */
@Composable
private fun ChromeButton(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    label: String,
    backdrop: GlassBackdrop,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Box(
        modifier.size(44.dp).clip(CircleShape).glassBackdropBlur(backdrop, CircleShape).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, label, Modifier.size(22.dp), tint = MirageColors.textPrimary)
    }
}

/** Crews and "Friends" with their tint; collapsed it shows only the dots, and a tap hides one. */
@Composable
private fun MapLegend(
    items: List<ConstellationLegendItem>,
    pack: Pack,
    hiddenCategories: Set<String>,
    onToggleCategory: (String) -> Unit,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    backdrop: GlassBackdrop,
    modifier: Modifier,
) {
    // Each dot pairs an item with whether its id is among the hidden categories.
    val shape = RoundedCornerShape(MirageRadii.mapLegend)
    val dots = items.map { LegendDot(it, it.id in hiddenCategories) }
    // The direct "Friends" item is always pearl; crews take the theme tint for their tint index.
    fun tint(item: ConstellationLegendItem) =
        if (item.isDirect) MirageColors.pearl else ConstellationColors.tint(item.tintIndex, pack.theme)
    // A tap on the panel toggles expanded; in the expanded list a tap on a row is taken by the row
    // and toggles that category.
    Column(
        modifier.clip(shape).glassBackdropBlur(backdrop, shape).clickable { onExpandedChange(!expanded) }
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Collapsed, only the summary's dots show, with hidden ones faded to 0.3.
        if (!expanded) {
            val summary = CollapsedLegendSummary(dots)
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                for (dot in summary.dots) {
                    Box(Modifier.size(10.dp).alpha(if (dot.isHidden) 0.3f else 1f).clip(CircleShape).background(tint(dot.item)))
                }
            }
        } else {
            // Expanded, every item gets a row with its dot, name and present-friend count; hidden
            // rows fade to 0.4.
            for (dot in dots) {
                Row(
                    Modifier.clickable { onToggleCategory(dot.item.id) }.alpha(if (dot.isHidden) 0.4f else 1f),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Box(Modifier.size(10.dp).clip(CircleShape).background(tint(dot.item)))
                    Text(dot.item.name, color = MirageColors.textPrimary, style = MirageType.detailMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text("${dot.item.presentFriendCount}", color = MirageColors.textSecondary, style = MirageType.detail)
                }
            }
        }
    }
}

/** The selected place: a stage shows its set playing now and the next one, a POI its note. */
@Composable
private fun PlaceCard(
    place: MapPlace,
    pack: Pack,
    schedule: Schedule?,
    now: Instant,
    userCoordinateState: State<Coordinate?>,
    upcoming: Boolean,
    backdrop: GlassBackdrop,
    onClose: () -> Unit,
    modifier: Modifier,
) {
    // The coordinate is read inside the card, so a location change recomposes the card, not the
    // overlay that only passes the State along.
    val user = userCoordinateState.value
    Column(
        modifier.fillMaxWidth().clip(CardShape).glassBackdropBlur(backdrop, CardShape).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Icon(POIIcon.icon(place), null, Modifier.size(22.dp), tint = MirageColors.textPrimary)
            Column(Modifier.weight(1f)) {
                Text(place.name, color = MirageColors.textPrimary, style = MirageType.heading, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The distance part appears only once the user's coordinate is known; without it
                // the line is just the kind label.
                val distance = user?.let { " · " + StageScheduleStatus.formatDistance(Geometry.distance(it, place.coordinate)) } ?: ""
                Text(place.kindLabel + distance, color = MirageColors.textSecondary, style = MirageType.detailMedium)
            }
            // The close icon's 36dp tap target is clipped to a circle, with 8dp padding around the
            // drawn icon.
            Icon(Icons.Rounded.Close, "Close", Modifier.size(36.dp).clip(CircleShape).clickable(onClick = onClose).padding(8.dp), tint = MirageColors.textSecondary)
        }
        // Only stages have sets; POIs skip straight to the description.
        if (place is MapPlace.StagePlace) {
            val stageId = place.stage.id
            // Before the festival, a stage lists its first sets; once it runs, it shows what plays
            // now and next.
            if (upcoming) {
                for (entry in StageScheduleStatus.firstSets(stageId, schedule, pack.days, pack.timeZone)) {
                    SetLine(entry.timeLabel, entry.title)
                }
            } else {
                // The lookup uses the pack's days, time zone and end time together with now.
                val status = StageScheduleStatus.lookup(stageId, schedule, pack.days, pack.timeZone, now, pack.endsAt)
                status.now?.let { SetLine("Now", "${it.title} · ${it.timeLabel}") }
                status.next?.let { SetLine("Next", "${it.title} · ${it.timeLabel}") }
                // With neither a current nor a next set, one line says the stage is done.
                if (status.now == null && status.next == null) {
                    Text("Nothing more on this stage", color = MirageColors.textSecondary, style = MirageType.detail)
                }
            }
        }
        val description = place.description
        // A null or blank description adds nothing; a long one is cut to three lines.
        if (!description.isNullOrBlank()) {
            Text(description, color = MirageColors.textSecondary, style = MirageType.detail, maxLines = 3, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * An aqua label and one line of text; long text ends in an ellipsis.
 */
@Composable
private fun SetLine(label: String, text: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(label, color = MirageColors.aqua, style = MirageType.detailMedium)
        Text(text, color = MirageColors.textPrimary, style = MirageType.detail, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
