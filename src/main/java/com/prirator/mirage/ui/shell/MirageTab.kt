/*
 * Defines the fixed set of shell tabs, each pairing a title with an outlined icon shown when idle
 * and a filled icon shown when selected; the tab bar renders one button per entry.
 */
package com.prirator.mirage.ui.shell

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle as FilledAccountCircle
import androidx.compose.material.icons.filled.CalendarMonth as FilledCalendarMonth
import androidx.compose.material.icons.filled.Group as FilledGroup
import androidx.compose.material.icons.filled.Map as FilledMap
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.Map
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order is the left-to-right order of buttons, because the tab bar walks the entries
 * in sequence.
 */
enum class MirageTab(val title: String, val icon: ImageVector, val selectedIcon: ImageVector) {
    Friends("Friends", Icons.Outlined.Group, Icons.Filled.FilledGroup),
    Map("Map", Icons.Outlined.Map, Icons.Filled.FilledMap),
    Schedule("Schedule", Icons.Outlined.CalendarMonth, Icons.Filled.FilledCalendarMonth),
    Me("Me", Icons.Outlined.AccountCircle, Icons.Filled.FilledAccountCircle),
}
