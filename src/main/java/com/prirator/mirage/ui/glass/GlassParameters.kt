/*
 * Supplies a fixed set of glass tuning values for each GlassStyle: callers pass a style to the
 * companion's of and get back an immutable GlassParameters. The lookup is an exhaustive when over
 * the enum, so adding a style without its own branch stops compilation. A new instance is built on
 * every call and nothing is cached, but data-class equality makes two results for the same style
 * compare equal.
 */
package com.prirator.mirage.ui.glass

data class GlassParameters(
    val bevelWidth: Float,
    val refractionStrength: Float,
    val iridescenceStrength: Float,
    val faceFrost: Float,
    val specularStrength: Float,
    val rimBrightness: Float,
    val bodyOpacity: Float,
    val isPrimary: Boolean,
    val usesSystemBackdrop: Boolean,
) {
    companion object {
        /**
         * Only the button and tabBar branches set usesSystemBackdrop to true; every other style
         * leaves it false.
         */
        fun of(style: GlassStyle): GlassParameters =
            when (style) {
                GlassStyle.card -> GlassParameters(
                    bevelWidth = 16f,
                    refractionStrength = 0.052f,
                    iridescenceStrength = 1.15f,
                    faceFrost = 0.58f,
                    specularStrength = 1.08f,
                    rimBrightness = 1.04f,
                    bodyOpacity = 0.78f,
                    isPrimary = false,
                    usesSystemBackdrop = false,
                )
                GlassStyle.button -> GlassParameters(
                    bevelWidth = 14f,
                    refractionStrength = 0.058f,
                    iridescenceStrength = 1.18f,
                    faceFrost = 0.54f,
                    specularStrength = 1.14f,
                    rimBrightness = 1.10f,
                    bodyOpacity = 0.74f,
                    isPrimary = false,
                    usesSystemBackdrop = true,
                )
                // The only style with isPrimary true; it pairs the lowest faceFrost of all styles,
                // 0.18, with the highest bodyOpacity, 0.98.
                GlassStyle.primaryButton -> GlassParameters(
                    bevelWidth = 18f,
                    refractionStrength = 0.060f,
                    iridescenceStrength = 1.15f,
                    faceFrost = 0.18f,
                    specularStrength = 1.08f,
                    rimBrightness = 1.16f,
                    bodyOpacity = 0.98f,
                    isPrimary = true,
                    usesSystemBackdrop = false,
                )
                GlassStyle.tabBar -> GlassParameters(
                    bevelWidth = 16f,
                    refractionStrength = 0.055f,
                    iridescenceStrength = 1.05f,
                    faceFrost = 0.42f,
                    specularStrength = 0.96f,
                    rimBrightness = 1.04f,
                    bodyOpacity = 0.68f,
                    isPrimary = false,
                    usesSystemBackdrop = true,
                )
                // Has the lowest bodyOpacity, 0.44, and the smallest bevel and refraction, yet the
                // highest iridescence, specular and rim values of the five styles.
                GlassStyle.tabSelection -> GlassParameters(
                    bevelWidth = 13f,
                    refractionStrength = 0.045f,
                    iridescenceStrength = 1.25f,
                    faceFrost = 0.22f,
                    specularStrength = 1.18f,
                    rimBrightness = 1.20f,
                    bodyOpacity = 0.44f,
                    isPrimary = false,
                    usesSystemBackdrop = false,
                )
            }
    }
}
