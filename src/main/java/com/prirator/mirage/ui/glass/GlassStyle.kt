/*
 * Names the five glass looks that GlassParameters.of maps to tuning values.
 */
package com.prirator.mirage.ui.glass

enum class GlassStyle {
    card,
    button,
    primaryButton,
    tabBar,
    tabSelection,
}
