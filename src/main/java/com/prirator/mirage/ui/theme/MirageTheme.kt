/*
 * Builds a dark Material 3 theme from the Mirage values. Colour roles come from MirageColors and
 * text styles from MirageType. MirageTheme applies both through MaterialTheme, then sets the
 * default content colour for everything inside it.
 */
package com.prirator.mirage.ui.theme

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color

/**
 * Only a dark scheme exists, and it is used regardless of the system setting. Roles not listed
 * here keep the darkColorScheme defaults.
 */
private val MirageDarkColorScheme = darkColorScheme(
  primary = MirageColors.aqua,
  onPrimary = MirageColors.violet,
  secondary = MirageColors.pink,
  onSecondary = MirageColors.violet,
  tertiary = MirageColors.burntOrange,
  onTertiary = Color.White,
  background = MirageColors.violet,
  onBackground = MirageColors.textPrimary,
  surface = MirageColors.plum,
  onSurface = MirageColors.textPrimary,
  onSurfaceVariant = MirageColors.textSecondary,
  error = MirageColors.medical,
  onError = Color.White,
)

/**
 * Styles not assigned here, such as titleMedium, keep the Material defaults rather than a Mirage
 * font.
 */
private val MirageMaterialTypography = Typography(
  displayLarge = MirageType.wordmark,
  headlineLarge = MirageType.title,
  headlineSmall = MirageType.heading,
  bodyLarge = MirageType.body,
  bodyMedium = MirageType.bodyMedium,
  labelLarge = MirageType.bodySemibold,
  labelMedium = MirageType.detailMedium,
  labelSmall = MirageType.detail,
)

@Composable
fun MirageTheme(content: @Composable () -> Unit) {
  MaterialTheme(colorScheme = MirageDarkColorScheme, typography = MirageMaterialTypography) {
    // Text and icons in content default to textPrimary unless a nested provider, such as a
    // Surface, replaces the content colour.
    CompositionLocalProvider(LocalContentColor provides MirageColors.textPrimary) { content() }
  }
}
