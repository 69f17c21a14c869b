/*
 * Holds one immutable palette of named colors, grouped as text, divider, surface, brand, accent,
 * and recording and replay status colors; ZTheme.colors reads the current instance from
 * LocalZScreenColors inside composables.
 */
package com.example.screenrecorder.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * As a data class it supports copy(), so a variant palette can change only some colors.
 */
data class ZScreenColors(
    val textPrimary: Color,
    val textSecondary: Color,
    val textTertiary: Color,
    val divider: Color,
    val surfaceVariant2: Color,
    val brandPrimary: Color,
    val brandPrimaryLight: Color,
    val brandSecondary: Color,
    val brandSecondaryLight: Color,
    val brandTertiary: Color,
    val brandTertiaryLight: Color,
    val accentRed: Color,
    val accentGreen: Color,
    val accentOrange: Color,
    val accentAmber: Color,
    val accentPurple: Color,
    val accentPink: Color,
    val statusRecordingBg: Color,
    val statusRecordingBorder: Color,
    val statusReplayBg: Color,
    val statusReplayBorder: Color,
)
