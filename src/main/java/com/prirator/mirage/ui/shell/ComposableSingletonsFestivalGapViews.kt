/*
 * Supplies reusable column content: a 24 dp spacer followed by an empty-state message saying this
 * person is no longer among the user's crews or friends.
 */
package com.prirator.mirage.ui.shell

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PersonOff
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.prirator.mirage.ui.components.EmptyState

private val NotInFriendsEmptyState: @Composable ColumnScope.() -> Unit = {
    Spacer(Modifier.height(24.dp))
    EmptyState(Icons.Rounded.PersonOff, "Not in your friends", "This person is no longer in your crews or friends.")
}
