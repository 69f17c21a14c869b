/*
 * Renders a small amber, medium-weight, centered label whose text is a string resource formatted
 * with the current coffee count.
 */
package com.example.screenrecorder.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.screenrecorder.R
import com.example.screenrecorder.ui.theme.accentAmber

/**
 * Holding State<Int> rather than a plain Int means reading coffeeCount.value inside Content
 * subscribes the composable, so the badge recomposes whenever the count changes.
 */
class CoffeeSupporterCardBadge(
    private val coffeeCount: State<Int>,
) {
    @Composable
    fun Content() {
        Text(
            text = stringResource(
                R.string.support_coffee_count_badge,
                coffeeCount.value,
            ),
            modifier = Modifier
                .padding(horizontal = 12.dp, vertical = 8.dp),
            color = accentAmber,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
        )
    }
}
