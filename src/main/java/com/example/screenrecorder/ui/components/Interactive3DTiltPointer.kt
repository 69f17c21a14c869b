package com.example.screenrecorder.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Runs the tilt pointer tracking inside awaitPointerEventScope with the pressed state and touch offset.
 */
internal suspend fun PointerInputScope.interactive3DTiltPointer(
    isPressed: MutableState<Boolean>,
    touchOffset: MutableState<Offset>
) {
    // Pointer events can only be awaited inside this scope. It ends when trackTiltPointer returns.
    awaitPointerEventScope {
        trackTiltPointer(isPressed, touchOffset)
    }
}

/**
 * Follows the first pointer for as long as the scope lives, without consuming it (the card's
 * buttons still get their clicks): isPressed while it is down, touchOffset its place from the
 * centre, -1..1 on each axis.
 */
internal suspend fun AwaitPointerEventScope.trackTiltPointer(
    isPressed: MutableState<Boolean>,
    touchOffset: MutableState<Offset>
) {
    while (true) {
        val change = awaitPointerEvent().changes.firstOrNull() ?: continue
        isPressed.value = change.pressed
        if (change.pressed && size.width > 0 && size.height > 0) {
            touchOffset.value = Offset(
                (change.position.x / size.width * 2f - 1f).coerceIn(-1f, 1f),
                (change.position.y / size.height * 2f - 1f).coerceIn(-1f, 1f)
            )
        }
    }
}
