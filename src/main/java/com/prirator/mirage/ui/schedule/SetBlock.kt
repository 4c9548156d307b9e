/*
 * Renders one schedule set as a card. It first derives every optional piece from the set and the
 * shared ScheduleContext: time range, day label, stage, walk minutes, friends and blurbs. The
 * resulting has-flags then decide whether anything renders at all and which layout branch hosts
 * the save heart and share button. Each later section draws a hairline only when some section
 * above it rendered, so the card never opens with a divider. The private helpers give the 44-dp
 * circle buttons, the 28-dp icon track and the hairline one shared definition across all branches.
 */
package com.prirator.mirage.ui.schedule

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Group
import androidx.compose.material.icons.rounded.Map
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.prirator.mirage.core.Geometry
import com.prirator.mirage.core.isGatheringId
import com.prirator.mirage.core.logic.FestivalLinks
import com.prirator.mirage.core.logic.ScheduleFormatters
import com.prirator.mirage.core.logic.Walk
import com.prirator.mirage.core.model.FestivalSet
import com.prirator.mirage.core.model.Stage
import com.prirator.mirage.telemetry.Telemetry
import com.prirator.mirage.ui.components.GlassButton
import com.prirator.mirage.ui.components.GlassCard
import com.prirator.mirage.ui.glass.GlassStyle
import com.prirator.mirage.ui.glass.mirageGlass
import com.prirator.mirage.ui.shell.shareInviteIntent
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageType

/**
 * A set block — one padded `GlassCard` holding the time row (time and day,
 * save heart, share), the stage section, the friends going, the set's own
 * blurb and a full-width **Show on map** button. Rows with nothing to show
 * stay hidden, separated by hairlines where two of them meet. A gathering set
 * with nothing to show renders nothing at all.
 */
@Composable
internal fun SetBlock(
    set: FestivalSet,
    ctx: ScheduleContext,
    modifier: Modifier = Modifier,
) {
    // Captured during composition because the share lambda runs later, on tap, and needs a context
    // to start the share intent.
    val androidContext = LocalContext.current
    val index = ctx.index
    // Blank labels read as missing, never "".
    val time = if (set.startsAt != null) ScheduleFormatters.timeRange(set, index) else null
    // A blank day label collapses to null. A set with neither text therefore leaves hasTimeRow
    // false rather than drawing an empty time row.
    val day = index.dayLabel(set)?.ifBlank { null }
    // Either label is enough for the row. For example, a set with no startsAt but a day label
    // still gets the time row, with the day promoted to the primary line.
    val hasTimeRow = time != null || day != null

    // === Stage resolution — feeds the time row AND the stage rows ===
    val stage = index.placedStage(set)
    // hasStageName below depends only on this name, so a stage known by name but not placed still
    // shows its section, without walk time or map button.
    val stageName = index.stageName(set)?.ifBlank { null }
    // Short blurb beneath the stage name; null/blank → the row stays single-line.
    val stageDescription = stage?.description?.trim()?.ifEmpty { null }
    // "X min walk" — walking time from the user's location to the stage pin,
    // shown only while she's on the grounds.
    val walkMinutes: Int? = if (stage != null && ctx.isOnGrounds && ctx.userCoordinate != null) {
        // Straight-line distance from the user's coordinate to the stage coordinate, converted to
        // whole minutes by Walk.minutes. It is recomputed on every recomposition, so it follows
        // the user's position as ctx changes.
        Walk.minutes(Geometry.distance(ctx.userCoordinate, stage.coordinate))
    } else {
        null
    }
    val hasStageName = stageName != null
    // The set's own blurb; null/blank → no blurb row.
    val description = set.description?.trim()?.ifEmpty { null }

    // === Friends (who's in) — resolved once, shared by rows + gate ===
    val faces = resolveSetFaces(
        set = set,
        index = index,
        now = ctx.now,
        saversBySetId = ctx.saversBySetId,
        friendsById = ctx.friendsById,
        friendsByZone = ctx.friendsByZone,
        ageOf = ctx.ageOf,
    )
    // The same faces object feeds both this gate and RenderSetFaces below, so the row shows
    // exactly when the gate says there are friends.
    val hasFriends = faces.friends.isNotEmpty()
    val pack = ctx.pack
    // Gathering status comes from the pack id, not the set, so every set in a gathering pack
    // behaves the same way.
    val isGathering = isGatheringId(pack.id)
    // Gathering sets offer no share button.
    val canShare = !isGathering

    // "Show on map" needs a placed stage; hidden inside the live shell.
    val showMap = stage != null && !ctx.isOverShell

    // A gathering set with no time, no stage, no friends, no blurb and no map
    // pin has nothing to show, so the whole block renders nothing.
    if (!hasTimeRow && !hasStageName && !hasFriends && description == null && isGathering && !showMap) {
        // Only a gathering set can reach this return. A non-gathering set always keeps at least
        // the heart and share row, so it always renders a card.
        return
    }

    // Share: pre-built invite line + set link, see [shareInviteIntent].
    val onShareSet = remember(androidContext, set, index, ctx) {
        {
            // This runs on tap, not during composition. The remember keys rebuild the lambda when
            // the context, set, index or ctx change, so a tap never shares a set that is no longer
            // shown.
            Telemetry.log("action", mapOf("action" to "share_sets"))
            // The share text is the invite line from setLine, passed along with a URL built from
            // the pack id and set id.
            val inviteLine = FestivalLinks.setLine(set, index)
            // The activity is started from the composition-local context captured above.
            androidContext.startActivity(
                shareInviteIntent(inviteLine, FestivalLinks.setUrl(FestivalLinks.HOST, ctx.pack.id, set.id)),
            )
        }
    }

    // Outer glass card; no border — the hairlines are its internal section dividers.
    GlassCard(
        modifier = modifier.fillMaxWidth(),
        cornerRadius = 24.dp,
        padding = 18.dp,
    ) {
        // The 14-dp spacing applies between every child, hairlines included, so each divider sits
        // 14 dp from the sections on both sides.
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // Three branches place the heart and share: in the time row, else as trailing items of
            // the stage section, else on a row of their own. The last branch requires canShare, so
            // a gathering set with no time and no stage shows no heart at all.
            if (hasTimeRow) {
                // Time row: time and day, then the save heart and share.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The weight lets the icon and text take the leftover width, which keeps the
                    // heart and share pinned to the row's end.
                    Row(
                        modifier = Modifier.weight(1f),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Fixed-width icon track so the rows' columns line up.
                        Box(
                            modifier = Modifier.width(28.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The icon is decorative with a null description; the text beside it
                            // carries the meaning.
                            Icon(
                                Icons.Rounded.Schedule,
                                contentDescription = null,
                                modifier = Modifier.size(20.dp),
                                tint = MirageColors.pink,
                            )
                        }
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(2.dp),
                        ) {
                            // Time displays as a range; tabular digits keep the
                            // digits from jittering across rows.
                            if (time != null) {
                                Text(
                                    text = time,
                                    style = MirageType.bodySemibold.copy(fontFeatureSettings = "tnum"),
                                    color = MirageColors.textPrimary,
                                )
                            }
                            if (day != null) {
                                // The day is the detail note under the time, or
                                // the line itself when there is no time.
                                Text(
                                    text = day,
                                    style = if (time != null) {
                                        // With a time above it, the day drops to the smaller
                                        // detail style and secondary colour.
                                        MirageType.detail
                                    } else {
                                        MirageType.bodySemibold
                                    },
                                    color = if (time != null) {
                                        MirageColors.textSecondary
                                    } else {
                                        MirageColors.textPrimary
                                    },
                                )
                            }
                        }
                    }
                    // Save heart first, share after it.
                    SetBlockHeart(ctx.pack.id, set.id)
                    // Gathering sets skip the share button but keep the heart.
                    if (canShare) SetBlockShareButton(onShareSet)
                }
                // Inside the time-row branch the stage section follows the time row, so a hairline
                // separates the two.
                if (hasStageName) {
                    SetBlockDivider()
                    // hasStageName guarantees stageName is non-null here, so the assertion holds.
                    SetBlockStageSection(
                        stageId = set.stageId,
                        stageName = stageName!!,
                        placedStage = stage,
                        walkMinutes = walkMinutes,
                        stageDescription = stageDescription,
                    )
                }
            } else if (hasStageName) {
                // No time, but a stage: the stage section leads and the save
                // heart and share ride as its trailing accessory.
                SetBlockStageSection(
                    stageId = set.stageId,
                    stageName = stageName!!,
                    placedStage = stage,
                    walkMinutes = walkMinutes,
                    stageDescription = stageDescription,
                ) {
                    // In this branch the trailing slot places the heart and share at the stage
                    // section's top end, since that row aligns its children to the top.
                    SetBlockHeart(ctx.pack.id, set.id)
                    if (canShare) SetBlockShareButton(onShareSet)
                }
            } else if (canShare) {
                // No time, no stage: the heart and share sit end-aligned on a
                // row of their own.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(
                        8.dp,
                        Alignment.End,
                    ),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // No canShare check is needed here because this branch already required it.
                    SetBlockHeart(ctx.pack.id, set.id)
                    SetBlockShareButton(onShareSet)
                }
            }
            // Friends going: a divider only when a row renders above it.
            if (hasFriends) {
                // The divider appears only when something rendered above. For example, a gathering
                // set with no time and no stage but with friends starts directly with this row.
                // canShare counts because the heart and share row renders above whenever it is
                // true.
                if (hasTimeRow || hasStageName || canShare) SetBlockDivider()
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Box(
                        modifier = Modifier.width(28.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            Icons.Rounded.Group,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = MirageColors.pearl,
                        )
                    }
                    // This reuses the faces resolved above. ctx.ageNow is passed alongside faces
                    // that were resolved with ctx.now.
                    RenderSetFaces(faces, set.title, ctx.ageNow, 32.dp, Alignment.Start)
                }
            }
            // The set's own blurb, undecorated.
            if (description != null) {
                // The divider condition is the same as for friends, extended by hasFriends, so the
                // blurb gets a hairline only when some section sits above it.
                if (hasTimeRow || hasStageName || canShare || hasFriends) SetBlockDivider()
                Text(
                    text = description,
                    style = MirageType.body,
                    color = MirageColors.pearl.copy(alpha = 0.92f),
                )
            }
            // showMap is only true with a placed stage, so stage!! holds. The map is asked to
            // focus on that stage's id.
            if (showMap) {
                // Full-width glass button that opens the map on this stage.
                GlassButton(
                    title = "Show on map",
                    icon = Icons.Rounded.Map,
                    modifier = Modifier.fillMaxWidth(),
                    onClick = {
                        ctx.showOnMap(stage!!.id)
                    },
                )
            }
        }
    }
} // SetBlock

/**
 * The icon-led stage section: stage name, walking time and stage blurb beside
 * the stage's icon, with an optional trailing accessory.
 */
@Composable
private fun SetBlockStageSection(
    stageId: String,
    stageName: String,
    placedStage: Stage?,
    walkMinutes: Int?,
    stageDescription: String?,
    trailing: @Composable () -> Unit = {},
) {
    // Without a placed stage, a stand-in built from the id and name picks the icon.
    val iconStage = placedStage ?: Stage(stageId, stageName, null, 0.0, 0.0, "")
    // The inner weighted row takes the remaining width, and the trailing accessory is laid out
    // last, at the end.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // With Top alignment, the 2-dp top padding shifts the icon down toward the stage
            // name's first line.
            Box(
                modifier = Modifier.width(28.dp).padding(top = 2.dp),
                contentAlignment = Alignment.Center,
            ) {
                // ScheduleFormatters.stageIcon chooses an icon for the stage, and stageIconVector
                // maps that choice to a vector.
                Icon(
                    stageIconVector(ScheduleFormatters.stageIcon(iconStage)),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = MirageColors.aqua,
                )
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // Long stage names wrap to a second line, then end in an ellipsis instead of
                // pushing the trailing buttons off the row.
                Text(
                    text = stageName,
                    style = MirageType.bodySemibold,
                    color = MirageColors.textPrimary,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // walkMinutes is non-null only while the user is on the grounds with a known
                // coordinate and the stage is placed.
                if (walkMinutes != null) {
                    Text(
                        text = "$walkMinutes min walk",
                        style = MirageType.detailMedium.copy(fontFeatureSettings = "tnum"),
                        color = MirageColors.aqua,
                    )
                }
                // stageDescription is already trimmed and null when blank, so an empty blurb never
                // adds a line.
                if (stageDescription != null) {
                    Text(
                        text = stageDescription,
                        style = MirageType.detail,
                        color = MirageColors.textSecondary,
                    )
                }
            }
        }
        // trailing defaults to an empty lambda, so in the time-row branch the section has no
        // accessory.
        trailing()
    }
}

/** Save heart in a 44-dp glass circle. */
@Composable
private fun SetBlockHeart(festivalId: String, setId: String) {
    // The pack id is passed as the festival id, and the glass circle matches the 44-dp share
    // button so the two sit as a pair.
    SaveHeart(
        festivalId,
        setId,
        Modifier.size(44.dp).mirageGlass(CircleShape, GlassStyle.button),
    )
}

/** Share button in a 44-dp glass circle. */
@Composable
private fun SetBlockShareButton(onClick: () -> Unit) {
    // Role.Button and the "Share" description give this icon-only button a spoken label for
    // accessibility services.
    Box(
        modifier = Modifier
            .size(44.dp)
            .mirageGlass(CircleShape, GlassStyle.button)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            Icons.Rounded.Share,
            contentDescription = "Share",
            modifier = Modifier.size(20.dp),
            tint = MirageColors.textPrimary,
        )
    }
}

/** Hairline between the card's sections. */
@Composable
private fun SetBlockDivider() {
    // A full-width 1-dp box in pearl at 14% alpha. Paired with the column's 14-dp spacing, it
    // forms each section break.
    Box(
        Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(MirageColors.pearl.copy(alpha = 0.14f)),
    )
}
