package com.example.screenrecorder.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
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
