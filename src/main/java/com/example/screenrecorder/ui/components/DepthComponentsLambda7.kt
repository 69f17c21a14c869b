package com.example.screenrecorder.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Forwards the captured arguments together with the composer to DesignCard.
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
     * Arguments are positional and several share a type. The changed bitmask is forwarded unchanged.
     */
    override fun invoke(composer: Composer, changed: Int) {
        // The restart of DesignCard: the masks intValue1/intValue2 belong to the compiled call and are rebuilt here.
        val restart: @Composable () -> Unit = { DesignCard(modifier, floatValue.dp, Color(longValue.toULong()), color, content) }
        @Suppress("UNCHECKED_CAST")
        (restart as (Composer, Int) -> Unit)(composer, changed)
    }
}
