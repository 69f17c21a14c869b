package com.example.screenrecorder.ui.components

import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring

/**
 * Motion tokens: tween durations and spring presets.
 */
@Suppress("unused")
object ZMotion {
    // Tween durations in milliseconds.
    const val FAST = 140
    /**
     * Each duration is about 1.7x the one before (140 → 240 → 420 ms); change them together to
     * keep that spacing.
     */
    const val NORMAL = 240
    const val SLOW = 420

    /** Stiff, lightly underdamped spring. */
    fun <T> iosSpring(): SpringSpec<T> = spring(dampingRatio = 0.76f, stiffness = 400f)

    /** Softer spring with visible overshoot. */
    fun <T> expressiveBounce(): SpringSpec<T> = spring(dampingRatio = 0.58f, stiffness = 200f)

    /** Nearly critically damped spring for page transitions. */
    fun <T> fluidPage(): SpringSpec<T> = spring(dampingRatio = 0.88f, stiffness = 380f)

    /** Alias for [expressiveBounce]. */
    fun <T> bouncy(): SpringSpec<T> = expressiveBounce()

    /** Alias for [iosSpring]. */
    fun <T> snappy(): SpringSpec<T> = iosSpring()
}
