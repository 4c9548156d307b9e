/*
 * Composes a full-width vertical section: a heading, then four owner rows that each receive the
 * same gathering.
 */
package com.prirator.mirage.ui.events.page

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prirator.mirage.core.model.Gathering
import com.prirator.mirage.ui.events.owner.DescribeRow
import com.prirator.mirage.ui.events.owner.LineupRow
import com.prirator.mirage.ui.events.owner.MapRow
import com.prirator.mirage.ui.events.owner.StagesRow
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageType
import java.time.Instant

@Composable
fun MakeItYoursSection(gathering: Gathering, now: Instant) {
    // spacedBy(10.dp) adds a 10dp gap between adjacent children, so these five children get four
    // gaps, 40dp in all.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            "Make it yours",
            style = MirageType.heading,
            color = MirageColors.textPrimary,
        )
        // Rows appear top to bottom in call order, so reordering these calls reorders them on
        // screen.
        LineupRow(gathering)
        StagesRow(gathering)
        MapRow(gathering)
        DescribeRow(gathering)
    }
}
