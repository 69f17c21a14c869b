/*
 * Lowercase and short names for the screens, each pointing at a Color.kt token so that they follow
 * edits made there.
 */
package com.example.screenrecorder.ui.theme

// Kept apart from Color.kt: a lowercase alias there would clash with its capitalised token on
// the JVM (neonCyan and NeonCyan both compile to getNeonCyan()).

// === SCREEN ALIASES (names the screens import) ===
val AccentCyan = NeonCyan
/**
 * Always the light scheme's primary; under the dark theme MaterialTheme's primary is
 * BrandAccentBright, so the two differ.
 */
val Primary = BrandPrimary
val accentAmber = AccentAmber
val accentOrange = AccentOrange
val amberOrange = AmberOrange
val coralRed = CoralRed
val darkSurface = DarkSurface
val darkSurfaceHighlight = DarkSurfaceHighlight
val glowRed = GlowRed
val neonCyan = NeonCyan
val neonEmerald = NeonEmerald
val neonPurple = NeonPurple
val statusRecord = StatusRecord
val statusReplay = StatusReplay
/**
 * The lowercase text tokens sit on darkSurface, so they resolve to dark-theme values.
 */
val textPrimary = DarkTextPrimary
val textSecondary = DarkTextSecondary
