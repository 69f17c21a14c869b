/*
 * Fills the box with the theme background and draws two corner glows over it in drawBehind.
 * Because drawBehind runs at draw time, the glows are sized to the box and always stay under the
 * content.
 */
package com.example.screenrecorder.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import com.example.screenrecorder.ui.theme.BrandAccent
import com.example.screenrecorder.ui.theme.BrandTertiary

/**
 * The app's backdrop: the theme background with two soft brand-coloured glows, top left and
 * bottom right, drawn behind [content].
 */
@Composable
fun AuroraBackground(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    Box(
        modifier
            .background(MaterialTheme.colorScheme.background)
            .drawBehind {
                // Both glows share a radius of 60% of the longer side, so a 1080 × 2400 px box
                // gives 1440 px. Each gradient is centred on its circle's centre and fades to
                // transparent at that radius, so neither glow has a hard edge.
                val radius = size.maxDimension * 0.6f
                drawCircle(
                    Brush.radialGradient(listOf(BrandAccent.copy(alpha = 0.10f), Color.Transparent), Offset.Zero, radius),
                    radius, Offset.Zero
                )
                // This circle is centred on the bottom-right corner, so only the quarter inside
                // the box shows, just as with the top-left one at Offset.Zero.
                val corner = Offset(size.width, size.height)
                drawCircle(
                    Brush.radialGradient(listOf(BrandTertiary.copy(alpha = 0.08f), Color.Transparent), corner, radius),
                    radius, corner
                )
            },
        content = content
    )
}
