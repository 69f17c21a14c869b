package com.example.screenrecorder.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object SupportTabScreenKtLambda3 {
    /**
     * Full-width card with 18dp corners, 3dp elevation and a 1dp outlineVariant border at 60%
     * opacity. The value named modifier is the border stroke. The card's body comes from
     * SupportTabScreenKtLambda10.`lambda-10`.
     */
    val `lambda-3`: @Composable () -> Unit = {
        val colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
        val modifier = BorderStroke(
            width = 1.dp,
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f)
        )
        val defaultElevation = CardDefaults.cardElevation(defaultElevation = 3.dp)
        val space = SupportTabScreenKtLambda10.`lambda-10`
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            colors = colors,
            elevation = defaultElevation,
            border = modifier,
            content = space
        )
    }
}
