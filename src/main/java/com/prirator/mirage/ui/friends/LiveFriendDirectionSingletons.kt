package com.prirator.mirage.ui.friends

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.prirator.mirage.ui.theme.MirageColors

// Label of the confirm button for blocking a friend.
val liveFriendBlockLabel: @Composable RowScope.() -> Unit = {
    Text("Block", color = MirageColors.pink)
}

// Label of the cancel button.
val liveFriendCancelLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}
