/*
 * Lays out two side-by-side number fields that write straight into the caller's text state. When
 * the caller reports an odd size, a warning appears below them. Parsing, clamping, the odd check
 * and the even size all come from the caller as parameters, so this function only displays them.
 */
package com.example.screenrecorder.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.screenrecorder.ui.theme.AmberOrange

/**
 * Width and height fields of the resolution card. The fields keep the raw text; when a clamped
 * side is odd, a warning names the even size that will be recorded instead.
 */
@Composable
internal fun ColumnScope.ResolutionCardContent(
    isOddDimension: Boolean,
    safeWidth: Int,
    safeHeight: Int,
    currentHeight: Int,
    currentWidth: Int,
    widthText: MutableState<String>,
    heightText: MutableState<String>
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Each field takes half of the row through weight(1f). Every edit replaces the whole text
        // state without parsing it.
        NumberInputField(
            value = widthText.value,
            onValueChange = { widthText.value = it },
            label = "กว้าง (Width)",
            modifier = Modifier.weight(1f)
        )
        // The height field works the same way and writes only heightText.
        NumberInputField(
            value = heightText.value,
            onValueChange = { heightText.value = it },
            label = "สูง (Height)",
            modifier = Modifier.weight(1f)
        )
    }
    // The 8 dp spacer is inside the condition, so no gap is left under the fields when there is no
    // warning.
    if (isOddDimension) {
        Spacer(Modifier.height(8.dp))
        // The message names the current size first and the safe size that will be recorded second.
        Text(
            "${currentWidth}x${currentHeight} เป็นเลขคี่ ตัวเข้ารหัสต้องการเลขคู่ จะบันทึกที่ ${safeWidth}x${safeHeight}",
            color = AmberOrange,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
