/*
 * Defines the app palette as top-level Color constants. A base set of tokens holds the literals:
 * brand, light, dark, status and gradient. Many aliases refer to those tokens by name, so an alias
 * takes whatever the token holds, while a repeated literal does not. Theme.kt builds its Material
 * colour schemes and its ZScreenColors sets from these names, and ColorAliases.kt adds lowercase
 * names on top.
 */
package com.example.screenrecorder.ui.theme

import androidx.compose.ui.graphics.Color

// === BRAND ===
val BrandAccent = Color(0xFFE11D48)          // #e11d48
/**
 * Also reached as BrandPrimaryLight and KimcyBlueLight, and used as the light scheme's
 * primaryContainer.
 */
val BrandAccentSoft = Color(0xFFFFF1F2)      // #fff1f2
/**
 * Also reached as BrandPrimaryDark and KimcyDarkBlue; the dark scheme uses it for both container
 * roles.
 */
val BrandAccentDeep = Color(0xFF9F1239)      // #9f1239
/**
 * The dark scheme takes this directly as its primary.
 */
val BrandAccentBright = Color(0xFFFB7185)    // #fb7185

/**
 * Light set: the Light* aliases below and the unprefixed Text* tokens point here.
 */
val LightBg = Color(0xFFFAFAFA)          // #fafafa
val LightSurface = Color(0xFFFFFFFF)         // #ffffff
val LightSurfaceAlt = Color(0xFFF4F4F5)      // #f4f4f5
val LightBorder = Color(0xFFE4E4E7)          // #e4e4e7
val LightBorderStrong = Color(0xFFD4D4D8)    // #d4d4d8
val LightText = Color(0xFF18181B)            // #18181b
val LightTextMuted = Color(0xFF71717A)       // #71717a
val LightTextFaint = Color(0xFFA1A1AA)       // #a1a1aa

/**
 * Dark set, reached through the Dark* aliases below.
 */
val DarkBg = Color(0xFF0B0D12)           // #0b0d12
val DarkSurface = Color(0xFF14161C)          // #14161c
val DarkSurfaceAlt = Color(0xFF1B1E25)       // #1b1e25
val DarkBorder = Color(0xFF272A32)           // #272a32
val DarkBorderStrong = Color(0xFF3A3E48)     // #3a3e48
val DarkText = Color(0xFFFAFAFA)             // #fafafa
/**
 * Muted and faint swap values compared with the light set: DarkTextMuted equals LightTextFaint,
 * and DarkTextFaint equals LightTextMuted.
 */
val DarkTextMuted = Color(0xFFA1A1AA)        // #a1a1aa
val DarkTextFaint = Color(0xFF71717A)        // #71717a

// === STATUS / SEMANTIC ===
val StatusRecord = Color(0xFFEF4444)         // #ef4444
val StatusReplay = Color(0xFFF59E0B)         // #f59e0b
val StatusSuccess = Color(0xFF10B981)        // #10b981

// === ALIASES ===
val BrandPrimary = BrandAccent
/**
 * Aliases bind to the token, so editing BrandAccent also changes BrandPrimary, AccentPurple,
 * NeonCyan, NeonPurple, BrandGlow and GradCyanEnd.
 */
val BrandPrimaryDark = BrandAccentDeep
val BrandPrimaryLight = BrandAccentSoft
/**
 * Same value as BrandGlowDeep and BrandGradDeepEnd, but each is a separate literal and must be
 * edited on its own.
 */
val BrandSecondary = Color(0xFFBE123C)        // #be123c
/**
 * Same literal as BrandTertiaryLight, held separately.
 */
val BrandSecondaryLight = Color(0xFFFFE4E6)   // #ffe4e6
/**
 * Same literal as BrandGradDeepStart, held separately.
 */
val BrandTertiary = Color(0xFFF43F5E)         // #f43f5e
val BrandTertiaryLight = Color(0xFFFFE4E6)    // #ffe4e6

/**
 * Top-level vals are initialised in file order, so each alias must stay below the token it names.
 * An alias moved above its token would read the field before it is set.
 */
val LightBackground = LightBg
val LightSurfaceVariant = LightSurfaceAlt
val LightDivider = LightBorder
val LightTextPrimary = LightText
val LightTextSecondary = LightTextMuted
val LightTextTertiary = LightTextFaint

val DarkBackground = DarkBg
val DarkSurfaceVariant = DarkSurfaceAlt
val DarkDivider = DarkBorder
val DarkTextPrimary = DarkText
val DarkTextSecondary = DarkTextMuted
val DarkTextTertiary = DarkTextFaint

val AccentRed = StatusRecord
val AccentGreen = StatusSuccess
/**
 * AccentOrange, AccentPink and BrandTint repeat BrandAccentBright's literal instead of referencing
 * it, so they do not follow changes to it.
 */
val AccentOrange = Color(0xFFFB7185)
/**
 * The replay status colour under an accent name; it follows StatusReplay.
 */
val AccentAmber = StatusReplay
val AccentPurple = BrandAccent
val AccentPink = Color(0xFFFB7185)

// Legacy brand aliases
val KimcyBlue = BrandAccent
/**
 * These legacy names follow their tokens exactly as the current aliases do.
 */
val KimcyBlueLight = BrandAccentSoft
val KimcyDarkBlue = BrandAccentDeep
val NeonCyan = BrandAccent
val NeonPurple = BrandAccent
val NeonEmerald = StatusSuccess
val CoralRed = StatusRecord
val AmberOrange = StatusReplay
val DarkSurfaceHighlight = DarkBorderStrong

/**
 * These unprefixed text tokens always resolve to light-theme values.
 */
val TextPrimary = LightText
/**
 * Same light values as LightTextSecondary and LightTextTertiary, reached by a second path.
 */
val TextSecondary = LightTextMuted
val TextTertiary = LightTextFaint

// === BRAND GRADIENTS ===
// Primary gradient: #fb4a5f → #c2183c
val BrandGradStart = Color(0xFFFB4A5F)
/**
 * GradIndigo and GradSunset are built on this pair.
 */
val BrandGradEnd = Color(0xFFC2183C)
// Deep gradient variant: #f43f5e → #be123c
val BrandGradDeepStart = Color(0xFFF43F5E)
val BrandGradDeepEnd = Color(0xFFBE123C)
// Glow colors
val BrandGlow = BrandAccent
val BrandGlowDeep = Color(0xFFBE123C)
// Tint
val BrandTint = Color(0xFFFB7185)

// === GRADIENT AND GLOW TOKENS ===
val GradIndigoStart = BrandGradStart
/**
 * GradIndigo and GradSunset resolve to the same start and end pair.
 */
val GradIndigoEnd = BrandGradEnd
val GradBlueStart = BrandGradDeepStart
val GradBlueEnd = BrandGradDeepEnd
val GradCyanStart = BrandTint
val GradCyanEnd = BrandAccent
val GradSunsetStart = BrandGradStart
val GradSunsetEnd = BrandGradEnd
/**
 * Two hops: GlowIndigo to BrandGlow to BrandAccent.
 */
val GlowIndigo = BrandGlow
val GlowBlue = BrandGlowDeep
/**
 * Glows reuse the status colors, so changing a status color also changes its glow.
 */
val GlowRed = StatusRecord
val GlowAmber = StatusReplay
val GlowGreen = StatusSuccess
