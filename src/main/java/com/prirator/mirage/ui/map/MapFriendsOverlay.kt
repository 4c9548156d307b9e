/*
 * Draws friend pins and cluster piles over a map as one custom layout whose stacking order follows
 * staleness and age. Friends are sorted stale-first and then oldest-first, and piles are read from
 * `frameResolver.resolve()`. Both are emitted as children in one fixed order: friends, then piles.
 * The measure policy maps measured children back to friends and piles by that index order. During
 * placement it resolves the frame again, culls off-screen anchors, converts points to pixels and
 * places items with a z-index taken from the merged sort. Each pin's floating label moves itself
 * to its placement rect inside a `graphicsLayer` block, and `ConstellationAvatarRing` draws the
 * group-tint ring shared by both pin kinds.
 */
package com.prirator.mirage.ui.map

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.IntrinsicMeasurable
import androidx.compose.ui.layout.IntrinsicMeasureScope
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prirator.mirage.core.model.Group
import com.prirator.mirage.core.model.PackTheme
import com.prirator.mirage.ui.components.AgeFormatting
import com.prirator.mirage.ui.components.AgeLabel
import com.prirator.mirage.ui.components.Avatar
import com.prirator.mirage.ui.components.LocalFestivalTimeZone
import com.prirator.mirage.ui.theme.MirageColors
import java.time.Instant
import kotlin.math.roundToInt

/**
 * Placement pass + draw for visible clustered piles and single friends merged
 * into one sorted placement layer. Pins are placed at their projected anchors;
 * stale and older pins are drawn beneath fresher ones.
 */
@Composable
fun MapFriendsOverlay(
    friends: List<MapFriendItem>,
    groups: List<Group>,
    theme: PackTheme,
    frameResolver: MapFrameResolver,
    hiddenCategories: Set<String>,
    hasOwnPosition: Boolean,
    now: Instant,
    modifier: Modifier = Modifier,
) {
    // Only the density factor is kept. Resolver points and rects are multiplied by it to reach
    // pixels, so they are treated as dp-sized units throughout this file.
    val density = LocalDensity.current.density
    val groupIndices = remember(groups) {
        // Maps each group id to the first index where it appears; `putIfAbsent` keeps that first
        // index on duplicates, so `[A, B, A]` yields A→0 and B→1. The map is rebuilt only when
        // `groups` changes.
        buildMap { groups.forEachIndexed { index, group -> putIfAbsent(group.id, index) } }
    }
    // Stale first, then oldest first, with the id as a tiebreaker.
    val stableFriends = remember(friends) {
        // Boolean descending puts `true` (stale) first, so a stale friend aged 30 s still sorts
        // before a fresh friend aged 600 s. Two fresh 600 s friends are then ordered by id. This
        // order is also the child order that the measure policy indexes into.
        friends.sortedWith(
            compareByDescending<MapFriendItem> { it.isStale }
                .thenByDescending { it.ageSeconds }
                .thenBy { it.id },
        )
    }
    // The mapping is cached per resolver and recomputed by `derivedStateOf` when snapshot state
    // read inside `resolve()` changes. Pile count and order decide the child slots after the
    // friends, so the two must stay in step.
    val piles by remember(frameResolver) {
        derivedStateOf {
            // Piles are copied field by field into `PileVisualState`, which is all `MapPilePin`
            // receives.
            frameResolver.resolve()
                .piles
                .map { pile ->
                    PileVisualState(
                        id = pile.id,
                        members = pile.members,
                        groupTintIndices = pile.groupTintIndices,
                        hasPearlRing = pile.hasPearlRing,
                        stageName = pile.stageName,
                        allStale = pile.allStale,
                        freshestAgeSeconds = pile.freshestAgeSeconds,
                    )
                }
        }
    }
    // The keys cover everything the policy captures. A stale policy would index `placeables` with
    // an outdated friend count or pile list and place the wrong children.
    val measurePolicy = remember(stableFriends, frameResolver, density, piles) {
        object : MeasurePolicy {
            override fun MeasureScope.measure(
                measurables: List<Measurable>,
                constraints: Constraints,
            ): MeasureResult {
                // The overlay uses `fillMaxSize`, so incoming constraints can have min equal to
                // max. Zeroing the minimums lets each pin measure at its natural size instead of
                // being stretched to the whole map.
                val childConstraints = constraints.copy(minWidth = 0, minHeight = 0)
                // Every child is measured, including ones culled below. The list holds all friends
                // first, then all piles, matching the emission order in `Layout`.
                val placeables = measurables.map { it.measure(childConstraints) }
                val friendCount = stableFriends.size
                return layout(constraints.maxWidth, constraints.maxHeight) {
                    // The frame is resolved inside the placement block, so if it reads snapshot
                    // state only placement reruns when it changes, not measurement. It is a fresh
                    // resolve, separate from the `piles` snapshot used for slot indexing.
                    val layout = frameResolver.resolve()
                    // Cull pins that fall well outside the viewport.
                    val culledViewport = MapRect(
                        -80.0,
                        -80.0,
                        layout.viewportSize.width + 160.0,
                        layout.viewportSize.height + 160.0,
                    )
                    // These are half of the 40 dp avatar box and half of the 48 dp pile box, in
                    // pixels. Subtracting them puts the avatar's centre, not the top of the whole
                    // pin column with its label, on the anchor. For example, density 2.75 gives 55
                    // px for a friend and 66 px for a pile.
                    val friendCenterY = (20.0 * density).roundToInt()
                    // Pile counterpart of the friend offset above, from the 48 dp pile box.
                    val pileCenterY = (24.0 * density).roundToInt()
                    // The culled rect is compared against unscaled resolver coordinates, so its
                    // margin does not change with screen density. For a 400-wide viewport, x is
                    // accepted from -80 across a span of 560.
                    val visibleItems = buildList(placeables.size) {
                        for (index in 0 until friendCount) {
                            val item = stableFriends[index]
                            // A friend with no projected point is measured but never placed, and a
                            // child that is not placed is not drawn.
                            val projected = layout.friendPointById[item.id] ?: continue
                            if (!culledViewport.contains(projected)) continue
                            // Valid only because `stableFriends` index i is also child i.
                            val placeable = placeables[index]
                            // Horizontal centring uses the full placeable width, which includes a
                            // label wider than the avatar. For example, projected x 100 at density
                            // 2 with a 90 px wide pin gives x = 200 - 45 = 155.
                            add(
                                DrawnOverlayItem(
                            placeable = placeable,
                            x = (projected.x * density).roundToInt() - placeable.width / 2,
                            y = (projected.y * density).roundToInt() - friendCenterY,
                            isStale = item.isStale,
                            ageSeconds = item.ageSeconds,
                            id = item.id,
                                ),
                            )
                        }
                        // Pile children start right after the friends, hence the `friendCount +
                        // pileIndex` slot.
                        piles.forEachIndexed { pileIndex, pile ->
                            val projected = layout.pilePointById[pile.id] ?: return@forEachIndexed
                            // Piles use the same cull rect and are skipped the same way as
                            // friends.
                            if (!culledViewport.contains(projected)) return@forEachIndexed
                            // Piles enter the merged sort with `allStale` and
                            // `freshestAgeSeconds`, so a pile ranks by its freshest member. The id
                            // tiebreak compares friend and pile ids as one key space.
                            val placeable = placeables[friendCount + pileIndex]
                            add(
                                DrawnOverlayItem(
                                    placeable = placeable,
                                    x = (projected.x * density).roundToInt() - placeable.width / 2,
                                    y = (projected.y * density).roundToInt() - pileCenterY,
                                    isStale = pile.allStale,
                                    ageSeconds = pile.freshestAgeSeconds,
                                    id = pile.id,
                                ),
                            )
                        }
                    }.sortedWith(
                        compareByDescending<DrawnOverlayItem> { it.isStale }
                            .thenByDescending { it.ageSeconds }
                            .thenBy { it.id },
                    )
                    // The z-index equals the sorted position, so stale and older items are drawn
                    // first and beneath, and the freshest item is drawn on top.
                    visibleItems.forEachIndexed { index, item ->
                        item.placeable.place(item.x, item.y, zIndex = index.toFloat())
                    }
                }
            }
        }
    }

    // Friends come first, then piles; the measure policy relies on this order.
    Layout(
        modifier = modifier.fillMaxSize(),
        content = {
            stableFriends.forEach { item ->
                key(item.id) {
                    // Tint indices drop groups in `hiddenCategories` and groups missing from
                    // `groupIndices`, then sort. Ring segments therefore follow the `groups` list
                    // order, not `item.groupIds` order; for example `[c, a]` with a→0 and c→2
                    // becomes `[0, 2]`. The pearl ring appears only for a direct friend while
                    // `"__direct__"` is not hidden and there is no own position.
                    MapFriendPin(
                        item = item,
                        tintIndices = item.groupIds
                            .filter { it !in hiddenCategories }
                            .mapNotNull(groupIndices::get)
                            .sorted(),
                        theme = theme,
                        pearlRing = item.isDirect &&
                            "__direct__" !in hiddenCategories && !hasOwnPosition,
                        frameResolver = frameResolver,
                        now = now,
                    )
                }
            }
            piles.forEach { state ->
                key(state.id) {
                    // Pile tint indices and the pearl flag come precomputed from the resolver, so
                    // `hiddenCategories` and `groupIndices` are not applied here.
                    MapPilePin(
                        state = state,
                        theme = theme,
                        frameResolver = frameResolver,
                        now = now,
                    )
                }
            }
        },
        measurePolicy = measurePolicy,
    )
}

// ─── Friend pin ─────────────────────────────────────────────────────────

@Composable
private fun MapFriendPin(
    item: MapFriendItem,
    tintIndices: List<Int>,
    theme: PackTheme,
    pearlRing: Boolean,
    frameResolver: MapFrameResolver,
    now: Instant,
) {
    // Stale pins fade to 0.74 over 200 ms. The same animated value is reused in the label's
    // `graphicsLayer`, so the pill fades together with the pin.
    val alphaTarget = if (item.isStale) 0.74f else 1f
    val alpha by animateFloatAsState(alphaTarget, tween(200), label = "friendPinAlpha")
    val density = LocalDensity.current.density

    Column(
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Group tints come first and pearl is appended last when the ring applies. The empty
        // fallback to pearl means every later `first()` call always has a colour.
        val pinColors = tintIndices.map { ConstellationColors.tint(it, theme) } +
            listOfNotNull(MirageColors.pearl.takeIf { pearlRing })
        val pinColorsList = pinColors.ifEmpty { listOf(MirageColors.pearl) }
        Box(
            modifier = Modifier
                .size(40.dp)
                .alpha(alpha)
                .drawBehind {
                    // The glow and its gradient share one radius, so the colour fades to
                    // transparent exactly at the circle's edge. For the 40 dp box that radius is
                    // 24 dp when stale, 32 dp when zone-only and 29 dp otherwise.
                    drawCircle(
                        brush = Brush.radialGradient(
                            colors = listOf(
                                pinColorsList.first().copy(
                                    alpha = when {
                                        item.isStale -> 0.16f
                                        item.isZoneOnly -> 0.34f
                                        else -> 0.52f
                                    },
                                ),
                                Color.Transparent,
                            ),
                            center = center,
                            radius = size.minDimension * 0.5f + when {
                                item.isStale -> 4.dp.toPx()
                                item.isZoneOnly -> 12.dp.toPx()
                                else -> 9.dp.toPx()
                            },
                        ),
                        radius = size.minDimension * 0.5f + when {
                            item.isStale -> 4.dp.toPx()
                            item.isZoneOnly -> 12.dp.toPx()
                            else -> 9.dp.toPx()
                        },
                        center = center,
                    )
                },
            contentAlignment = Alignment.Center,
        ) {
            // Avatar and ring share the 40 dp size, so the ring is drawn over the avatar's outer
            // edge.
            Avatar(
                name = item.name,
                photoUrl = item.photoUrl,
                size = 40.dp,
                stale = item.isStale,
            )
            // Zone-only friends get a dashed ring.
            ConstellationAvatarRing(
                tints = pinColorsList,
                stale = item.isStale,
                dashed = item.isZoneOnly,
                modifier = Modifier.size(40.dp),
            )
        }

        // ── Floating label: name · age, plus the zone name for zone-only friends ──
        val labelShape = if (item.isZoneOnly && !item.zoneName.isNullOrBlank()) {
            // The condition matches the zone-name row below: the rounded rect is used only when a
            // second line appears, and the pill shape otherwise.
            RoundedCornerShape(12.dp)
        } else {
            CircleShape
        }
        Column(
            modifier = Modifier
                // graphicsLayer writes alpha + translation directly to the draw layer — no
                // per-frame recomposition while the pill slides between screen positions.
                .graphicsLayer {
                    // This runs in the layer phase on each redraw and reads the rect keyed by the
                    // friend's id. The label is laid out centred under the avatar, and the
                    // translation is the distance from that spot to the rect.
                    val frame = frameResolver.resolve()
                    val box = frame.placement.friendPillRects[item.id]
                    val projected = frame.friendPointById[item.id]
                    if (box != null && projected != null) {
                        this.alpha = alpha
                        // The laid-out label centre sits on projected x, because placement centred
                        // the column on it. For example, projected (100, 200) and a rect with midX
                        // 110 and minY 230 give a shift of 10·density across and (230 -
                        // 223)·density down.
                        translationX = ((box.midX - projected.x) * density).toFloat()
                        // The pill hangs from below the pin: half the pin height plus a small gap.
                        translationY = ((box.minY - (projected.y + 20.0 + 3.0)) * density).toFloat()
                    } else {
                        // With no rect or no point, the label is hidden in place rather than
                        // moved.
                        this.alpha = 0f
                        translationX = 0f
                        translationY = 0f
                    }
                }
                .background(
                    MirageColors.violet.copy(
                        alpha = if (item.isZoneOnly) 0.76f else 0.84f,
                    ),
                    labelShape,
                )
                .border(
                    0.7.dp,
                    pinColorsList.first().copy(
                        alpha = when {
                            // Border alpha is chosen in the same priority as the glow: stale wins
                            // over zone-only.
                            item.isStale -> 0.28f
                            item.isZoneOnly -> 0.36f
                            else -> 0.48f
                        },
                    ),
                    labelShape,
                )
                .padding(horizontal = 8.dp, vertical = 2.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The name is capped at 76 dp and ellipsised on one line, which keeps the pill
                // width bounded.
                Text(
                    text = item.name,
                    color = if (item.isStale) MirageColors.pearl.copy(alpha = 0.68f) else Color.White,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.widthIn(max = 76.dp),
                )
                Text(
                    text = "·",
                    color = MirageColors.textSecondary.copy(alpha = 0.65f),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // `now` is passed through so the age text can update against the shared clock
                // instead of a time read here.
                AgeLabel(ageSeconds = item.ageSeconds, now = now)
            }
            // Copied to a local so the `isNullOrBlank` check smart-casts it to a non-null `String`
            // for the `Text` below.
            val zoneName = item.zoneName
            if (item.isZoneOnly && !zoneName.isNullOrBlank()) {
                // The zone line is capped at 108 dp, wider than the name, and dims more when
                // stale.
                Text(
                    text = zoneName,
                    color = MirageColors.textSecondary.copy(
                        alpha = if (item.isStale) 0.58f else 0.85f,
                    ),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.widthIn(max = 108.dp),
                )
            }
        }
    }
}

// ─── Pile pin — stack of up to 2 avatars + member count badge ───────────

@Composable
private fun MapPilePin(
    state: PileVisualState,
    theme: PackTheme,
    frameResolver: MapFrameResolver,
    now: Instant,
) {
    // Fade when every member is stale.
    val alpha by animateFloatAsState(
        targetValue = if (state.allStale) 0.74f else 1f,
        animationSpec = tween(200),
        label = "pilePinAlpha",
    )
    // Used only to convert the label's dp offsets to pixels.
    val density = LocalDensity.current.density

    // Same colour rule as a single friend pin, with pearl as the fallback when there are no tints
    // and no pearl ring.
    val pileColors = (state.groupTintIndices.map { ConstellationColors.tint(it, theme) } +
        listOfNotNull(MirageColors.pearl.takeIf { state.hasPearlRing }))
        .ifEmpty { listOf(MirageColors.pearl) }

    val festivalZone = LocalFestivalTimeZone.current
    // Age text is formatted in the festival time zone from the composition local. The label covers
    // stage, member count and the freshest age.
    val accessibilityLabel = pileAccessibilityLabel(
        stageName = state.stageName,
        count = state.members.size,
        ageText = AgeFormatting.text(state.freshestAgeSeconds, now, festivalZone),
    )

    Column(
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // `mergeDescendants` folds the avatars and the count badge into this one node, so the
        // whole pile is read as the single label.
        Box(
            modifier = Modifier
                .size(48.dp)
                .alpha(alpha)
                .semantics(mergeDescendants = true) {
                    contentDescription = accessibilityLabel
                }
                .drawBehind {
                    // For the 48 dp box the glow radius is 28 dp when all members are stale and 33
                    // dp otherwise. The second circle is a shadow of radius 30 dp, centred 3 dp
                    // lower.
                    drawCircle(
                        brush = Brush.radialGradient(
                            colors = listOf(
                                pileColors.first().copy(alpha = when {
                                    // Stale piles get a much weaker glow.
                                    state.allStale -> 0.16f
                                    else -> 0.52f
                                }),
                                Color.Transparent
                            ),
                            center = center,
                            radius = size.minDimension * 0.5f + when {
                                state.allStale -> 4.dp.toPx()
                                else -> 9.dp.toPx()
                            },
                        ),
                        radius = size.minDimension * 0.5f + when {
                            state.allStale -> 4.dp.toPx()
                            else -> 9.dp.toPx()
                        },
                        center = center,
                    )
                    // Soft drop shadow, shifted slightly downward.
                    drawCircle(
                        brush = Brush.radialGradient(
                            colors = listOf(
                                Color.Black.copy(alpha = 0.28f),
                                Color.Black.copy(alpha = 0.12f),
                                Color.Transparent
                            ),
                            center = Offset(center.x, center.y + 3.dp.toPx()),
                            radius = size.minDimension * 0.5f + 6.dp.toPx(),
                        ),
                        radius = size.minDimension * 0.5f + 6.dp.toPx(),
                        center = Offset(center.x, center.y + 3.dp.toPx()),
                    )
                },
            contentAlignment = Alignment.Center,
        ) {
            // Infinite end coordinates resolve to the drawing bounds, so the gradient runs
            // diagonally from the top-left to the bottom-right corner of the disk.
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(
                        Brush.linearGradient(
                            colors = listOf(
                                MirageColors.plum.copy(alpha = 0.85f),
                                MirageColors.violet,
                            ),
                            start = Offset.Zero,
                            end = Offset(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY),
                        ),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // The two 24 dp avatars are shifted 8.5 dp apart each way, so their centres sit 17
                // dp apart and overlap by 7 dp. A single member stays centred, and an empty pile
                // shows no avatar at all.
                val avatarSize = 24.dp
                val topTwoOverlap = 8.5.dp
                val shownMembers = state.members.take(2)
                // The second member is emitted first, so it is drawn behind the first.
                if (shownMembers.size >= 2) {
                    Avatar(
                        name = shownMembers[1].name,
                        photoUrl = shownMembers[1].photoUrl,
                        size = avatarSize,
                        stale = shownMembers[1].isStale,
                        modifier = Modifier.offset(x = topTwoOverlap),
                        ringWidth = 1.dp,
                    )
                }
                if (shownMembers.isNotEmpty()) {
                    // The violet border around the front avatar visually separates it from the one
                    // behind.
                    Box(
                        modifier = Modifier
                            .offset(x = if (shownMembers.size >= 2) -topTwoOverlap else 0.dp)
                            .border(1.5.dp, MirageColors.violet, CircleShape),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        Avatar(
                            name = shownMembers[0].name,
                            photoUrl = shownMembers[0].photoUrl,
                            size = avatarSize,
                            stale = shownMembers[0].isStale,
                            ringWidth = 1.dp,
                        )
                    }
                }
            }
            // Group-tint ring around the whole pile dot.
            ConstellationAvatarRing(
                tints = pileColors,
                stale = state.allStale,
                dashed = false,
                modifier = Modifier.size(48.dp),
            )

            // Count badge, anchored to the pile ring's top-right.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = 4.dp, y = (-3).dp)
                    .defaultMinSize(minWidth = 20.dp, minHeight = 18.dp)
                    .background(MirageColors.violet, CircleShape)
                    .border(0.75.dp, MirageColors.pearl.copy(alpha = 0.85f), CircleShape)
                    .padding(horizontal = 5.dp, vertical = 1.dp),
                contentAlignment = Alignment.Center,
            ) {
                // `tnum` selects tabular figures, so each digit takes equal width and the badge
                // does not jitter as the count changes.
                Text(
                    text = state.members.size.toString(),
                    color = Color.White,
                    maxLines = 1,
                    style = TextStyle(
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFeatureSettings = "tnum",
                    ),
                )
            }
        }

        // ── Floating label: stage name · count when the pile has a stage,
        // otherwise "N friends"; then a middot and the age. ──
        val labelShape: Shape = CircleShape
        // The pill uses the same rect map as friends, keyed by the pile id. Its vertical anchor
        // uses 24, half the 48 dp pile box, in place of 20.
        Row(
            modifier = Modifier
                .graphicsLayer {
                    val frame = frameResolver.resolve()
                    val box = frame.placement.friendPillRects[state.id]
                    val projected = frame.pilePointById[state.id]
                    if (box != null && projected != null) {
                        this.alpha = alpha
                        translationX = ((box.midX - projected.x) * density).toFloat()
                        // The pill hangs from below the pin: half the pin height plus a small gap.
                        translationY = ((box.minY - (projected.y + 24.0 + 3.0)) * density).toFloat()
                    } else {
                        // With no rect or no point, the pill is hidden in place.
                        this.alpha = 0f
                        translationX = 0f
                        translationY = 0f
                    }
                }
                .background(MirageColors.violet.copy(alpha = 0.84f), labelShape)
                .border(
                    0.7.dp,
                    pileColors.first()
                        .copy(alpha = if (state.allStale) 0.28f else 0.48f),
                    labelShape,
                )
                .padding(horizontal = 8.dp, vertical = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // All-stale piles dim their headline to the same faded pearl used for stale friend
            // names.
            val headlineColor = when {
                state.allStale -> MirageColors.pearl.copy(alpha = 0.68f)
                else -> Color.White
            }
            // With a stage the row reads "stage · count · age". Without one it reads, for example,
            // "3 friends · age".
            if (state.stageName != null) {
                Text(
                    text = state.stageName,
                    color = headlineColor,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.widthIn(max = 76.dp),
                )
                Text(
                    text = "·",
                    color = MirageColors.textSecondary.copy(alpha = 0.65f),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = state.members.size.toString(),
                    color = headlineColor,
                    maxLines = 1,
                    style = TextStyle(
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFeatureSettings = "tnum",
                    ),
                )
            } else {
                // The count is embedded in the text here, so there is one headline element instead
                // of three.
                Text(
                    text = "${state.members.size} friends",
                    color = headlineColor,
                    maxLines = 1,
                    style = TextStyle(
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFeatureSettings = "tnum",
                    ),
                )
            }
            Text(
                text = "·",
                color = MirageColors.textSecondary.copy(alpha = 0.65f),
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The age shown is the freshest member's age, the same value used for this pile's
            // stacking order.
            AgeLabel(ageSeconds = state.freshestAgeSeconds, now = now)
        }
    }
}

// ─── Constellation ring around individual pins ──────────────────────────

@Composable
fun ConstellationAvatarRing(
    tints: List<Color>,
    stale: Boolean,
    dashed: Boolean,
    modifier: Modifier = Modifier,
) {
    // A dashed ring is thinner and less opaque. Stale takes precedence over dashed for the alpha.
    val strokeWidth = if (dashed) 2.2.dp else 2.8.dp
    val baseAlpha = when {
        stale -> 0.50f
        dashed -> 0.84f
        else -> 0.96f
    }
    val density = LocalDensity.current.density
    // Cache the dashed path effect per pin instead of allocating one every recomposition.
    val dashEffect = remember(dashed, density) {
        if (dashed) {
            PathEffect.dashPathEffect(
                intervals = floatArrayOf(5f * density, 4f * density),
                phase = 0f,
            )
        } else {
            null
        }
    }
    Canvas(modifier = modifier) {
        // Insetting by half the stroke keeps the stroke fully inside the canvas, because strokes
        // are centred on the path.
        val strokePx = strokeWidth.toPx()
        val rect = Size(size.width - strokePx, size.height - strokePx)
        val topLeft = Offset(strokePx * 0.5f, strokePx * 0.5f)
        // Zero or one tint draws a single full circle, using pearl when the list is empty. The
        // radius `(minDimension - stroke) / 2` matches the arc rect.
        if (tints.size <= 1) {
            drawCircle(
                color = (tints.firstOrNull() ?: MirageColors.pearl).copy(alpha = baseAlpha),
                radius = (size.minDimension - strokePx) * 0.5f,
                style = Stroke(width = strokePx, cap = StrokeCap.Round, pathEffect = dashEffect),
            )
        } else {
            // Arcs start at the top (-90°) and run clockwise, one sector per tint. For example, 3
            // tints give 120° sectors, each drawing 113.52° starting at -86.76°, 33.24° and
            // 153.24°.
            val sweep = 360f / tints.size
            val gap = 6.4799995f // degrees left open between neighbouring arcs
            // With many tints the sector can be narrower than the gap; for example 60 tints give
            // 6°, so each arc is forced to the 1° minimum. Round caps still add half the stroke
            // width to both ends of every arc.
            tints.forEachIndexed { index, tint ->
                drawArc(
                    color = tint.copy(alpha = baseAlpha),
                    startAngle = -90f + index * sweep + gap * 0.5f,
                    sweepAngle = (sweep - gap).coerceAtLeast(1f),
                    useCenter = false,
                    topLeft = topLeft,
                    size = rect,
                    style = Stroke(width = strokePx, cap = StrokeCap.Round, pathEffect = dashEffect),
                )
            }
        }
    }
}
