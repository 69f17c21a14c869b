/*
 * Edits frame rate, video bitrate, I-frame interval and the constant-frame-rate flag by writing
 * straight into states the caller owns. Typed text, preset chips and the slider all end up in
 * fpsText or bitrateText, so tapping the 60 chip replaces a typed "75" with "60". The caller
 * parses that text into currentFps and currentBitrateMbps and passes them back, which is what
 * moves the chip highlight and the slider thumb. The I-frame text and isCfr are written here but
 * never read back.
 */
package com.example.screenrecorder.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.screenrecorder.ui.theme.NeonCyan
import com.example.screenrecorder.ui.theme.TextSecondary
import kotlin.math.roundToInt

/**
 * Only text states are edited here; currentFps and currentBitrateMbps are values the caller
 * derives from that text, so chip selection and slider position follow it after recomposition. The
 * opt-in covers FilterChip.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ColumnScope.FpsBitrateCardContent(
    currentBitrateMbps: Float,
    fpsText: MutableState<String>,
    currentFps: Int,
    bitrateText: MutableState<String>,
    iFrameText: MutableState<String>,
    isCfr: MutableState<Boolean>
) {
    // ── FPS ─────────────────────────────────────────────────────
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Unlike the bitrate field, this one does not pass isDecimal, so the FPS entry is
        // treated as whole numbers.
        NumberInputField(
            value = fpsText.value,
            onValueChange = { fpsText.value = it },
            label = "FPS",
            modifier = Modifier.weight(1f)
        )
        // Preset chips that fill the FPS field with a common frame rate
        listOf(30, 60, 90, 120).forEach { preset ->
            FilterChip(
                selected = currentFps == preset,
                onClick = { fpsText.value = preset.toString() },
                label = { Text("$preset") }
            )
        }
    }

    // A 12dp gap separates the FPS row from the bitrate row.
    Spacer(modifier = Modifier.height(12.dp))

    // ── Bitrate ─────────────────────────────────────────────────
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Passing isDecimal matches the slider, whose writes such as "12.3" carry a fractional
        // part.
        NumberInputField(
            value = bitrateText.value,
            onValueChange = { bitrateText.value = it },
            label = "Video Bitrate (Mbps)",
            modifier = Modifier.weight(1f),
            isDecimal = true
        )
        // I-frame interval in seconds
        NumberInputField(
            value = iFrameText.value,
            onValueChange = { iFrameText.value = it },
            label = "I-Frame (วินาที)",
            modifier = Modifier.weight(1f)
        )
    }
    // The slider shows the typed bitrate clamped to 1–100 so an out-of-range entry still gives a
    // valid thumb position. Dragging overwrites the text with one decimal place, e.g. 12.345 →
    // 123.45 → 123 → "12.3".
    Slider(
        value = currentBitrateMbps.coerceIn(1f, 100f),
        onValueChange = { bitrateText.value = ((it * 10).roundToInt() / 10f).toString() },
        valueRange = 1f..100f,
        colors = SliderDefaults.colors(
            thumbColor = NeonCyan,
            activeTrackColor = NeonCyan
        )
    )

    // ── CFR toggle ──────────────────────────────────────────────
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight lets the long labels wrap while the Switch keeps its full width at the end of the
        // row.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The title and the description are hard-coded literals, not string resources, so they
            // do not change with the device locale.
            Text("ล็อกเฟรมเรตคงที่ (Constant Frame Rate)", fontWeight = FontWeight.Medium)
            // The description sits under the title in the secondary color and the bodySmall style.
            Text("ป้องกันปัญหาเสียงไม่ตรงกับภาพเวลาตัดต่อใน Premiere / CapCut", color = TextSecondary, style = MaterialTheme.typography.bodySmall)
        }
        // The switch writes isCfr directly, and as with the text fields, reading that value is
        // left to the caller.
        Switch(
            checked = isCfr.value,
            onCheckedChange = { isCfr.value = it }
        )
    }
}
