/*
 * Provides a click modifier whose only press feedback is a spring scale animation. The animation
 * is driven by the pressed state of the modifier's own interaction source.
 */
package com.example.screenrecorder.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer

/**
 * Clickable that shrinks to [pressedScale] while held and springs back on release; the bounce is
 * the press feedback, so no ripple is drawn.
 */
fun Modifier.bounceClickable(pressedScale: Float = 0.95f, onClick: () -> Unit): Modifier = composed {
    // composed gives every element using this modifier its own remembered source. Passing that
    // same source to clickable is what makes isPressed follow this element's touches.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    val scale by animateFloatAsState(if (isPressed) pressedScale else 1f, ZMotion.bouncy(), label = "bounce")
    // Scaling in a graphics layer changes only how the element is drawn, not its measured size, so
    // neighbouring elements don't move while it bounces.
    graphicsLayer {
        scaleX = scale
        scaleY = scale
    }.clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
}
