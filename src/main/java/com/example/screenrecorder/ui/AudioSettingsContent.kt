/*
 * Renders the audio recording settings inside a Compose column and reads and writes state holders
 * that the caller owns. The selected audio source decides which sections appear. Any source other
 * than NONE shows the sample-rate and bitrate fields. Each gain slider appears only for the
 * sources it applies to, and the ducking controls appear only for the combined source. Edits are
 * written straight back into the holders. The caller sees the new values and Compose recomposes.
 * The class keeps no state of its own. `invoke` is an extension on ColumnScope, so it can only be
 * called inside a Column's content.
 */
package com.example.screenrecorder.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.screenrecorder.model.AudioSource
import com.example.screenrecorder.ui.theme.neonCyan
import com.example.screenrecorder.ui.theme.neonEmerald
import com.example.screenrecorder.ui.theme.neonPurple
import kotlin.math.roundToInt

/**
 * Each constructor parameter is read during composition and written from a UI callback. The same
 * holder objects therefore carry the user's choices back to whoever created them.
 */
class AudioSettingsContent(
    private val selectedAudioSource: MutableState<AudioSource>,
    private val sampleRateText: MutableState<String>,
    private val audioBitrateText: MutableState<String>,
    private val internalGain: MutableFloatState,
    private val micGain: MutableFloatState,
    private val isAutoDuckingEnabled: MutableState<Boolean>,
    private val duckingLevel: MutableFloatState
) {
    /**
     * The opt-in is needed because FlowRow belongs to the experimental layout API.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun ColumnScope.invoke() {
        // FlowRow wraps the source chips onto further lines when the width runs out, keeping an
        // 8dp gap between them.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            AudioSourceChips(selectedAudioSource)
        }

        // The source is read from a state holder during composition, so choosing a different chip
        // recomposes and re-evaluates every condition below. Hiding the fields for NONE leaves the
        // stored text unchanged.
        if (selectedAudioSource.value != AudioSource.NONE) {
            Spacer(Modifier.height(10.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Both values stay raw strings with no parsing or range check here, so any
                // conversion to numbers happens elsewhere. With equal weights of 1f, each field
                // takes half the row.
                NumberInputField(
                    value = sampleRateText.value,
                    onValueChange = { sampleRateText.value = it },
                    label = "Sample Rate (Hz)",
                    modifier = Modifier.weight(1f)
                )
                NumberInputField(
                    value = audioBitrateText.value,
                    onValueChange = { audioBitrateText.value = it },
                    label = "Audio Bitrate (Kbps)",
                    modifier = Modifier.weight(1f)
                )
            }
        }

        if (selectedAudioSource.value == AudioSource.INTERNAL ||
            selectedAudioSource.value == AudioSource.INTERNAL_AND_MIC
        ) {
            Spacer(Modifier.height(10.dp))
            // Gain is shown as a rounded percentage: 0.5f shows 50% and 1.234f gives 123.4, which
            // rounds to 123%.
            Text(
                "ความดังเสียงในเครื่อง: ${(internalGain.floatValue * 100).roundToInt()}%",
                style = MaterialTheme.typography.bodyMedium
            )
            Slider(
                value = internalGain.floatValue,
                onValueChange = { internalGain.floatValue = it },
                valueRange = 0f..2f,
                colors = SliderDefaults.colors(
                    thumbColor = neonEmerald,
                    activeTrackColor = neonEmerald
                )
            )
        }

        // This block has no spacer of its own. With INTERNAL_AND_MIC, its label sits directly
        // under the internal-gain slider.
        if (selectedAudioSource.value == AudioSource.MIC ||
            selectedAudioSource.value == AudioSource.INTERNAL_AND_MIC
        ) {
            Text(
                "ความดังไมโครโฟน: ${(micGain.floatValue * 100).roundToInt()}%",
                style = MaterialTheme.typography.bodyMedium
            )
            Slider(
                value = micGain.floatValue,
                onValueChange = { micGain.floatValue = it },
                valueRange = 0f..2f,
                colors = SliderDefaults.colors(
                    thumbColor = neonPurple,
                    activeTrackColor = neonPurple
                )
            )
        }

        // Auto-ducking is offered only when both internal audio and the microphone are captured
        // together.
        if (selectedAudioSource.value == AudioSource.INTERNAL_AND_MIC) {
            Spacer(Modifier.height(10.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "ลดเสียงเกมเมื่อมีคนพูด (Auto-Ducking)",
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Text(
                        "ระบบจะหรี่เสียงเกมอัตโนมัติขณะที่คุณใช้ไมค์",
                        color = Color.Gray,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                Switch(
                    checked = isAutoDuckingEnabled.value,
                    onCheckedChange = { isAutoDuckingEnabled.value = it },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = neonCyan,
                        checkedTrackColor = neonCyan.copy(alpha = 0.5f)
                    )
                )
            }

            // Switching ducking off only hides the level slider. duckingLevel keeps its last value
            // and shows it again when the switch is turned back on.
            if (isAutoDuckingEnabled.value) {
                Text(
                    "ระดับเสียงเกมขณะพูด: ${(duckingLevel.floatValue * 100).roundToInt()}%",
                    style = MaterialTheme.typography.bodyMedium
                )
                Slider(
                    value = duckingLevel.floatValue,
                    onValueChange = { duckingLevel.floatValue = it },
                    valueRange = 0.05f..1f,
                    colors = SliderDefaults.colors(
                        thumbColor = neonCyan,
                        activeTrackColor = neonCyan
                    )
                )
            }
        }
    }
}
