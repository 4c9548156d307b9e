/*
 * Renders an invite-audience picker that lists crews and friends as rows, each showing whether its
 * id is in a GatheringInvite. The picker keeps no state of its own. Every tap builds a new
 * GatheringInvite through copy, with one id added or removed, and hands it to onChange. The caller
 * must store that value and pass it back as selection before a row's chip flips. PeoplePicker
 * builds the sections, and PersonRow draws each row with an optional avatar, a one-line title and
 * an invite chip.
 */
package com.prirator.mirage.ui.events.create

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.prirator.mirage.core.model.GatheringInvite
import com.prirator.mirage.core.model.Group
import com.prirator.mirage.core.model.Member
import com.prirator.mirage.ui.components.Avatar
import com.prirator.mirage.ui.components.GlassCard
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageType

// Audience picker shown in the add-event flow.
@Composable
fun PeoplePicker(
    groups: List<Group>,
    friends: List<Member>,
    selection: GatheringInvite,
    onChange: (GatheringInvite) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Only when both lists are empty does the placeholder show, so an event can still be
        // created with nobody picked.
        if (groups.isEmpty() && friends.isEmpty()) {
            Line("No crews or friends yet. Share a link once the event is made.")
        }
        if (groups.isNotEmpty()) {
            Text("Crews", style = MirageType.heading, color = MirageColors.textPrimary)
            GlassCard(modifier = Modifier.fillMaxWidth(), cornerRadius = 8.dp) {
                groups.forEach { g ->
                    val on = g.id in selection.groupIds
                    PersonRow(
                        title = g.name + " · " + g.members.size,
                        avatar = null,
                        invited = on,
                        onToggle = {
                            onChange(
                                selection.copy(
                                    groupIds = if (on) selection.groupIds - g.id else selection.groupIds + g.id
                                )
                            )
                        },
                    )
                }
            }
        }
        if (friends.isNotEmpty()) {
            Text("Friends", style = MirageType.heading, color = MirageColors.textPrimary)
            GlassCard(modifier = Modifier.fillMaxWidth(), cornerRadius = 8.dp) {
                friends.forEach { m ->
                    val on = m.id in selection.userIds
                    val displayName = m.name
                    PersonRow(
                        title = displayName,
                        avatar = m,
                        invited = on,
                        onToggle = {
                            onChange(
                                selection.copy(
                                    userIds = if (on) selection.userIds - m.id else selection.userIds + m.id
                                )
                            )
                        },
                    )
                }
            }
        }
    }
}

@Composable
private fun PersonRow(title: String, avatar: Member?, invited: Boolean, onToggle: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Crew rows pass null and so get no avatar, while friend rows pass the Member whose name
        // and photoUrl feed the Avatar.
        if (avatar !== null) {
            Avatar(name = avatar.name, photoUrl = avatar.photoUrl, size = 36.dp)
        }
        Text(
            title,
            style = MirageType.body,
            color = MirageColors.textPrimary,
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The chip's label and selected look both follow invited, and tapping it runs the caller's
        // toggle.
        Chip(if (invited) "Invited" else "Invite", selected = invited, onClick = onToggle)
    }
}
