/*
 * The friend profile below the direction hero (or alone on the plain profile): the sections the
 * festival phase allows (now, up next, you two, sets caught), the shared crews, the sharing card
 * and the block and report actions. Set rows open the set when onOpenSet is given.
 */
package com.prirator.mirage.ui.friends

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.prirator.mirage.core.logic.CaughtCompanion
import com.prirator.mirage.core.logic.FriendProfileLogic
import com.prirator.mirage.core.logic.ProfileSectionKind
import com.prirator.mirage.core.model.FestivalSet
import com.prirator.mirage.core.model.Group
import com.prirator.mirage.data.Friend
import com.prirator.mirage.ui.components.Avatar
import com.prirator.mirage.ui.components.GlassButton
import com.prirator.mirage.ui.components.GlassCard
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageRadii
import com.prirator.mirage.ui.theme.MirageType

@Composable
fun FriendProfileSection(
    friend: Friend,
    groups: List<Group>,
    data: FriendProfileData,
    modifier: Modifier = Modifier,
    onOpenCrew: ((groupId: String) -> Unit)? = null,
    onOpenSet: ((setId: String) -> Unit)? = null,
    sharing: @Composable () -> Unit = {},
    onBlock: (() -> Unit)? = null,
    onReport: (() -> Unit)? = null,
    blockError: String? = null,
) {
    // The logic decides which sections appear and in what order, from the festival phase and which
    // pieces of data are present; the loop below draws them in that order.
    val sections = FriendProfileLogic.visibleSections(
        data.phase,
        data.nowCard != null,
        data.upNext.isNotEmpty(),
        data.youTwo != null,
        data.setsCaught != null,
    )
    // Festival sections come first, then crews, then the sharing slot, then report and block, all
    // spaced 16dp in one column.
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        for (section in sections) {
            when (section) {
                // Now, You two and Sets caught check their data again, so a section listed without
                // its data draws nothing.
                ProfileSectionKind.Now -> data.nowCard?.let { card ->
                    ProfileCard(card.headline, "profile-now") {
                        SetLine(card.title, card.subtitle, card.set, onOpenSet)
                        if (card.companionFriends.isNotEmpty()) {
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                                // At most four companion avatars are drawn; companionText, when
                                // present, follows them in the same row.
                                card.companionFriends.take(4).forEach { Avatar(it.name, it.photoUrl, 28.dp) }
                                card.companionText?.let { ProfileDetail(it) }
                            }
                        }
                    }
                }
                // Up next has no null check: it draws its card for whatever days the list holds.
                ProfileSectionKind.UpNext -> ProfileCard("Up next", "profile-up-next") {
                    for (day in data.upNext) {
                        ProfileDetail(day.label)
                        for (row in day.rows) {
                            // Missing parts are dropped before joining: startTimeText "21:00", no
                            // stage and isAlsoMine true give "21:00 · you too".
                            val where = listOfNotNull(row.startTimeText, row.stageName, "you too".takeIf { row.isAlsoMine })
                            SetLine(row.set.title, where.joinToString(" · "), row.set, onOpenSet)
                        }
                    }
                }
                ProfileSectionKind.YouTwo -> data.youTwo?.let { two ->
                    ProfileCard("You two", "profile-you-two") {
                        two.timeTogetherText?.let { Text(it, style = MirageType.bodyMedium, color = MirageColors.textPrimary) }
                        // Shared sets carry only their title; a set with onOpenSet still opens on
                        // tap.
                        for (set in two.sharedSets) SetLine(set.title, null, set, onOpenSet)
                    }
                }
                ProfileSectionKind.SetsCaught -> data.setsCaught?.let { caught ->
                    ProfileCard("Sets caught · ${caught.countLabel}", "profile-sets-caught") {
                        for (day in caught.days) {
                            ProfileDetail(day.label)
                            for (row in day.rows) {
                                // Each companion becomes a word: Me becomes "you", Other becomes
                                // that person's name.
                                val with = row.companions.map {
                                    when (it) {
                                        CaughtCompanion.Me -> "you"
                                        is CaughtCompanion.Other -> it.person.name
                                    }
                                }
                                // Time, stage and duration come first, then one "with" part if
                                // there are companions: "22:30", "Dome", "45 min" and [Me] give
                                // "22:30 · Dome · 45 min · with you"; no companions adds nothing.
                                val line = listOfNotNull(row.startTimeText, row.stageName, row.durationText) +
                                    listOfNotNull(with.takeIf { it.isNotEmpty() }?.joinToString(", ", prefix = "with "))
                                SetLine(row.set.title, line.joinToString(" · "), row.set, onOpenSet)
                            }
                        }
                    }
                }
            }
        }
        // The crews card appears only with at least one shared crew; names are tappable only when
        // onOpenCrew is given.
        if (groups.isNotEmpty()) {
            ProfileCard("Crews", "profile-crews") {
                for (group in groups) {
                    Text(
                        group.name,
                        modifier = Modifier
                            .fillMaxWidth()
                            .then(if (onOpenCrew != null) Modifier.clickable(role = Role.Button) { onOpenCrew(group.id) } else Modifier),
                        style = MirageType.bodyMedium,
                        color = MirageColors.textPrimary,
                    )
                }
            }
        }
        // The sharing slot is drawn after the crews and before the report and block actions; by
        // default it draws nothing.
        sharing()
        // Report and block appear only when their callbacks are given; a block failure message
        // follows them in amber.
        onReport?.let { GlassButton("Report ${friend.name}", onClick = it) }
        onBlock?.let { GlassButton("Block ${friend.name}", onClick = it) }
        blockError?.let { Text(it, style = MirageType.detail, color = MirageColors.amber) }
    }
}

/**
 * Wraps a section in a non-interactive glass card whose tag names the section; the title sits
 * above the content, spaced 8dp.
 */
@Composable
private fun ProfileCard(title: String, tag: String, content: @Composable () -> Unit) {
    GlassCard(
        modifier = Modifier.fillMaxWidth(),
        cornerRadius = MirageRadii.card,
        padding = 18.dp,
        interactive = false,
        tag = tag,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MirageType.heading, color = MirageColors.textPrimary)
            content()
        }
    }
}

@Composable
private fun ProfileDetail(text: String) {
    Text(text, style = MirageType.detail, color = MirageColors.textSecondary)
}

@Composable
private fun SetLine(title: String, detail: String?, set: FestivalSet?, onOpenSet: ((String) -> Unit)?) {
    // A set line is tappable only when it has a set and the caller gave onOpenSet; otherwise it is
    // plain text.
    val open = if (set != null && onOpenSet != null) Modifier.clickable(role = Role.Button) { onOpenSet(set.id) } else Modifier
    Column(Modifier.fillMaxWidth().then(open)) {
        // Long set titles keep to one line with an ellipsis so rows stay one height.
        Text(title, style = MirageType.bodyMedium, color = MirageColors.textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
        detail?.let { ProfileDetail(it) }
    }
}
