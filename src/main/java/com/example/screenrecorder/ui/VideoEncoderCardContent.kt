/*
 * Lays out two labelled rows of filter chips inside the caller's Column, one row for every
 * VideoCodec and one for every BitrateMode. The selection lives in the two MutableState values the
 * caller passes in. Each chip reads its state to decide whether it is selected and writes its own
 * value on tap, and that write recomposes the row so the highlight moves.
 */
package com.example.screenrecorder.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.screenrecorder.model.BitrateMode
import com.example.screenrecorder.model.VideoCodec
import com.example.screenrecorder.ui.theme.TextSecondary

/**
 * Codec and bitrate-mode chips of the encoder card; a tap writes the caller's state.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.VideoEncoderCardContent(
    selectedCodec: MutableState<VideoCodec>,
    selectedBitrateMode: MutableState<BitrateMode>
) {
    Text("ตัวเข้ารหัส (Codec)", color = TextSecondary, style = MaterialTheme.typography.labelLarge)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Chips follow the enum's declaration order. The state always holds one entry, so exactly
        // one chip in the row is selected. FlowRow wraps chips onto a new line when they don't fit
        // the width.
        VideoCodec.entries.forEach { codec ->
            FilterChip(
                selected = selectedCodec.value == codec,
                onClick = { selectedCodec.value = codec },
                label = { Text(codec.label) }
            )
        }
    }
    // Separates the codec group from the bitrate group.
    Spacer(Modifier.height(10.dp))
    Text("โหมดบิตเรต (Bitrate Mode)", color = TextSecondary, style = MaterialTheme.typography.labelLarge)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        BitrateMode.entries.forEach { mode ->
            FilterChip(
                selected = selectedBitrateMode.value == mode,
                onClick = { selectedBitrateMode.value = mode },
                label = { Text(mode.label) }
            )
        }
    }
}
