/*
 * Shows a small bold badge label whose string and colour both follow the isUnlocked state:
 * unlocked text in GreenGlow, locked text in AmberGlow.
 */
package com.example.screenrecorder.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.screenrecorder.R

data class ReplayUnlockStatusText(
    private val isUnlocked: State<Boolean>
) {

    @Composable
    operator fun invoke() {
                // isUnlocked.value is read for both the string and the colour in the same
                // composition, so the two always match, and a change to the state recomposes them
                // together.
                Text(
                    text = stringResource(
                    if (isUnlocked.value) R.string.monetag_dialog_badge_unlocked
                    else R.string.monetag_dialog_badge_locked
                    ),
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                    color = if (isUnlocked.value) GreenGlow else AmberGlow,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )
    }
}
