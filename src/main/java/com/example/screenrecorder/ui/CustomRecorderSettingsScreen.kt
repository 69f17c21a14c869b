/*
 * Renders a scrollable settings screen for screen recording and keeps every editable option as
 * local Compose state, seeded once from a RecordingConfig. On each recomposition the raw text
 * fields are parsed and clamped into derived values, such as an even-rounded resolution and an
 * estimated file size per minute. The settings cards and the bottom recorder surface get the same
 * MutableState objects, so an edit made in a card reaches the bottom bar on the next recomposition
 * without any callback. A status card animates in whenever recordingState is not IDLE.
 * NumberInputField strips non-numeric characters before text reaches any of these states.
 */
package com.example.screenrecorder.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AspectRatio
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.VideoSettings
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.screenrecorder.model.AudioSource
import com.example.screenrecorder.model.RecordingConfig
import com.example.screenrecorder.model.RecordingState
import com.example.screenrecorder.ui.theme.amberOrange
import com.example.screenrecorder.ui.theme.coralRed
import com.example.screenrecorder.ui.theme.darkSurface
import com.example.screenrecorder.ui.theme.darkSurfaceHighlight
import com.example.screenrecorder.ui.theme.neonCyan
import com.example.screenrecorder.ui.theme.textPrimary
import com.example.screenrecorder.ui.theme.textSecondary

/**
 * Builds the whole screen. The caller owns recordingState and recordingDurationSec, and hears back
 * only through onStartRecord, which carries a RecordingConfig, and onStopRecord. Every remember
 * below has no key, so a different initialConfig passed after the first composition does not reset
 * the fields shown to the user.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CustomRecorderSettingsScreen(
    initialConfig: RecordingConfig = RecordingConfig(),
    recordingState: RecordingState = RecordingState.IDLE,
    recordingDurationSec: Int = 0,
    onStartRecord: (RecordingConfig) -> Unit,
    onStopRecord: () -> Unit
) {
    // --- 1. ตัวแปรสำหรับ Instant Replay ---
    val isReplayEnabled = remember { mutableStateOf(initialConfig.isReplayBufferEnabled) }
    // Replay length is kept as an Int state seeded from the config rather than as text, so it is
    // never parsed or clamped in this function.
    val replayDuration = remember { mutableIntStateOf(initialConfig.replayDurationSec) }
    val showFloatingBubble = remember { mutableStateOf(initialConfig.showFloatingControls) }

    // --- ตัวแปร State ทั้งหมดของหน้า UI ---
    val widthText = remember { mutableStateOf(initialConfig.width.toString()) }
    // Numeric settings are held as strings so a field can show partial input, such as an empty box
    // while typing; turning them into numbers happens in the derived values below.
    val heightText = remember { mutableStateOf(initialConfig.height.toString()) }
    val fpsText = remember { mutableStateOf(initialConfig.fps.toString()) }
    val bitrateText = remember { mutableStateOf(initialConfig.videoBitrateMbps.toString()) }
    val iFrameText = remember { mutableStateOf(initialConfig.iFrameIntervalSec.toString()) }
    val sampleRateText = remember { mutableStateOf(initialConfig.audioSampleRateHz.toString()) }
    val audioBitrateText = remember { mutableStateOf(initialConfig.audioBitrateKbps.toString()) }
    val countdownText = remember { mutableStateOf(initialConfig.countdownSec.toString()) }

    // Choice-type settings keep the config's own types, so no parsing or fallback applies to them.
    val selectedCodec = remember { mutableStateOf(initialConfig.codec) }
    val selectedBitrateMode = remember { mutableStateOf(initialConfig.bitrateMode) }
    val isCfr = remember { mutableStateOf(initialConfig.isConstantFrameRate) }
    val selectedAudioSource = remember { mutableStateOf(initialConfig.audioSource) }

    // --- ตัวแปรสำหรับ Volume ของ Internal & Mic ---
    val internalGain = remember { mutableFloatStateOf(initialConfig.internalVolumeGain) }
    // Gains are Float states seeded from the config, and nothing in this function clamps them.
    val micGain = remember { mutableFloatStateOf(initialConfig.micVolumeGain) }

    // --- ตัวแปรเมนู Auto Ducking (ลดเสียง) ---
    val isAutoDuckingEnabled = remember { mutableStateOf(initialConfig.isAutoDuckingEnabled) }
    // The ducking level is also stored unclamped; only the child that edits it can limit its
    // range.
    val duckingLevel = remember { mutableFloatStateOf(initialConfig.duckingLevel) }

    // --- Computed Performance Helpers ---
    val currentWidth = widthText.value.toIntOrNull()?.coerceIn(240, 7680) ?: 1080
    // Height and the lines below follow the same rule as width: text that is empty or fails to
    // parse falls back to a default, and a parsed value is clamped. For example, height "" gives
    // 2400 and "9000" gives 7680, while the text field keeps exactly what was typed.
    val currentHeight = heightText.value.toIntOrNull()?.coerceIn(240, 7680) ?: 2400
    val currentFps = fpsText.value.toIntOrNull()?.coerceIn(1, 240) ?: 60
    // Bitrate parses as a Float, so "0.1" is clamped to 0.2. Text like "1.2.3" passes the decimal
    // filter but fails to parse, so it falls back to 16.
    val currentBitrateMbps = bitrateText.value.toFloatOrNull()?.coerceIn(0.2f, 250f) ?: 16f
    val currentAudioBitrateKbps = audioBitrateText.value.toIntOrNull()?.coerceIn(32, 512) ?: 192

    // Both clamp bounds, 240 and 7680, are even, so clamping never produces an odd value; only a
    // typed odd number sets this flag.
    val isOddDimension = (currentWidth % 2 != 0) || (currentHeight % 2 != 0)
    // Integer division rounds down to an even number, so 1081 becomes 1080. When only one side is
    // odd, (x / 2) * 2 returns the even side unchanged, so applying both lines under one flag
    // leaves that side as it was.
    val safeWidth = if (isOddDimension) (currentWidth / 2) * 2 else currentWidth
    val safeHeight = if (isOddDimension) (currentHeight / 2) * 2 else currentHeight

    // Recomputed only when one of the three keys changes. Video megabits per second times 60
    // seconds, divided by 8 bits per byte, gives megabytes per minute.
    val estimatedMbPerMin = remember(currentBitrateMbps, currentAudioBitrateKbps, selectedAudioSource.value) {
        val videoMb = (currentBitrateMbps * 60f) / 8f
        // Audio adds nothing when the source is NONE. Otherwise kbps is first turned into Mbps:
        // 192 kbps adds 192/1000*60/8 = 1.44 MB, and with 16 Mbps video (120 MB) the estimate is
        // 121.44 MB per minute.
        val audioMb = if (selectedAudioSource.value == AudioSource.NONE) 0f else (currentAudioBitrateKbps / 1000f * 60f) / 8f
        videoMb + audioMb
    }

    // Padding from the Scaffold is applied before verticalScroll, so the bars stay outside the
    // scrolling area. The inner 16 dp padding comes after the scroll and scrolls along with the
    // cards.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = "Screen Recorder Pro Studio",
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.headlineSmall
                    )
                }
            )
        },
        bottomBar = {
            Surface(
                modifier = Modifier.border(
                    width = 1.dp,
                    color = darkSurfaceHighlight,
                    shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)
                ),
                color = darkSurface,
                tonalElevation = 8.dp
            ) {
                // The bottom surface gets the clamped and rounded width, height, fps and bitrates
                // plus the live state holders, so it uses the same values the cards display. Audio
                // bitrate reaches it only as the clamped number, never as text.
                RecorderSurfaceContent(
                    state = recordingState,
                    onStopRecord = onStopRecord,
                    onStartRecord = onStartRecord,
                    safeWidth = safeWidth,
                    safeHeight = safeHeight,
                    currentFps = currentFps,
                    currentBitrateMbps = currentBitrateMbps,
                    currentAudioBitrateKbps = currentAudioBitrateKbps,
                    estimatedMbPerMin = estimatedMbPerMin,
                    isReplayEnabled = isReplayEnabled,
                    replayDuration = replayDuration,
                    iFrameText = iFrameText,
                    selectedCodec = selectedCodec,
                    selectedBitrateMode = selectedBitrateMode,
                    isCfr = isCfr,
                    selectedAudioSource = selectedAudioSource,
                    sampleRateText = sampleRateText,
                    internalGain = internalGain,
                    micGain = micGain,
                    isAutoDuckingEnabled = isAutoDuckingEnabled,
                    duckingLevel = duckingLevel,
                    countdownText = countdownText,
                    showFloatingBubble = showFloatingBubble
                )
            }
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Shown for every non-IDLE state, including countdown and replay buffering, and it
            // animates in and out as the state changes.
            AnimatedVisibility(visible = recordingState != RecordingState.IDLE) {
                RecordingStatusCard(recordingState, recordingDurationSec)
            }

            SettingsCard(title = "โหมดบันทึกไฮไลท์ย้อนหลัง (Instant Replay)", icon = Icons.Default.FlashOn) {
                // Calls invoke on the value returned by InstantReplayCardContent, with the card's
                // ColumnScope still present as an outer receiver; the audio card below uses the
                // same pattern.
                with(InstantReplayCardContent(
                    isReplayEnabled = isReplayEnabled,
                    replayDuration = replayDuration,
                    showFloatingBubble = showFloatingBubble
                )) { invoke() }
            }

            SettingsCard(title = "1. ความละเอียดหน้าจอ (Resolution)", icon = Icons.Default.AspectRatio) {
                // Gets both the typed and the rounded dimensions plus the flag, so it can show
                // what was entered next to what will be used.
                ResolutionCardContent(
                    isOddDimension = isOddDimension,
                    safeWidth = safeWidth,
                    safeHeight = safeHeight,
                    currentHeight = currentHeight,
                    currentWidth = currentWidth,
                    widthText = widthText,
                    heightText = heightText
                )
            }

            SettingsCard(title = "2. ความลื่นไหลและบิตเรต (FPS & Bitrate)", icon = Icons.Default.Speed) {
                // Gets the parsed fps and bitrate next to the raw text holders it edits.
                FpsBitrateCardContent(
                    currentBitrateMbps = currentBitrateMbps,
                    fpsText = fpsText,
                    currentFps = currentFps,
                    bitrateText = bitrateText,
                    iFrameText = iFrameText,
                    isCfr = isCfr
                )
            }

            SettingsCard(title = "3. การเข้ารหัสวิดีโอ (Video Encoder)", icon = Icons.Default.VideoSettings) {
                // Only the codec and bitrate-mode holders are passed, so this card edits no text.
                VideoEncoderCardContent(
                    selectedCodec = selectedCodec,
                    selectedBitrateMode = selectedBitrateMode
                )
            }

            SettingsCard(title = "4. ระบบเสียงและมิกเซอร์ (Audio Mixer)", icon = Icons.Default.GraphicEq) {
                // Audio bitrate text goes only to this card; the rest of the screen reads it
                // through currentAudioBitrateKbps.
                with(AudioSettingsContent(
                    selectedAudioSource = selectedAudioSource,
                    sampleRateText = sampleRateText,
                    audioBitrateText = audioBitrateText,
                    internalGain = internalGain,
                    micGain = micGain,
                    isAutoDuckingEnabled = isAutoDuckingEnabled,
                    duckingLevel = duckingLevel
                )) { invoke() }
            }

            SettingsCard(title = "5. การควบคุมทั่วไป (General)", icon = Icons.Default.Tune) {
                // The countdown stays as raw text and is not parsed or clamped in this function.
                GeneralCardContent(
                    countdownText = countdownText
                )
            }
        }
    }
}

// -----------------------------------------------------------------------------
// Helper Components & Cards
// -----------------------------------------------------------------------------

@Composable
fun SettingsCard(
    title: String,
    icon: ImageVector,
    content: @Composable ColumnScope.() -> Unit
) {
    // Wraps each section in a full-width card with an icon-and-title header above the caller's
    // content.
    ElevatedCard(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.elevatedCardColors(containerColor = darkSurface)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon has no content description; the title text beside it names the section.
                Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = neonCyan)
                Spacer(Modifier.width(8.dp))
                Text(text = title, color = textPrimary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            }
            Spacer(Modifier.height(12.dp))
            // Content runs in the Column's scope, so callers can use ColumnScope modifiers, and it
            // always starts after the 12 dp gap.
            content()
        }
    }
}

/**
 * Status banner with a pulsing dot and a state label, plus an elapsed-time readout in every state
 * except replay buffering.
 */
@Composable
fun RecordingStatusCard(recordingState: RecordingState, durationSec: Int) {
    val pulseAnimation = rememberInfiniteTransition(label = "pulse")
    // Alpha runs from 1 to 0.2 over 600 ms with linear easing, then back again, without end,
    // because RepeatMode.Reverse plays the tween backwards on every other cycle.
    val alpha by pulseAnimation.animateFloat(
        initialValue = 1f, targetValue = 0.2f,
        animationSpec = infiniteRepeatable(animation = tween(600, easing = LinearEasing), repeatMode = RepeatMode.Reverse), label = "pulseAlpha"
    )
    // 125 seconds gives 2 and 5, formatted as "02:05". %02d only pads and never cuts, so 6000
    // seconds shows "100:00".
    val min = durationSec / 60
    val sec = durationSec % 60
    val timeFormatted = String.format("%02d:%02d", min, sec)
    // Replay buffering picks the amber colours; every other state uses the coral ones.
    val isReplay = recordingState == RecordingState.REPLAY_BUFFERING
    val cardColor = if (isReplay) Color(0xFF2E220D) else Color(0xFF2C1318)
    val dotColor = if (isReplay) amberOrange else coralRed

    ElevatedCard(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.elevatedCardColors(containerColor = cardColor)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The pulse changes only the dot's alpha, not its size.
                Box(modifier = Modifier.size(14.dp).clip(CircleShape).background(dotColor.copy(alpha = alpha)))
                Spacer(Modifier.width(10.dp))
                Text(
                    text = when (recordingState) {
                        // COUNTDOWN and REPLAY_BUFFERING have their own labels. Every other state
                        // falls to the recording label, including IDLE, although the parent shows
                        // this card only when the state is not IDLE.
                        RecordingState.COUNTDOWN -> "กำลังนับถอยหลัง..."
                        RecordingState.REPLAY_BUFFERING -> "เฝ้าบันทึกไฮไลท์ใน RAM (แตะปุ่มลอยเพื่อเซฟ)"
                        else -> "กำลังบันทึกหน้าจอ"
                    },
                    color = Color.White, fontWeight = FontWeight.Bold
                )
            }
            // The timer is hidden only during replay buffering; during countdown it still shows
            // durationSec.
            if (!isReplay) {
                Text(text = timeFormatted, color = dotColor, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            }
        }
    }
}

/**
 * Single-line outlined field that passes on only digits, or digits and dots when isDecimal is set.
 */
@Composable
fun NumberInputField(value: String, onValueChange: (String) -> Unit, label: String, modifier: Modifier = Modifier, isDecimal: Boolean = false) {
    // The keyboard type is only a hint to the soft keyboard; the filter below is what enforces the
    // characters, including in pasted text.
    val keyboardType = if (isDecimal) KeyboardType.Decimal else KeyboardType.Number
    val textFieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = textPrimary,
        unfocusedTextColor = textPrimary,
        focusedBorderColor = neonCyan,
        unfocusedBorderColor = darkSurfaceHighlight
    )

    OutlinedTextField(
        value = value,
        onValueChange = { input ->
            val filtered = if (isDecimal) {
                // The number of dots is not limited, so "1..5" is passed on as it is, and minus
                // signs are removed, so "-30" becomes "30". Parsing at the caller decides what
                // such text finally means.
                input.filter { it.isDigit() || it == '.' }
            } else {
                // Pasted "1,080" arrives as "1080"; any separator or sign is dropped.
                input.filter { it.isDigit() }
            }
            onValueChange(filtered)
        },
        modifier = modifier,
        label = { Text(text = label, color = textSecondary) },
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = true,
        colors = textFieldColors
    )
}
