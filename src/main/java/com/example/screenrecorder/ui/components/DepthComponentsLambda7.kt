package com.example.screenrecorder.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

// Forwards the captured arguments together with the composer to depthComponentsLambda.
data class DepthComponentsLambda7(
    private val modifier: Modifier,
    private val floatValue: Float,
    private val longValue: Long,
    private val color: Color?,
    private val content: @Composable ColumnScope.() -> Unit,
    private val intValue1: Int,
    private val intValue2: Int
) : (Composer, Int) -> Unit {

    /**
     * Arguments are positional and several share a type. Swapping intValue1 and intValue2 would
     * still compile but pass wrong values. The changed bitmask is forwarded unchanged.
     */
    override fun invoke(composer: Composer, changed: Int) {
                depthComponentsLambda(
                    modifier,
                    floatValue,
                    longValue,
                    color,
                    content,
                    intValue1,
                    intValue2,
                    composer,
                    changed
                )
    }
}
