/*
 * Stores DesignCard's arguments in a data class and replays them as a function of a Composer and a
 * changed value, so the card can be composed again later with the same arguments. Elevation is
 * kept as a count of dp and the container colour as its packed Long bits. Both are turned back
 * into Dp and Color when the function is invoked.
 */
package com.example.screenrecorder.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Forwards the captured arguments together with the composer to DesignCard.
data class DesignCardRestart(
    private val modifier: Modifier,
    private val elevationDp: Float,
    private val containerColorBits: Long,
    private val borderColor: Color?,
    private val content: @Composable ColumnScope.() -> Unit,
    private val changedMask: Int,
    private val defaultMask: Int
) : (Composer, Int) -> Unit {

    /**
     * Arguments are positional and several share a type. The changed bitmask is forwarded unchanged.
     */
    override fun invoke(composer: Composer, changed: Int) {
        // The restart of DesignCard: the masks changedMask/defaultMask belong to the compiled call and are rebuilt here.
        val restart: @Composable () -> Unit = { DesignCard(modifier, elevationDp.dp, Color(containerColorBits.toULong()), borderColor, content) }
        @Suppress("UNCHECKED_CAST")
        (restart as (Composer, Int) -> Unit)(composer, changed)
    }
}
