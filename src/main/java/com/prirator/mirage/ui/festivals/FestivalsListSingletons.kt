/*
 * Defines fixed list-item bodies for the festival list: two status notices, an empty state and
 * four section headings. Each is a top-level lambda with a LazyItemScope receiver, so it is
 * created once and can be passed directly as the content of a lazy list item.
 */
package com.prirator.mirage.ui.festivals

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Event
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prirator.mirage.ui.components.EmptyState
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageType

/**
 * Uses the same amber detail style as the friends notice below.
 */
internal val updateFailedNotice: @Composable LazyItemScope.() -> Unit = {
    Text("Couldn't update. Showing what was saved.", color = MirageColors.amber, style = MirageType.detail)
}

internal val friendsLoadFailedNotice: @Composable LazyItemScope.() -> Unit = {
    Text("Couldn't load friends going.", color = MirageColors.amber, style = MirageType.detail)
}

/**
 * The spacer puts 16 dp of space above the empty state.
 */
internal val emptyFestivalsState: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(16.dp))
    EmptyState(Icons.Rounded.Event, "No festival is announced yet.", null)
}

/**
 * The live and upcoming headings pass true, while the past and your-events headings pass false.
 */
internal val liveNowHeading: @Composable LazyItemScope.() -> Unit = { SectionHeading("Live now", true) }

internal val upcomingHeading: @Composable LazyItemScope.() -> Unit = { SectionHeading("Upcoming", true) }

internal val pastHeading: @Composable LazyItemScope.() -> Unit = { SectionHeading("Past", false) }

internal val yourEventsHeading: @Composable LazyItemScope.() -> Unit = { SectionHeading("Your events", false) }
