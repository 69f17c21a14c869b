/*
 * Shows the countdown entry of the general settings card as a single full-width number field bound
 * to the caller's text state.
 */
package com.example.screenrecorder.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/**
 * Countdown field of the general card; the start button parses and clamps the text.
 */
@Composable
internal fun ColumnScope.GeneralCardContent(countdownText: MutableState<String>) {
    // Each edit stores the raw text unchanged, and nothing here converts it to a number.
    NumberInputField(
        value = countdownText.value,
        onValueChange = { countdownText.value = it },
        label = "นับถอยหลังก่อนเริ่ม (วินาที)",
        modifier = Modifier.fillMaxWidth()
    )
}
