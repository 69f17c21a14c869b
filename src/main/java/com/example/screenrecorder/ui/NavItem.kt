/*
 * Holds a navigation entry's label with outlined and filled icon variants.
 */
package com.example.screenrecorder.ui

import androidx.compose.ui.graphics.vector.ImageVector

internal data class NavItem(
    val label: String,
    val outlined: ImageVector,
    val filled: ImageVector
)
