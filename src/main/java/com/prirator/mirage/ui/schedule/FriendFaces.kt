/*
 * Works out which friends' faces belong on a festival set and draws them as a small overlapping
 * avatar row. resolveSetFaces merges the set's savers with the friends found at it
 * (resolvePresentFriends keeps one freshest age per friend) through SetFaces into a
 * ResolvedSetFaces. RenderSetFaces passes that to FriendFaces, with an age label as a trailing
 * slot when there is one, and SetFriendFaces runs both steps from a ScheduleContext. When a
 * trailing slot is present, FriendFacesMeasurePolicy places the avatar row by the given alignment
 * and pins the slot to the far edge.
 */
package com.prirator.mirage.ui.schedule

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.IntrinsicMeasurable
import androidx.compose.ui.layout.IntrinsicMeasureScope
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.constrainWidth
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.prirator.mirage.core.logic.ScheduleIndex
import com.prirator.mirage.core.logic.SetFaces
import com.prirator.mirage.core.model.FestivalSet
import com.prirator.mirage.core.model.FriendPosition
import com.prirator.mirage.data.Friend
import com.prirator.mirage.ui.components.AgeLabel
import com.prirator.mirage.ui.components.Avatar
import com.prirator.mirage.ui.components.LocalShowPeople
import com.prirator.mirage.ui.components.PeopleRequest
import com.prirator.mirage.ui.components.SheetPerson
import com.prirator.mirage.ui.glass.GlassStyle
import com.prirator.mirage.ui.glass.mirageGlass
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageType

import java.time.Instant

// ── Friend faces facepile ─────────────────────────────────────────────────────

/** How many faces a row shows before collapsing the rest into a `+N` pill. */
private const val SHOWN = 3

/**
 * A row of up to [SHOWN] overlapping friend avatars followed by a `+N` pill for
 * the overflow. Renders nothing when [friends] is empty. Tapping the facepile
 * hands everyone in [friends] to [LocalShowPeople] under [title].
 *
 * @param stale whether a face renders with the faded-avatar treatment. Defaults
 *   to all-fresh.
 * @param horizontalAlignment how the facepile sits in the space it's measured
 *   against when a [trailing] slot is present.
 * @param trailing an optional slot painted after the facepile, in the same row —
 *   e.g. the travel-age label.
 */
@Composable
fun FriendFaces(
    friends: List<Friend>,
    title: String,
    avatarSize: Dp = 38.dp,
    stale: (Friend) -> Boolean = { false },
    horizontalAlignment: Alignment.Horizontal = Alignment.End,
    trailing: (@Composable () -> Unit)? = null,
) {
    // An empty list draws nothing at all, so there is no row, no click target and no content
    // description.
    if (friends.isEmpty()) return
    val shown = friends.take(SHOWN)
    // Example: 5 friends give shown = 3 and overflow = 2, so the pill reads "+2". With 3 or fewer
    // friends, overflow is 0 and no pill is drawn.
    val overflow = friends.size - shown.size
    val showPeople = LocalShowPeople.current

    // Kept as a lambda so it can be emitted on its own or as the first Layout child. The measure
    // policy expects it at measurables[0] and the trailing slot at measurables[1].
    val content: @Composable () -> Unit = {
        Row(
            modifier =
                Modifier.semantics { contentDescription = friends.joinToString(", ") { it.name } }
                    .clickable(role = Role.Button) {
                        // The sheet gets every friend, not only the three shown faces. The content
                        // description above also names them all.
                        showPeople(PeopleRequest(title, friends.map { SheetPerson(it) }))
                    },
            horizontalArrangement = Arrangement.spacedBy((-10).dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The negative row spacing makes each avatar overlap the one before it by 10dp.
            for (friend in shown) Avatar(friend.name, friend.photoUrl, size = avatarSize, stale = stale(friend))
            if (overflow > 0) {
                // Visual separation between the last avatar face and the +N pill —
                // keeps "there are more" from reading as just another face.
                Spacer(modifier = Modifier.width(14.dp))
                // The pill is the same size as an avatar, so it lines up with the faces in the
                // row.
                Box(
                    modifier =
                        Modifier.size(avatarSize)
                            .mirageGlass(
                                shape = CircleShape,
                                style = GlassStyle.tabSelection,
                            ),
                    contentAlignment = Alignment.Center,
                ) {
                    // Tabular figures keep every digit the same width. softWrap off and one line
                    // keep a count like "+12" on a single line inside the circle.
                    Text(
                        text = "+$overflow",
                        color = MirageColors.textPrimary,
                        softWrap = false,
                        maxLines = 1,
                        style =
                            MirageType.detailMedium.copy(
                                fontSize = 13.sp,
                                fontWeight = FontWeight.SemiBold,
                                fontFeatureSettings = "tnum",
                            ),
                    )
                }
            }
        }
    }
    // No trailing slot → render the facepile directly.
    if (trailing == null) {
        content()
    } else {
        // Lay out the facepile and its trailing slot together, so the facepile can
        // be aligned within the offered width while the slot sits at the end.
        Layout(
            content = {
                content()
                trailing()
            },
            measurePolicy = remember(horizontalAlignment) { FriendFacesMeasurePolicy(horizontalAlignment) },
        )
    }
}

// Remembered per alignment, which is the only state the policy keeps.
private class FriendFacesMeasurePolicy(
    private val horizontalAlignment: Alignment.Horizontal,
) : MeasurePolicy {
    /**
     * Gives both children the full incoming constraints, so neither one's measured size depends on
     * the other.
     */
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // Index order matches the Layout content: the facepile row first, then the trailing slot.
        val row = measurables[0].measure(constraints)
        val trailing = measurables[1].measure(constraints)
        // Natural width of both children, clamped to the incoming constraints.
        val width = constraints.constrainWidth(row.width + trailing.width)
        // Both children are placed at y 0, so the shorter one is top-aligned within the taller
        // one's height.
        val height = maxOf(row.height, trailing.height)
        return layout(width, height) {
            row.placeRelative(horizontalAlignment.align(row.width, width - trailing.width, layoutDirection), 0)
            trailing.placeRelative(width - trailing.width, 0)
        }
    }

    /**
     * Widths are summed to match the side-by-side placement in measure.
     */
    override fun IntrinsicMeasureScope.minIntrinsicWidth(
        measurables: List<IntrinsicMeasurable>,
        height: Int,
    ): Int = measurables.sumOf { it.minIntrinsicWidth(height) }

    override fun IntrinsicMeasureScope.maxIntrinsicWidth(
        measurables: List<IntrinsicMeasurable>,
        height: Int,
    ): Int = measurables.sumOf { it.maxIntrinsicWidth(height) }

    /**
     * The offered width is split evenly between the children. For example, 200px across two
     * children asks each for its height at 100px, and the taller answer wins.
     */
    override fun IntrinsicMeasureScope.minIntrinsicHeight(
        measurables: List<IntrinsicMeasurable>,
        width: Int,
    ): Int = measurables.maxOf { it.minIntrinsicHeight(width / measurables.size) }

    override fun IntrinsicMeasureScope.maxIntrinsicHeight(
        measurables: List<IntrinsicMeasurable>,
        width: Int,
    ): Int = measurables.maxOf { it.maxIntrinsicHeight(width / measurables.size) }
}

/**
 * Resolves which friend faces belong on [set]: its savers (with no age) and the
 * friends currently at it (with their freshest age), combined by [SetFaces].
 * The resulting map holds the age of every face that has one, keyed by friend id.
 */
fun resolveSetFaces(
    set: FestivalSet,
    index: ScheduleIndex,
    now: Instant,
    saversBySetId: Map<String, List<Friend>>,
    friendsById: Map<String, Friend>,
    friendsByZone: Map<String, List<FriendPosition>>,
    ageOf: (FriendPosition) -> Double,
): ResolvedSetFaces {
    // endsAt can stay null when the set has no end and the index has no span for its id. It is
    // passed to SetFaces as null.
    val startsAt = set.startsAt
    // Sets without an explicit end fall back to the schedule's computed span.
    val endsAt = set.endsAt ?: index.span(set.id)?.end
    // Savers carry a null age, which keeps them out of the ages map below.
    val savers = (saversBySetId[set.id] ?: emptyList()).map { it to null }
    val present = resolvePresentFriends(index.friendsAtSet(set, friendsByZone), friendsById, ageOf)
    val faces = SetFaces.faces(startsAt, endsAt, now, savers, present)
    // Returns early, before the ages map is built, when SetFaces yields no faces.
    if (faces.isEmpty()) return ResolvedSetFaces(emptyList())
    val ages =
        buildMap<String, Double> {
            // Only faces with a non-null age get an entry. Any other face has no key in the map.
            for ((friend, age) in faces) {
                if (age != null) put(friend.id, age)
            }
        }
    return ResolvedSetFaces(faces.map { it.first }, ages)
}

/**
 * Maps positions to known friends, keeping each friend's freshest (smallest) age,
 * sorted by name (case-insensitive) and then by id.
 */
private fun resolvePresentFriends(
    positions: List<FriendPosition>,
    friendsById: Map<String, Friend>,
    ageOf: (FriendPosition) -> Double,
): List<Pair<Friend, Double>> {
    // Returns early so no map is allocated when no positions were found.
    if (positions.isEmpty()) return emptyList()
    val byFriend = HashMap<String, Pair<Friend, Double>>(positions.size)
    for (position in positions) {
        // Positions whose id has no known Friend are dropped without notice.
        val friend = friendsById[position.id] ?: continue
        val age = ageOf(position)
        val existing = byFriend[friend.id]
        // A later age replaces the stored one only if it is strictly smaller. Example: ages 120
        // then 30 keep 30, and a second 30 keeps the first entry. Since any comparison with NaN is
        // false, a NaN age never replaces an entry, and a stored NaN is never replaced.
        if (existing != null && !(age < existing.second)) continue
        byFriend[friend.id] = friend to age
    }
    // Sorting makes the order independent of HashMap iteration. Example: "bob", "Alice", "alice"
    // give Alice and alice first, ordered by id, then bob.
    return byFriend.values.sortedWith(
        compareBy<Pair<Friend, Double>, String>(String.CASE_INSENSITIVE_ORDER) { it.first.name }
            .thenBy { it.first.id }
    )
}

/**
 * A set's facepile with its travel-age (freshest signal) after it, given an
 * already-resolved result from [resolveSetFaces]. Renders nothing when there are
 * no faces.
 */
@Composable
fun RenderSetFaces(resolved: ResolvedSetFaces, title: String, ageNow: Instant, avatarSize: Dp = 26.dp, horizontalAlignment: Alignment.Horizontal = Alignment.End) {
    // Checks for an empty list here too, so the stale function and trailing lambda are not built
    // for a set with no faces.
    if (resolved.friends.isEmpty()) return

    // The function reference is remembered per resolved value, so FriendFaces gets the same stale
    // function across recompositions. When freshestAge is null, trailing is null and FriendFaces
    // draws the row without the custom measure policy.
    FriendFaces(
        friends = resolved.friends,
        title = title,
        avatarSize = avatarSize,
        stale = remember(resolved) { resolved::isStale },
        horizontalAlignment = horizontalAlignment,
        trailing = resolved.freshestAge?.let { age -> @Composable { AgeLabel(age, ageNow) } },
    )
}

/**
 * Resolves [set]'s friend faces from the schedule context [ctx] and renders them
 * with [RenderSetFaces].
 */
@Composable
fun SetFriendFaces(set: FestivalSet, ctx: ScheduleContext, avatarSize: Dp = 26.dp, horizontalAlignment: Alignment.Horizontal = Alignment.End) {
    // resolveSetFaces is not remembered here, so it runs again on every recomposition of
    // SetFriendFaces.
    RenderSetFaces(
        resolved =
            resolveSetFaces(
                set = set,
                index = ctx.index,
                now = ctx.now,
                saversBySetId = ctx.saversBySetId,
                friendsById = ctx.friendsById,
                friendsByZone = ctx.friendsByZone,
                ageOf = ctx.ageOf,
            ),
        title = set.title,
        ageNow = ctx.ageNow,
        avatarSize = avatarSize,
        horizontalAlignment = horizontalAlignment,
    )
}
