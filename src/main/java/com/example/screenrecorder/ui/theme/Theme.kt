/*
 * Builds a light and a dark Material 3 colour scheme and two ZScreenColors sets from the Color.kt
 * tokens. ZScreenRecorderTheme picks one of each from darkTheme, passing the scheme through
 * MaterialTheme and the extra colours through LocalZScreenColors. Content reads app-specific
 * colours from LocalZScreenColors.current, and outside this theme that falls back to the light
 * set.
 */
package com.example.screenrecorder.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Roles not passed here, such as onSecondary or onError, keep lightColorScheme's defaults.
 */
private val LightColorScheme = lightColorScheme(
    primary = BrandPrimary,
    onPrimary = Color.White,
    primaryContainer = BrandPrimaryLight,
    onPrimaryContainer = BrandPrimaryDark,
    secondary = BrandSecondary,
    secondaryContainer = BrandSecondaryLight,
    tertiary = BrandTertiary,
    tertiaryContainer = BrandTertiaryLight,
    background = LightBackground,
    onBackground = LightTextPrimary,
    surface = LightSurface,
    onSurface = LightTextPrimary,
    surfaceVariant = LightSurfaceVariant,
    onSurfaceVariant = LightTextSecondary,
    outline = LightBorderStrong,
    outlineVariant = LightDivider,
    error = AccentRed,
)

/**
 * Primary is the brighter accent here, and the containers reverse light's soft-on-deep pairing:
 * container deep, content soft.
 */
private val DarkColorScheme = darkColorScheme(
    primary = BrandAccentBright,
    onPrimary = Color.White,
    primaryContainer = BrandPrimaryDark,
    onPrimaryContainer = BrandPrimaryLight,
    secondary = BrandTertiary,
    secondaryContainer = BrandSecondary,
    tertiary = BrandTertiary,
    tertiaryContainer = BrandPrimaryDark,
    background = DarkBackground,
    onBackground = DarkTextPrimary,
    surface = DarkSurface,
    onSurface = DarkTextPrimary,
    surfaceVariant = DarkSurfaceVariant,
    onSurfaceVariant = DarkTextSecondary,
    outline = DarkBorderStrong,
    outlineVariant = DarkDivider,
    error = AccentRed,
)

/**
 * Status backgrounds and borders are translucent copies of the status colours: alpha 0.12 for
 * backgrounds and 0.4 for borders.
 */
private val LightZScreenColors = ZScreenColors(
    textPrimary = LightTextPrimary,
    textSecondary = LightTextSecondary,
    textTertiary = LightTextTertiary,
    divider = LightDivider,
    surfaceVariant2 = LightSurfaceVariant,
    brandPrimary = BrandPrimary,
    brandPrimaryLight = BrandPrimaryLight,
    brandSecondary = BrandSecondary,
    brandSecondaryLight = BrandSecondaryLight,
    brandTertiary = BrandTertiary,
    brandTertiaryLight = BrandTertiaryLight,
    accentRed = AccentRed,
    accentGreen = AccentGreen,
    accentOrange = AccentOrange,
    accentAmber = AccentAmber,
    accentPurple = AccentPurple,
    accentPink = AccentPink,
    statusRecordingBg = StatusRecord.copy(alpha = 0.12f),
    statusRecordingBorder = StatusRecord.copy(alpha = 0.4f),
    statusReplayBg = StatusReplay.copy(alpha = 0.12f),
    statusReplayBorder = StatusReplay.copy(alpha = 0.4f),
)

/**
 * copy keeps every field not listed, so brand, accent and border colours match the light set. Only
 * the texts, divider, surface variant, brandPrimaryLight and the two backgrounds change, the
 * backgrounds rising to alpha 0.18. statusRecordingBorder stays at 0.4.
 */
private val DarkZScreenColors = LightZScreenColors.copy(
    textPrimary = DarkTextPrimary,
    textSecondary = DarkTextSecondary,
    textTertiary = DarkTextTertiary,
    divider = DarkDivider,
    surfaceVariant2 = DarkSurfaceVariant,
    brandPrimaryLight = BrandPrimaryDark,
    statusRecordingBg = StatusRecord.copy(alpha = 0.18f),
    statusReplayBg = StatusReplay.copy(alpha = 0.18f),
)

/**
 * staticCompositionLocalOf recomposes the whole provided subtree when the value changes, rather
 * than tracking readers; here it changes only when the theme flips.
 */
val LocalZScreenColors = staticCompositionLocalOf { LightZScreenColors }

/** The theme's surface variant, light or dark as the theme is. */
val SurfaceVariant: Color @Composable get() = MaterialTheme.colorScheme.surfaceVariant

@Composable
fun ZScreenRecorderTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    // The provider wraps MaterialTheme, so content sees both the scheme and the matching
    // ZScreenColors.
    CompositionLocalProvider(LocalZScreenColors provides if (darkTheme) DarkZScreenColors else LightZScreenColors) {
        MaterialTheme(
            colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme,
            content = content
        )
    }
}
