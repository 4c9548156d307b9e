/*
 * Draws the bottom navigation as a blurred glass capsule with one equal-width button per
 * MirageTab, and exposes sizing helpers so other layouts can reserve the same space. The bottom
 * margin comes from the system navigation-bar inset, so the capsule floats above it, while
 * horizontal nav-bar and cutout insets keep it off the screen edges. The caller owns selection:
 * the bar only reports taps through onSelect and styles whichever tab it is given as selected.
 */
package com.prirator.mirage.ui.shell

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prirator.mirage.ui.glass.GlassBackdrop
import com.prirator.mirage.ui.glass.GlassStyle
import com.prirator.mirage.ui.glass.glassBackdropBlur
import com.prirator.mirage.ui.glass.mirageGlass

/**
 * Equals the 50dp button height plus 4dp of vertical padding above and below inside the capsule.
 */
val TabBarCapsuleHeight = 58.dp

/**
 * 64dp: the capsule plus the 6dp margin used when there is no navigation-bar inset.
 */
val TabBarHeight = TabBarCapsuleHeight + 6.dp + 0.dp

/**
 * Three regimes: no inset gives 6dp; a small inset (gesture bar) gives at least 18dp, e.g. 24dp
 * becomes 18dp and 30dp becomes 24dp; a larger inset (button bar) adds 4dp, e.g. 48dp becomes
 * 52dp.
 */
fun tabBarBottomMargin(navBarBottom: Dp): Dp =
    if (navBarBottom <= 0.dp) 6.dp
    else if (navBarBottom <= 32.dp) maxOf(18.dp, navBarBottom - 6.dp + 0.dp)
    else navBarBottom + 4.dp + 0.dp

/**
 * Total distance from the screen bottom to the capsule top, e.g. a 48dp inset gives 58 + 52 =
 * 110dp, for padding scrolled content.
 */
fun tabBarBottomInset(navBarBottom: Dp): Dp = TabBarCapsuleHeight + tabBarBottomMargin(navBarBottom) + 0.dp

@Composable
fun MirageTabBar(
    selected: MirageTab,
    onSelect: (MirageTab) -> Unit,
    backdrop: GlassBackdrop,
    modifier: Modifier = Modifier,
    showsEvent: Boolean = false,
) {
    // Only the bottom edge matters here; the horizontal sides are handled by the insets padding
    // below.
    val navBarBottom =
        WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    val margin = tabBarBottomMargin(navBarBottom)

    // Glass capsule inset from the sides and lifted above the navigation bar
    Row(
        modifier =
            modifier
                .windowInsetsPadding(
                    WindowInsets.navigationBars
                        .union(WindowInsets.displayCutout)
                        .only(WindowInsetsSides.Horizontal),
                )
                .padding(start = 16.dp, end = 16.dp, bottom = margin)
                .fillMaxWidth()
                .glassBackdropBlur(backdrop, CircleShape)
                .mirageGlass(CircleShape, style = GlassStyle.tabBar, tag = "mirage-tab-bar")
                .padding(horizontal = 6.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each button gets weight 1, so the four tabs share the capsule width equally.
        MirageTab.entries.forEach { tab ->
            val isSelected = tab == selected
            // Remembered by call position inside the loop, which stays stable because the entry
            // list never changes; paired with a null indication so taps show no ripple.
            val interaction = remember { MutableInteractionSource() }
            // Unselected tabs are dimmed to 76% opacity, and the same tint applies to both icon
            // and label.
            val tint = Color.White.copy(alpha = if (isSelected) 1.0f else 0.76f)
            // Only the text changes to "Event"; the tab identity passed to onSelect stays
            // Schedule.
            val label = if (tab == MirageTab.Schedule && showsEvent) "Event" else tab.title

            Box(
                modifier =
                    Modifier
                        .weight(1f)
                        .height(50.dp)
                        .clickable(
                            interactionSource = interaction,
                            indication = null,
                            role = Role.Tab,
                        ) { onSelect(tab) },
                contentAlignment = Alignment.Center,
            ) {
                // The highlight is drawn first, so it sits beneath the icon and label, and
                // matchParentSize keeps it from changing the button size.
                if (isSelected) {
                    // Glass highlight behind the selected tab
                    Box(
                        modifier =
                            Modifier
                                .matchParentSize()
                                .mirageGlass(
                                    CircleShape,
                                    style = GlassStyle.tabSelection,
                                    interactive = false,
                                    tag = "mirage-tab-selected-" + tab.name,
                                ),
                    )
                }
                Column(
                    verticalArrangement = Arrangement.spacedBy(1.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The visible label beside the icon already names the tab, so the icon has no
                    // content description.
                    Icon(
                        imageVector = if (isSelected) tab.selectedIcon else tab.icon,
                        contentDescription = null,
                        modifier = Modifier.size(21.dp),
                        tint = tint,
                    )
                    Text(
                        label,
                        color = tint,
                        style =
                            TextStyle(
                                fontSize = 11.sp,
                                fontWeight = FontWeight.SemiBold.takeIf { isSelected } ?: FontWeight.Medium,
                                lineHeight = 13.sp,
                            ),
                    )
                }
            }
        }
    }
}
