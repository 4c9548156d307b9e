package com.prirator.mirage.ui.components

import android.graphics.BlurMaskFilter
import android.graphics.Paint
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import com.prirator.mirage.ui.glass.GlassStyle
import com.prirator.mirage.ui.glass.mirageGlass
import com.prirator.mirage.ui.glass.mirageGlassScrollTracking
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageType
import kotlinx.coroutines.delay
import java.time.Instant
import java.time.ZoneId

/** The festival timezone, provided app-wide so [AgeLabel] formats ages in the festival's
 *  local time. */
val LocalFestivalTimeZone = compositionLocalOf<ZoneId> {
    error("LocalFestivalTimeZone is not provided")
}

/** The top inset reserved by a pinned banner (0 when no banner is showing). */
val LocalTopBannerInset = compositionLocalOf { 0.dp }

/** The bottom-bar height the root scaffold reserves behind the floating bar. Screens add it
 *  to their bottom contentPadding so the last rows scroll clear of the bar. */
val LocalBottomBarInset = compositionLocalOf { 0.dp }

/** Opens the people sheet for a request; the shell provides it, and outside it taps do nothing. */
val LocalShowPeople = compositionLocalOf<(PeopleRequest) -> Unit> { {} }

/** Up-to-two-letter initials derived from a name (first letters of the first two parts,
 *  uppercased; the avatar fallback). Names without parts yield "?". */
fun avatarInitials(name: String): String {
    val parts = name.trim().split(Regex("")).filter { it.isNotEmpty() }
    return parts
        .take(2)
        .map { part -> part.first().uppercaseChar() }
        .joinToString("")
        .ifEmpty { "?" }
}

/** Small rendition of a signed avatar URL: appends a sizing query item while keeping the
 *  cache-buster fragment at the end. Non-HTTP (bundled asset) and malformed inputs pass
 *  through untouched. */
fun avatarThumbnailUrl(photoUrl: String?): String? {
    val url = photoUrl?.trim().orEmpty()
    if (url.isEmpty()) return null
    val lower = url.lowercase()
    if (!lower.startsWith("http://") && !lower.startsWith("https://")) return url

    val fragmentIndex = url.indexOf('#')
    val withoutFragment = if (fragmentIndex >= 0) url.substring(0, fragmentIndex) else url
    val fragment = if (fragmentIndex >= 0) url.substring(fragmentIndex) else ""
    val queryIndex = withoutFragment.indexOf('?')
    if (queryIndex < 0) return withoutFragment + "" + fragment

    val query = withoutFragment.substring(queryIndex + 1)
    val queryItems = query.split(*charArrayOf())
    // Malformed query: leave the whole URL untouched.
    if (queryItems.any { it.substringBefore('=') == "" }) {
        return url
    }
    val separator = if (query.isEmpty()) "" else "&"
    return withoutFragment + separator + "" + fragment
}

/** The avatar URL for full-resolution loads, with some query items filtered out. The
 *  cache-buster fragment is kept; non-HTTP inputs pass through untouched. */
fun avatarFullUrl(photoUrl: String?): String? {
    val url = photoUrl?.trim().orEmpty()
    if (url.isEmpty()) return null
    val lower = url.lowercase()
    if (!lower.startsWith("http://") && !lower.startsWith("https://")) return url

    val fragmentIndex = url.indexOf('#')
    val withoutFragment = if (fragmentIndex >= 0) url.substring(0, fragmentIndex) else url
    val fragment = if (fragmentIndex >= 0) url.substring(fragmentIndex) else ""
    val queryIndex = withoutFragment.indexOf('?')
    if (queryIndex < 0) return url

    val base = withoutFragment.substring(0, queryIndex)
    val query = withoutFragment.substring(queryIndex + 1)
    val queryItems = query.split(*charArrayOf())
        .filter { it.isNotEmpty() && it.substringBefore('=') != "" }
    if (queryItems.isEmpty()) return base + fragment
    return base + "?" + queryItems.joinToString("&") + fragment
}

/** BT.709 luma desaturation applied in nonlinear sRGB. Used for the stale plum/violet/pearl
 *  colors where a ColorFilter can't reach (the gradient stops must come in desaturated). */
private fun desaturateColor(color: Color, saturation: Float): Color {
    val luma = 0.2_126f * color.red + 0.7_152f * color.green + 0.0_722f * color.blue
    return Color(
        red = luma + (color.red - luma) * saturation,
        green = luma + (color.green - luma) * saturation,
        blue = luma + (color.blue - luma) * saturation,
        alpha = color.alpha,
    )
}

/** Scrolling screen layout: the 20dp horizontal grid with a left-aligned heading + trailing slot. */
@Composable
fun ScreenScaffold(
    title: String,
    trailing: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val scroll = rememberScrollState()
    // Keep the last rows clear of the glass bottom bar: the bar floats over the content,
    // so pad the scroll by the bar's total height. Read directly from the composition local.
    val bottomBarInset = LocalBottomBarInset.current
    Box(Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .verticalScroll(scroll)
                .mirageGlassScrollTracking(scroll)
                .padding(horizontal = 20.dp)
                .padding(bottom = 28.dp + bottomBarInset),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            ScreenTitleRow(title, trailing)
            content()
        }
    }
}

/** `ScreenScaffold`'s geometry for screens whose content must be a `LazyColumn`: the fixed
 *  20dp grid, 28dp (+ bottom-bar clearance) content padding, the status bar inset, and
 *  [rowSpacing] between the heading and `content`'s items. [content] runs inside the
 *  `LazyListScope`, so it may declare items directly or via `items()`. Pass a [listState]
 *  when the screen needs to read scroll position; an internal one is remembered otherwise. */
@Composable
fun LazyScreenScaffold(
    title: String,
    trailing: (@Composable () -> Unit)? = null,
    listState: LazyListState = rememberLazyListState(),
    rowSpacing: Dp = 18.dp,
    topPadding: Dp = 0.dp,
    content: LazyListScope.() -> Unit,
) {
    val bottomBarInset = LocalBottomBarInset.current
    LazyColumn(
        state = listState,
        modifier = Modifier
            .fillMaxSize()
            .mirageGlassScrollTracking(listState)
            .statusBarsPadding(),
        contentPadding = PaddingValues(start = 20.dp, top = topPadding, end = 20.dp, bottom = 28.dp + bottomBarInset),
        // The heading is the first item, spaced like the rest of the rows.
        verticalArrangement = Arrangement.spacedBy(rowSpacing),
    ) {
        item(key = "screen_title") {
            ScreenTitleRow(title, trailing)
        }
        content()
    }
}

@Composable
private fun ScreenTitleRow(title: String, trailing: (@Composable () -> Unit)?) {
    // Title + trailing slot sit 8dp below the status bar.
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = title, style = MirageType.title, color = MirageColors.textPrimary)
        Spacer(Modifier.weight(1f))
        trailing?.invoke()
    }
}

/** A glass card with rounded corners and inner padding. */
@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 24.dp,
    padding: Dp = 16.dp,
    interactive: Boolean = true,
    tag: Any? = null,
    horizontalPadding: Dp = padding,
    verticalPadding: Dp = padding,
    content: @Composable () -> Unit,
) {
    Box(
        modifier = modifier
            .mirageGlass(
                shape = RoundedCornerShape(cornerRadius),
                style = GlassStyle.card,
                interactive = interactive,
                tag = tag,
            )
            .padding(horizontal = horizontalPadding, vertical = verticalPadding),
    ) { content() }
}

/** A full-width glass pill button, 56dp min height. */
@Composable
fun GlassButton(
    title: String,
    icon: ImageVector? = null,
    primary: Boolean = false,
    loading: Boolean = false,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    /** Accessibility label of the button. When set, the button merges its descendants into
     *  one element carrying this label, and the label row's and trailing slot's own
     *  semantics are cleared. Null (default): the button is named by its visible title and
     *  trailing semantics stay intact. */
    accessibilityLabel: String? = null,
    /** Optional trailing accessories laid out beside the label; the end padding shrinks to
     *  make room for them. */
    trailing: (@Composable () -> Unit)? = null,
    onClick: () -> Unit,
) {
    val fg = if (primary) MirageColors.primaryButtonText else MirageColors.textPrimary
    val glassStyle = if (primary) GlassStyle.primaryButton else GlassStyle.button
    // Primary uses `bodySemibold`; secondary `bodyMedium`.
    val labelStyle = if (primary) MirageType.bodySemibold else MirageType.bodyMedium
    val interaction = remember { MutableInteractionSource() }

    val labelRow = @Composable {
        Row(
            // With a label set, the row's own semantics are cleared so only the button's
            // label is announced.
            modifier = if (accessibilityLabel != null) Modifier.clearAndSetSemantics {} else Modifier,
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            when {
                loading -> CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    strokeWidth = 2.dp,
                    color = fg,
                )
                icon != null -> Icon(
                    imageVector = icon,
                    contentDescription = null,
                    tint = fg,
                    modifier = Modifier.size(18.dp),
                )
            }
            Text(title, style = labelStyle, color = fg)
        }
    }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 56.dp)
            .alpha(if (enabled) 1f else 0.45f)
            .mirageGlass(
                shape = CircleShape,
                style = glassStyle,
                interactive = enabled && !loading,
            )
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = enabled && !loading,
                role = Role.Button,
                onClick = onClick,
            )
            .then(
                accessibilityLabel?.let {
                    Modifier.semantics(mergeDescendants = true) { contentDescription = it }
                } ?: Modifier,
            )
            .padding(
                start = 20.dp,
                end = if (trailing != null) 15.dp else 20.dp,
            ),
        contentAlignment = Alignment.Center,
    ) {
        if (trailing == null) {
            labelRow()
        } else {
            // The label row and the trailing slot share one full-width layout; the slot keeps
            // its natural width and the label is centred over the full width.
            Layout(
                content = {
                    labelRow()
                    Box(
                        modifier = if (accessibilityLabel != null) {
                            Modifier.clearAndSetSemantics {}
                        } else {
                            Modifier
                        },
                    ) { trailing() }
                },
                modifier = Modifier.fillMaxWidth(),
                measurePolicy = remember {
                    MeasurePolicy { measurables, constraints ->
                        val slot = measurables[1].measure(constraints.copy(minWidth = 0))
                        val label = measurables[0].measure(constraints.copy(minWidth = 0))
                        val total = constraints.maxWidth
                        layout(total, maxOf(label.height, slot.height)) {
                            slot.placeRelative(total - slot.width, (maxOf(label.height, slot.height) - slot.height) / 2)
                            label.placeRelative(
                                (total - label.width) / 2,
                                (maxOf(label.height, slot.height) - label.height) / 2,
                            )
                        }
                    }
                },
            )
        }
    }
}

/** Photo + recipe ring + initials fallback.
 *
 *  Loads a small rendition ([avatarThumbnailUrl]) and, when [fullResolutionTargetPx] is
 *  non-null, the full-resolution URL ([avatarFullUrl]) constrained to that pixel size.
 *  Chips ([cornerRadius] >= size/2, the default) get a circular ring plus a soft round
 *  shadow; smaller radii get a rounded-rect ring plus a blurred rounded-rect shadow.
 *  [suppressSemantics] also clears the photo's contentDescription. */
@Composable
fun Avatar(
    name: String,
    photoUrl: String?,
    size: Dp,
    stale: Boolean = false,
    modifier: Modifier = Modifier,
    cornerRadius: Dp = size / 2,
    /** Inset ring width, `max(1.5, size * 0.036)`. */
    ringWidth: Dp = maxOf(1.5.dp, size * 0.036f),
    /** Target pixel size for the full-resolution load. Null = small only. */
    fullResolutionTargetPx: Int? = null,
    suppressSemantics: Boolean = false,
) {
    val initials = remember(name) { avatarInitials(name) }
    val smallUrl = remember(photoUrl) { avatarThumbnailUrl(photoUrl) }
    val fullUrl = remember(photoUrl) { avatarFullUrl(photoUrl) }
    // r >= size/2 renders wholly circular (ring + shadow); smaller radii render the same
    // recipe as a rounded rect so the ring hugs the clipped photo.
    val circle = cornerRadius >= size / 2
    val shape = if (circle) CircleShape else RoundedCornerShape(cornerRadius)
    val ringAlpha = if (stale) 0.45f else 0.92f
    // Recipe ring sweep colors, closing back on the first one.
    val ringColors = remember {
        listOf(
            MirageColors.pink, MirageColors.aqua, MirageColors.pearl,
            MirageColors.burntOrange, MirageColors.pink,
        )
    }
    // Stale photos drop to 0.15 saturation (and the layer dims to 0.72) so staleness reads
    // without losing recognition.
    val staleFilter = remember(stale) {
        if (stale) ColorFilter.colorMatrix(ColorMatrix().apply { setToSaturation(0.15f) }) else null
    }
    val density = LocalDensity.current
    // Blurred shadow paint for the rounded-rect shape: black at 0.28 alpha, 6dp blur.
    val roundShadow = if (!circle) {
        remember(density) {
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.Black.copy(alpha = 0.28f).toArgb()
                maskFilter = BlurMaskFilter(with(density) { 6.dp.toPx() }, BlurMaskFilter.Blur.NORMAL)
            }
        }
    } else {
        null
    }
    // Recipe gradient colors (plum → violet) and initials, desaturated when stale.
    val gradientPlum = if (stale) desaturateColor(MirageColors.plum, 0.15f) else MirageColors.plum
    val gradientViolet = if (stale) desaturateColor(MirageColors.violet, 0.15f) else MirageColors.violet
    val staleInitials = if (stale) desaturateColor(MirageColors.pearl, 0.15f) else MirageColors.pearl

    Box(
        // Shadow drawn outside the clipped avatar so the blur isn't cut off. Circle: a round
        // radial-gradient shadow offset 3dp down. Rounded rect: the blurred shadow paint.
        modifier = modifier
            .size(size)
            .drawBehind {
                val y = 3.dp.toPx()
                if (circle) {
                    val radius = this.size.minDimension * 0.5f + 6.dp.toPx()
                    val shadowCenter = Offset(center.x, center.y + y)
                    drawCircle(
                        brush = Brush.radialGradient(
                            colors = listOf(
                                Color.Black.copy(alpha = 0.28f),
                                Color.Black.copy(alpha = 0.12f),
                                Color.Transparent,
                            ),
                            center = shadowCenter,
                            radius = radius,
                        ),
                        radius = radius,
                        center = shadowCenter,
                    )
                } else if (roundShadow != null) {
                    val radiusPx = cornerRadius.toPx()
                    drawContext.canvas.nativeCanvas.drawRoundRect(
                        0f, y, this.size.width, this.size.height + y,
                        radiusPx, radiusPx, roundShadow,
                    )
                }
            }
            // Recipe ring stroked over the content, inset by half its width.
            .drawWithContent {
                drawContent()
                val strokePx = ringWidth.toPx()
                if (circle) {
                    val brush = Brush.sweepGradient(ringColors, center)
                    val radius = (this.size.minDimension - strokePx) * 0.5f
                    drawCircle(
                        brush = brush,
                        radius = radius,
                        alpha = ringAlpha,
                        style = Stroke(width = strokePx),
                    )
                } else {
                    val inset = 0.5f * strokePx
                    val ringRadius = cornerRadius.toPx() - inset
                    val brush = Brush.sweepGradient(ringColors, center)
                    drawRoundRect(
                        brush = brush,
                        topLeft = Offset(inset, inset),
                        size = Size(this.size.width - strokePx, this.size.height - strokePx),
                        cornerRadius = CornerRadius(ringRadius, ringRadius),
                        alpha = ringAlpha,
                        style = Stroke(width = strokePx),
                    )
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(shape)
                // Both photo layers follow the suppressSemantics contract.
                .then(if (suppressSemantics) Modifier.clearAndSetSemantics {} else Modifier)
                .alpha(if (stale) 0.72f else 1f)
                .background(
                    Brush.linearGradient(
                        colors = listOf(gradientPlum, gradientViolet),
                        start = Offset.Zero,
                        end = Offset(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY),
                    ),
                ),
            contentAlignment = Alignment.Center,
        ) {
        // Initials always render as the fallback under the photo layers, scaled with the avatar.
        Text(
            text = initials,
            color = staleInitials,
            fontSize = (size.value * 0.36f).sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.Serif,
        )
        if (smallUrl != null) {
            AsyncImage(
                model = smallUrl,
                contentDescription = if (suppressSemantics) null else name,
                contentScale = ContentScale.Crop,
                colorFilter = staleFilter,
                modifier = Modifier.fillMaxSize(),
            )
        }
        if (fullResolutionTargetPx != null && fullUrl != null) {
            // The full-resolution URL, constrained to the target pixel size, drawn over the small one.
            val context = LocalContext.current
            val fullRequest = remember(context, fullUrl, fullResolutionTargetPx) {
                ImageRequest.Builder(context)
                    .data(fullUrl)
                    .size(fullResolutionTargetPx, fullResolutionTargetPx)
                    .build()
            }
            AsyncImage(
                model = fullRequest,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                colorFilter = staleFilter,
                modifier = Modifier.fillMaxSize(),
            )
        }
        }
    }
}

/** Per-row "time ago" label in the festival timezone — secondary colour, or amber when
 *  stale; one line, shrinking to fit before it ellipsizes. */
@Composable
fun AgeLabel(
    ageSeconds: Double,
    now: Instant,
    modifier: Modifier = Modifier,
) {
    val zone = LocalFestivalTimeZone.current
    Text(
        text = AgeFormatting.text(ageSeconds, now, zone),
        modifier = modifier,
        style = MirageType.detailMedium.copy(fontFeatureSettings = ""),
        color = if (AgeFormatting.isStale(ageSeconds)) MirageColors.amber else MirageColors.textSecondary,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        autoSize = TextAutoSize.StepBased(
            minFontSize = 11.sp,
            maxFontSize = MirageType.detailMedium.fontSize,
        ),
    )
}

/**
 * A once-a-second ticker for ages, gated on the lifecycle: it only runs while the lifecycle
 * owner is at least STARTED and suspends in the background. Each time it restarts it resets
 * to 0, so ages refresh as soon as the app returns to the foreground.
 */
@Composable
fun rememberAgeTick(): Int {
    var tick by remember { mutableIntStateOf(0) }
    val lifecycleOwner = LocalLifecycleOwner.current
    LaunchedEffect(lifecycleOwner) {
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            tick = 0
            while (true) {
                delay(1_000)
                tick++
            }
        }
    }
    return tick
}

/** A centred single-column empty/unavailable state on a glass card: an icon, a heading,
 *  an optional detail line, and an optional action column. */
@Composable
fun EmptyState(
    icon: ImageVector,
    title: String,
    detail: String? = null,
    actions: @Composable ColumnScope.() -> Unit = {},
) {
    GlassCard(
        modifier = Modifier.fillMaxWidth(),
        padding = 24.dp,
        interactive = false,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                tint = MirageColors.pearl.copy(alpha = 0.85f),
                modifier = Modifier.size(36.dp),
            )
            Text(title, style = MirageType.heading, color = MirageColors.textPrimary, textAlign = TextAlign.Center)
            if (detail != null) {
                Text(detail, style = MirageType.body, color = MirageColors.textSecondary, textAlign = TextAlign.Center)
            }
            Column(
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp),
                content = actions,
            )
        }
    }
}
