/*
 * Bottom sheet listing the people of a PeopleRequest under its title. Each row shows the avatar
 * and name, and marks people who are already friends; tapping a row hands its id to onPick.
 */
package com.prirator.mirage.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageType

/**
 * The sheet and the dusk box inside it are clipped to this same shape, so the painted background
 * follows the rounded top corners.
 */
private val PeopleSheetShape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp)

/**
 * The caller owns showing and hiding the sheet. onDismiss fires on a swipe down or an outside tap.
 * A pick does not close the sheet, so a caller that wants it gone must hide it in onPick.
 */
@Composable
fun PeopleSheet(
    title: String,
    people: List<SheetPerson>,
    isFriend: (String) -> Boolean,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The container is transparent, and the default handle and window insets are off. The dusk box
    // below then paints the whole visible sheet and applies the navigation-bar inset itself.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        shape = PeopleSheetShape,
        containerColor = Color.Transparent,
        dragHandle = null,
        contentWindowInsets = { WindowInsets(0) },
    ) {
        // The clip must come before screenDusk, which paints a screen-sized background and leaves
        // clipping to its caller.
        Box(Modifier.fillMaxWidth().clip(PeopleSheetShape).screenDusk()) {
            // contentWindowInsets is zero, so this padding is what keeps the last row clear of the
            // navigation bar.
            Column(
                Modifier.fillMaxWidth().windowInsetsPadding(WindowInsets.navigationBars).padding(horizontal = 16.dp),
            ) {
                // dragHandle = null removed the default handle, so it is drawn here, centred and
                // in the theme's secondary text colour.
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    BottomSheetDefaults.DragHandle(color = MirageColors.textSecondary)
                }
                Text(
                    title,
                    modifier = Modifier.padding(start = 4.dp, bottom = 14.dp),
                    color = MirageColors.textPrimary,
                    style = MirageType.heading,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Only the list scrolls; the handle and title stay in place above it.
                Column(Modifier.verticalScroll(rememberScrollState()).padding(bottom = 24.dp)) {
                    GlassCard(cornerRadius = 8.dp) {
                        Column {
                            // Rows keep the order of people as given; with an empty list the card
                            // holds no rows.
                            for (person in people) {
                                // Clipping before clickable rounds the press ripple to 16dp.
                                // Padding after clickable makes the padded area part of the touch
                                // target.
                                Row(
                                    Modifier
                                        .fillMaxWidth()
                                        .clip(RoundedCornerShape(16.dp))
                                        .clickable(role = Role.Button) { onPick(person.id) }
                                        .padding(horizontal = 8.dp, vertical = 6.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                                ) {
                                    Avatar(person.name, person.photoUrl, size = 44.dp)
                                    // weight(1f) gives the name what the 44dp avatar and the badge
                                    // leave over, so a long name is cut with an ellipsis instead
                                    // of pushing the Friend label off the row.
                                    Text(
                                        person.name,
                                        modifier = Modifier.weight(1f),
                                        color = MirageColors.textPrimary,
                                        style = MirageType.bodySemibold,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                    // isFriend runs for every row on each recomposition, so it
                                    // should be cheap.
                                    if (isFriend(person.id)) {
                                        Text("Friend", color = MirageColors.textSecondary, style = MirageType.detailMedium)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
