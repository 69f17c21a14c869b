/*
 * Provides two small Canvas indicators: a ring driven by an infinite transition, and a static dot
 * with a halo.
 */
package com.example.screenrecorder.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** A ring that keeps growing out of its centre and fading, as a live-recording pulse. */
@Composable
fun PulseRing(color: Color, size: Dp) {
    // progress rises linearly from 0 to 1 over 1200 ms and then jumps back to 0, so each pulse
    // starts small and opaque again.
    val progress by rememberInfiniteTransition(label = "pulse").animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1200, easing = LinearEasing), RepeatMode.Restart),
        label = "pulseProgress"
    )
    Canvas(Modifier.size(size)) {
        val stroke = 2.dp.toPx()
        // Alpha falls from 0.6 to 0 while the radius grows from 75% to 100% of half the side minus
        // the stroke. On a 100 px canvas with a 4 px stroke, that is 34.5 px to 46 px, so the
        // ring's outer edge stays inside the canvas.
        drawCircle(
            color = color.copy(alpha = 0.6f * (1f - progress)),
            radius = (this.size.minDimension / 2f - stroke) * (0.75f + 0.25f * progress),
            style = Stroke(stroke)
        )
    }
}

/** A solid dot with a soft halo of the same colour. */
@Composable
fun GlowDot(color: Color, size: Dp) {
    // The canvas is twice the given size, so the gradient circle that fills it reaches half a size
    // beyond the dot on every side. The dot itself has a diameter of exactly size.
    Canvas(Modifier.size(size * 2)) {
        drawCircle(Brush.radialGradient(listOf(color.copy(alpha = 0.45f), Color.Transparent)))
        drawCircle(color, radius = size.toPx() / 2f)
    }
}
