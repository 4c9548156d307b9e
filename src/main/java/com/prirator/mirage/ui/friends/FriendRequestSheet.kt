/*
 * One person picked from a people list or a request: a friend opens their profile, anyone else
 * gets the sharing card to ask, answer or cancel a friend request.
 */
package com.prirator.mirage.ui.friends

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.prirator.mirage.LocalAppServices
import com.prirator.mirage.core.model.FestivalSummary
import com.prirator.mirage.data.DirectStatus
import com.prirator.mirage.ui.components.Avatar
import com.prirator.mirage.ui.shell.GlassCloseButton
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageType

@Composable
fun FriendRequestSheet(userId: String, festival: FestivalSummary?, onDone: () -> Unit) {
    val services = LocalAppServices.current
    val friends by services.groups.friends.collectAsStateWithLifecycle()
    val friendships by services.friendships.friendships.collectAsStateWithLifecycle()
    val gatherings by services.gatherings.gatherings.collectAsStateWithLifecycle()
    // A current friend gets the live direction view, with the festival id or null, and nothing
    // else from this sheet is drawn.
    if (friends.any { it.id == userId }) {
        LiveFriendDirection(festival?.id, userId, onDone)
        return
    }
    // The person is looked up first among incoming and outgoing requests, then among any
    // gathering's guests; the first match wins.
    val member = (friendships.incoming + friendships.outgoing).firstOrNull { it.user.id == userId }?.user
    val guest = gatherings.firstNotNullOfOrNull { g -> g.guests.firstOrNull { it.id == userId } }
    // With no match in either place, the name falls back to "Someone" and the avatar gets no
    // photo.
    val name = member?.name ?: guest?.name ?: "Someone"
    Column(
        Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(name, Modifier.weight(1f), color = MirageColors.textPrimary, style = MirageType.title)
            GlassCloseButton(onDone)
        }
        Avatar(name, member?.photoUrl ?: guest?.photoUrl, 96.dp)
        // No shared crews are passed here, and the direct status is worked out from the current
        // friendships for this user.
        PersonSharingSection(name, userId, emptyList(), DirectStatus.of(userId, friendships))
    }
}
