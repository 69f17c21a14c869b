/*
 * Provides two pieces of the app's depth styling: a full-width card that tilts in 3D under the
 * finger and casts a shadow, and a small shadowed icon tile. interactive3DTiltPointer writes the
 * card's press state and touch offset inside pointerInput. Two spring animations read those values
 * and feed the rotation of the graphics layer.
 */
package com.example.screenrecorder.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A raised card that tilts up to 3 degrees toward the finger while pressed and springs back flat
 * on release. The border is drawn only when [borderColor] is given.
 */
@Composable
fun DesignCard(
    modifier: Modifier = Modifier,
    elevation: Dp = ZDepth.CARD,
    containerColor: Color = MaterialTheme.colorScheme.surface,
    borderColor: Color? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    // The pointer handler fills both states. While isPressed is false, both tilt targets are 0 and
    // the card springs back flat.
    val isPressed = remember { mutableStateOf(false) }
    val touchOffset = remember { mutableStateOf(Offset.Zero) }
    // The touch offset is scaled by 3 and crossed over between axes. The vertical offset turns the
    // card about the X axis and the horizontal offset about the Y axis, so an offset of (0.5, -1)
    // targets rotationX 3 and rotationY 1.5 degrees.
    val tiltX by animateFloatAsState(if (isPressed.value) -touchOffset.value.y * 3f else 0f, ZMotion.iosSpring(), label = "tiltX")
    val tiltY by animateFloatAsState(if (isPressed.value) touchOffset.value.x * 3f else 0f, ZMotion.iosSpring(), label = "tiltY")
    val shape = RoundedCornerShape(24.dp)
    Column(
        modifier
            .fillMaxWidth()
            .pointerInput(Unit) { interactive3DTiltPointer(isPressed, touchOffset) }
            .graphicsLayer {
                // The rotation layer comes before the shadow, background, border and padding, so
                // all of them tilt together.
                rotationX = tiltX
                rotationY = tiltY
                // The camera distance is multiplied by density so the perspective looks the same
                // at every screen density.
                cameraDistance = 12f * density
            }
            .shadow(elevation, shape, ambientColor = Color.Black.copy(alpha = 0.2f), spotColor = Color.Black.copy(alpha = 0.2f))
            .background(containerColor, shape)
            .then(if (borderColor != null) Modifier.border(1.dp, borderColor, shape) else Modifier)
            .padding(20.dp),
        content = content
    )
}

/** A rounded square of the tint's soft shade holding [icon] in the tint, lifted by ZDepth.CHIP. */
@Composable
fun LeadingIconChip(icon: ImageVector, tint: Color, size: Dp) {
    // The corner radius is 30% of the side and the icon is 55%, so a 40 dp chip has 12 dp corners
    // and a 22 dp icon. An opaque surface fill sits under the 12% tint, so the shade looks the
    // same over any backdrop. The shadow takes the tint's colour.
    val shape = RoundedCornerShape(size * 0.3f)
    Box(
        Modifier
            .size(size)
            .shadow(ZDepth.CHIP, shape, ambientColor = tint, spotColor = tint)
            .background(MaterialTheme.colorScheme.surface, shape)
            .background(tint.copy(alpha = 0.12f), shape),
        contentAlignment = Alignment.Center
    ) {
        Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(size * 0.55f))
    }
}
