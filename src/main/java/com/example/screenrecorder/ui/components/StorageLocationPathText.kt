/*
 * Renders a path string as small monospace text in the theme's on-surface color, padded 8 dp on
 * every side.
 */
package com.example.screenrecorder.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun StorageLocationPathText(currentDisplayPath: String) {
    // No line limit or overflow is set, so a long path wraps onto further lines.
    Text(
        text = currentDisplayPath,
        color = MaterialTheme.colorScheme.onSurface,
        fontSize = 12.sp,
        fontFamily = FontFamily.Monospace,
        modifier = Modifier.padding(8.dp)
    )
}
