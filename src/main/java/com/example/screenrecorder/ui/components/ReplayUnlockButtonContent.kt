/*
 * Lays out a button's content in a row: a black browser icon, an 8 dp gap, then bold black label
 * text whose string follows the step state passed in. Because invoke extends RowScope, it can only
 * be called inside a Row-like content lambda.
 */
package com.example.screenrecorder.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.screenrecorder.R

data class ReplayUnlockButtonContent(
    private val step: State<Int>
) {

    @Composable
    operator fun RowScope.invoke() {
                // With a null contentDescription, accessibility services skip the icon and rely on
                // the text beside it.
                Icon(
                imageVector = Icons.Default.OpenInBrowser,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = Color.Black
                )
                Spacer(Modifier.width(8.dp))
                // Step 0 gives monetag_btn_step_1, and any other value, such as 1 or -1, gives
                // monetag_btn_step_2. Reading step.value here recomposes the text when the step
                // changes.
                Text(
                text = stringResource(
                    if (step.value == 0) R.string.monetag_btn_step_1
                    else R.string.monetag_btn_step_2
                ),
                color = Color.Black,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
                )
    }
}
