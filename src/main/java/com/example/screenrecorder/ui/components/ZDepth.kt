package com.example.screenrecorder.ui.components

import androidx.compose.ui.unit.dp

/**
 * Elevation tokens for cards and chips.
 */
object ZDepth {
    /**
     * Cards cast a deeper shadow than chips: 10dp against 4dp.
     */
    val CARD = 10.dp
    val CHIP = 4.dp
}
