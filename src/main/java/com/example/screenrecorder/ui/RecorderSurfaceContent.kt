/*
 * Draws the recorder's bottom bar: a size estimate and the recorded settings on the left, and a
 * start or stop button on the right. The caller passes the final numbers as plain values and the
 * editable settings as Compose state holders. When start is clicked, those holders are read and
 * combined with the plain values into one RecordingConfig for onStartRecord. Stop only calls
 * onStopRecord. Text settings are parsed and bounded only when the config is built, so text that
 * does not parse never disables the button.
 */
package com.example.screenrecorder.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.screenrecorder.model.AudioSource
import com.example.screenrecorder.model.BitrateMode
import com.example.screenrecorder.model.RecordingConfig
import com.example.screenrecorder.model.RecordingState
import com.example.screenrecorder.model.VideoCodec
import com.example.screenrecorder.ui.theme.amberOrange
import com.example.screenrecorder.ui.theme.coralRed
import com.example.screenrecorder.ui.theme.neonCyan
import com.example.screenrecorder.ui.theme.textSecondary

/**
 * The function keeps no state of its own; the caller owns everything it reads or writes. The first
 * twelve RecordingConfig arguments in the start callback are positional, so reordering that
 * constructor's parameters would mix up values of the same type without a compile error.
 */
@Composable
internal fun RecorderSurfaceContent(
    state: RecordingState,
    onStopRecord: () -> Unit,
    onStartRecord: (RecordingConfig) -> Unit,
    safeWidth: Int,
    safeHeight: Int,
    currentFps: Int,
    currentBitrateMbps: Float,
    currentAudioBitrateKbps: Int,
    estimatedMbPerMin: Float,
    isReplayEnabled: MutableState<Boolean>,
    replayDuration: MutableIntState,
    iFrameText: MutableState<String>,
    selectedCodec: MutableState<VideoCodec>,
    selectedBitrateMode: MutableState<BitrateMode>,
    isCfr: MutableState<Boolean>,
    selectedAudioSource: MutableState<AudioSource>,
    sampleRateText: MutableState<String>,
    internalGain: MutableFloatState,
    micGain: MutableFloatState,
    isAutoDuckingEnabled: MutableState<Boolean>,
    duckingLevel: MutableFloatState,
    countdownText: MutableState<String>,
    showFloatingBubble: MutableState<Boolean>
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight makes this column take the leftover width, so the button keeps its natural
        // size at the right edge.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // In replay mode the text is the size of one whole replay window. Otherwise it is the
            // per-minute rate with one decimal, so 12.34 shows as "12.3". String.format uses the
            // default locale, so the decimal separator can be a comma.
            val memText = if (isReplayEnabled.value) {
                // The replay length is in seconds, so it becomes minutes before scaling the
                // per-minute rate. For example, 30 MB/min with a 90 s replay gives 30 × 1.5 = 45
                // MB.
                val activeMb = (estimatedMbPerMin * (replayDuration.intValue / 60f))
                "Replay RAM ~${String.format("%.0f", activeMb)} MB"
            } else {
                "ประมาณ ~${String.format("%.1f", estimatedMbPerMin)} MB/นาที"
            }
            // Amber marks replay mode here and on the start button, so the estimate and the action
            // share one color.
            Text(memText, style = MaterialTheme.typography.titleMedium, color = if (isReplayEnabled.value) amberOrange else neonCyan, fontWeight = FontWeight.Bold)
            // The line shows the values that will be recorded, safeWidth and safeHeight, not the
            // typed size. currentBitrateMbps is printed with Float's toString, so 8 appears as
            // "8.0".
            Text("${safeWidth}x${safeHeight} • $currentFps FPS • $currentBitrateMbps Mbps", style = MaterialTheme.typography.bodySmall, color = textSecondary)
        }
        // Every state other than IDLE shows the stop button, so a start config can only be built
        // from the idle screen.
        if (state == RecordingState.IDLE) {
            // The state holders are read when the button is clicked, so only the plain values key the callback.
            val onStartRecordClick = remember(onStartRecord, safeWidth, safeHeight, currentFps, currentBitrateMbps, currentAudioBitrateKbps) {
                {
                    // Text fields that don't parse fall back to defaults: 2 for the I-frame value,
                    // 48000 for the sample rate and 3 for the countdown. Numbers that do parse are
                    // clamped instead, so "99" becomes 10 for the I-frame value and "200000"
                    // becomes 96000 for the sample rate.
                    onStartRecord(
                        RecordingConfig(
                            safeWidth, safeHeight, false, currentFps, currentBitrateMbps,
                            iFrameText.value.toIntOrNull()?.coerceIn(0, 10) ?: 2,
                            selectedCodec.value, selectedBitrateMode.value, isCfr.value, selectedAudioSource.value,
                            sampleRateText.value.toIntOrNull()?.coerceIn(8000, 96000) ?: 48000, currentAudioBitrateKbps,
                            internalVolumeGain = internalGain.floatValue,
                            micVolumeGain = micGain.floatValue,
                            isAutoDuckingEnabled = isAutoDuckingEnabled.value,
                            duckingLevel = duckingLevel.floatValue,
                            countdownSec = countdownText.value.toIntOrNull()?.coerceIn(0, 60) ?: 3,
                            isReplayBufferEnabled = isReplayEnabled.value,
                            replayDurationSec = replayDuration.intValue,
                            showFloatingControls = showFloatingBubble.value
                        )
                    )
                }
            }
            // The background follows replay mode, and the content color is the same for either
            // accent.
            Button(
                onClick = onStartRecordClick,
                colors = ButtonDefaults.buttonColors(if (isReplayEnabled.value) amberOrange else neonCyan, contentColor = Color(0xFF4C0519))
            ) {
                // The icon has no content description because the text label next to it already
                // names the action.
                Icon(Icons.Default.PlayArrow, null)
                // The icon and the label are separated by the same 4 dp gap in both buttons.
                Spacer(Modifier.width(4.dp))
                Text("เริ่มบันทึก")
            }
        } else {
            // This button appears for every state other than IDLE and calls onStopRecord directly,
            // with no memoized wrapper.
            Button(onClick = onStopRecord, colors = ButtonDefaults.buttonColors(coralRed)) {
                Icon(Icons.Default.Stop, null)
                Spacer(Modifier.width(4.dp))
                Text("หยุดบันทึก")
            }
        }
    }
}
