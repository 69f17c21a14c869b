package com.example.screenrecorder.ui

import android.app.Activity
import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.screenrecorder.R
import com.example.screenrecorder.model.AppLanguage
import com.example.screenrecorder.model.AudioEncoder
import com.example.screenrecorder.model.AudioSource
import com.example.screenrecorder.model.RecordingConfig
import com.example.screenrecorder.model.RecordingEngine
import com.example.screenrecorder.model.VideoCodec
import com.example.screenrecorder.monetization.MonetagSessionManager
import com.example.screenrecorder.ui.components.AudioBitrateDialog
import com.example.screenrecorder.ui.components.AudioChannelsDialog
import com.example.screenrecorder.ui.components.AudioEncoderDialog
import com.example.screenrecorder.ui.components.AudioSampleRateDialog
import com.example.screenrecorder.ui.components.AudioSourceDialog
import com.example.screenrecorder.ui.components.AutoSplitFileDialog
import com.example.screenrecorder.ui.components.BitrateDialog
import com.example.screenrecorder.ui.components.CodecDialog
import com.example.screenrecorder.ui.components.CountdownDialog
import com.example.screenrecorder.ui.components.DuckingLevelDialog
import com.example.screenrecorder.ui.components.FileNameFormatDialog
import com.example.screenrecorder.ui.components.FpsDialog
import com.example.screenrecorder.ui.components.LanguageSelectionDialog
import com.example.screenrecorder.ui.components.RecordingEngineDialog
import com.example.screenrecorder.ui.components.ReplayDurationDialog
import com.example.screenrecorder.ui.components.ReplayUnlockDialog
import com.example.screenrecorder.ui.components.ResolutionDialog
import com.example.screenrecorder.ui.components.SettingsCard
import com.example.screenrecorder.ui.components.SettingsClickRow
import com.example.screenrecorder.ui.components.SettingsSwitchRow
import com.example.screenrecorder.ui.components.StopOptionDialog
import com.example.screenrecorder.ui.components.StorageLocationDialog
import com.example.screenrecorder.ui.components.ThemeModeDialog
import com.example.screenrecorder.ui.components.VideoOrientationDialog
import com.example.screenrecorder.ui.components.formatBitrate
import com.example.screenrecorder.ui.components.formatDuration
import com.example.screenrecorder.ui.components.getOrientationLabel
import com.example.screenrecorder.util.AppPreferences
import com.example.screenrecorder.util.LocaleHelper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Settings tab: replay buffer, recording mode, video, audio, storage and appearance options,
 * together with the dialogs that edit them.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun KimcySettingsTabScreen(
    config: RecordingConfig,
    onConfigChange: (RecordingConfig) -> Unit
) {
    val ctx = LocalContext.current
    // The picker returns a null uri when it is cancelled, and the config is then left as it was.
    val folderPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocumentTree()
    ) { uri ->
        if (uri != null) {
            // A persistable grant keeps read and write access to the tree after the app process
            // ends. If the provider refuses it, the exception is dropped and the URI is still
            // stored below with only the grant the picker itself gave.
            try {
                ctx.contentResolver.takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )
            } catch (_: Exception) { }
            // The display path is derived once here and stored next to the URI. The storage row
            // and the storage dialog below derive it again from the URI on each composition
            // instead of reading this stored value.
            val path = com.example.screenrecorder.util.StorageLocationHelper.getDisplayPathForUri(ctx, uri.toString())
            onConfigChange(config.copy(customStorageTreeUri = uri.toString(), customStorageDisplayPath = path))
        }
    }

    // These flags use remember rather than rememberSaveable, so any open dialog is gone after the
    // Activity is recreated, including by the language change below. Every dialog handler below
    // follows the same rule: a confirm writes the change through onConfigChange and then clears
    // its own flag, and a dismiss clears the flag with no change.
    var showResolutionDialog by remember { mutableStateOf(false) }
    var showBitrateDialog by remember { mutableStateOf(false) }
    var showFpsDialog by remember { mutableStateOf(false) }
    var showCountdownDialog by remember { mutableStateOf(false) }
    var showReplayDurationDialog by remember { mutableStateOf(false) }
    var showCodecDialog by remember { mutableStateOf(false) }
    var showAudioSourceDialog by remember { mutableStateOf(false) }
    var showAudioSampleRateDialog by remember { mutableStateOf(false) }
    var showAudioBitrateDialog by remember { mutableStateOf(false) }
    var showAudioChannelsDialog by remember { mutableStateOf(false) }
    var showAudioEncoderDialog by remember { mutableStateOf(false) }
    var showStorageLocationDialog by remember { mutableStateOf(false) }
    var showAutoSplitDialog by remember { mutableStateOf(false) }
    var showFileNameDialog by remember { mutableStateOf(false) }
    var showOrientationDialog by remember { mutableStateOf(false) }
    var showStopOptionDialog by remember { mutableStateOf(false) }
    var showThemeModeDialog by remember { mutableStateOf(false) }
    var showEngineDialog by remember { mutableStateOf(false) }
    var showDuckingLevelDialog by remember { mutableStateOf(false) }
    var showLanguageDialog by remember { mutableStateOf(false) }

    // Monetization Replay Unlock State
    val isReplayUnlocked by MonetagSessionManager.isReplayUnlocked().collectAsState()
    // The lock state that gates the switch comes from MonetagSessionManager, not from
    // config.replayUnlocked. This flag only controls whether the unlock prompt is shown.
    var showReplayUnlockDialog by remember { mutableStateOf(false) }

    // A transparent container lets whatever is drawn behind this screen show through, instead of
    // the Scaffold's own background.
    Scaffold(
        topBar = {
            TopAppBar(title = { Text("Settings") })
        },
        containerColor = androidx.compose.ui.graphics.Color.Transparent,
        content = { innerPadding ->
            Column(modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(vertical = 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {

                // ────────────────────────── REPLAY BUFFER ─────────────────────────
                SettingsCard(title = null) {
                    // Toggle Switch: Replay Buffer
                    SettingsSwitchRow(
                        icon = Icons.Filled.Replay,
                        label = "Replay Buffer",
                        description = "Continuously records display & audio in background so you can instantly save the latest moments when desired.",
                        checked = config.replayEnabled,
                        onCheckedChange = { enabled ->
                            if (enabled && !isReplayUnlocked) {
                                // Turning the switch on while replay is locked only opens the
                                // unlock prompt and leaves replayEnabled unchanged. Turning it off
                                // is always applied, whether or not replay is locked.
                                showReplayUnlockDialog = true
                            } else {
                                onConfigChange(config.copy(replayEnabled = enabled))
                            }
                        }
                    )
                    // Replay duration selector
                    SettingsClickRow(
                        leadingText = "Maximum Duration",
                        description = "Maximum time limit of video saved in the replay circular buffer.",
                        value = formatDuration(config.replayDurationSec),
                        onClick = { showReplayDurationDialog = true },
                        enabled = config.replayEnabled
                    )
                }

                Spacer(Modifier.height(10.dp))

                // ────────────────────────── RECORDING MODE ─────────────────────────
                SettingsCard(title = null) {
                    // 1. Countdown timer
                    SettingsClickRow(
                        leadingText = "Countdown Timer",
                        description = "Waktu hitung mundur sebelum rekaman dimulai. Beri waktu untuk berpindah aplikasi.",
                        value = if (config.countdownSec == 0) "Matikan" else formatDuration(config.countdownSec),
                        onClick = { showCountdownDialog = true }
                    )

                    // 2. Recording engine
                    SettingsClickRow(
                        leadingText = "Recording Engine",
                        description = "Mesin perekaman yang digunakan.",
                        value = when (config.recordingEngine) {
                            // This `when` is an expression over the enum, so it must stay
                            // exhaustive. A new RecordingEngine value will not compile until it
                            // gets a label here.
                            RecordingEngine.MEDIA_RECORDER -> "MediaRecorder"
                            RecordingEngine.MEDIA_CODEC -> "MediaCodec"
                        },
                        onClick = { showEngineDialog = true }
                    )

                    // 3. Stop Recording Option
                    SettingsClickRow(
                        leadingText = "Stop Recording Option",
                        description = "Aksi tambahan setelah video selesai direkam.",
                        value = stringResource(config.stopOption.labelRes),
                        onClick = { showStopOptionDialog = true }
                    )
                }

                Spacer(Modifier.height(10.dp))

                // ────────────────────────── VIDEO ─────────────────────────
                SettingsCard(title = null) {
                    // 1. File name format
                    val previewFileName = remember(config.fileNamePattern) {
                        // The preview is remembered per pattern, so its timestamp is taken when
                        // the pattern first appears or changes and does not advance while the
                        // screen stays open. SimpleDateFormat throws IllegalArgumentException for
                        // an invalid pattern, so fileNamePattern must already be valid when it
                        // gets here. Text such as month names follows the device locale. For
                        // example, "yyyyMMdd" gives NORDVIK_ followed by eight digits and .mp4.
                        val sdfPreview = SimpleDateFormat(config.fileNamePattern, Locale.getDefault())
                        val dateStrPreview = sdfPreview.format(Date())
                        "NORDVIK_$dateStrPreview.mp4"
                    }
                    SettingsClickRow(
                        leadingText = "File Name",
                        value = previewFileName,
                        onClick = { showFileNameDialog = true }
                    )

                    // 2. Resolution
                    SettingsClickRow(
                        leadingText = "Resolution",
                        description = "Adaptif dengan device secara default ketika Anda merekam.",
                        value = "${config.width}x${config.height} ${getOrientationLabel(config.orientation, ctx)}",
                        onClick = { showResolutionDialog = true }
                    )

                    // 3. Orientation
                    SettingsClickRow(
                        leadingText = "Orientation",
                        description = "Saat rekaman dimulai, Anda dapat memutar perangkat Anda untuk mengganti orientasi.",
                        value = stringResource(config.orientation.labelRes),
                        onClick = { showOrientationDialog = true }
                    )

                    // 4. Default Video Bitrate
                    SettingsClickRow(
                        leadingText = "Video Bitrate",
                        description = "Bitrate default untuk video.",
                        value = "${formatBitrate(config.videoBitrateMbps)} ${stringResource(R.string.unit_mbps)}",
                        onClick = { showBitrateDialog = true }
                    )

                    // 5. Frame Rate
                    SettingsClickRow(
                        leadingText = "Frame Rate",
                        description = "Semakin tinggi frame rate, semakin bagus hasilnya namun menjadi lebih berat.",
                        value = stringResource(R.string.unit_fps_format, config.fps),
                        onClick = { showFpsDialog = true }
                    )

                    // 6. Video codec
                    SettingsClickRow(
                        leadingText = "Codec",
                        description = "Tingkatkan Kinerja (H.265: File lebih kecil, H.264: Kompatibilitas).",
                        value = if (config.codec == VideoCodec.H265) "H.265 / HEVC" else "H.264 / AVC",
                        onClick = { showCodecDialog = true }
                    )
                }

                Spacer(Modifier.height(10.dp))

                // ────────────────────────── AUDIO ─────────────────────────
                SettingsCard(title = null) {
                    // 1. Audio source
                    SettingsClickRow(
                        leadingText = "Audio Source",
                        description = "Pilih perangkat sumber suara yang ingin direkam.",
                        value = when (config.audioSource) {
                            // This is exhaustive over AudioSource. BOTH and BOTH_PRIORITIZE_MIC
                            // share one label, so the two cannot be told apart from this row.
                            AudioSource.MIC -> "Hanya mikrofon"
                            AudioSource.INTERNAL -> "Hanya internal audio"
                            AudioSource.BOTH, AudioSource.BOTH_PRIORITIZE_MIC -> "Mikrofon dan internal audio (Prioritas Mic)"
                            AudioSource.BOTH_PRIORITIZE_DEVICE -> "Mikrofon dan internal audio (Prioritas Device)"
                        },
                        onClick = { showAudioSourceDialog = true }
                    )

                    // 1.1 Audio Ducking conditional settings
                    if (config.audioSource == AudioSource.BOTH || config.audioSource == AudioSource.BOTH_PRIORITIZE_MIC || config.audioSource == AudioSource.BOTH_PRIORITIZE_DEVICE) {
                        // Red warning banner
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // This banner and the ducking row below appear only for the three
                            // mixed sources. With MIC or INTERNAL, neither is shown.
                            Icon(
                                imageVector = Icons.Filled.Warning,
                                contentDescription = "Peringatan",
                                tint = androidx.compose.ui.graphics.Color.Red,
                                modifier = Modifier.size(22.dp)
                            )
                            Spacer(Modifier.width(10.dp))
                            Text(
                                text = "PERHATIAN!\nBanyak game yang melarang merekam ketika ingin menggunakan fitur ini.",
                                style = MaterialTheme.typography.bodyMedium.copy(
                                    fontWeight = FontWeight.Bold,
                                    color = androidx.compose.ui.graphics.Color.Red
                                )
                            )
                        }

                        // Audio Ducking Level dialog row
                        SettingsClickRow(
                            leadingText = "Audio Ducking Level",
                            description = "Bagaimana suara aplikasi musik Anda lebih kuat dari suara mikrofon Anda.",
                            value = stringResource(
                                when (config.duckingLevel) {
                                    // A `when` on a Float matches by exact equality, so only these
                                    // six literal levels get their own label. Any other value,
                                    // including one that differs from them only by rounding, shows
                                    // the default label.
                                    0.0f -> R.string.ducking_none
                                    0.3f -> R.string.ducking_low
                                    0.5f -> R.string.ducking_default
                                    0.7f -> R.string.ducking_medium
                                    0.9f -> R.string.ducking_high
                                    1.0f -> R.string.ducking_max
                                    else -> R.string.ducking_default
                                }
                            ),
                            onClick = { showDuckingLevelDialog = true }
                        )
                    }

                    // 2. Audio sample rate
                    SettingsClickRow(
                        leadingText = "Audio Sample Rate",
                        value = stringResource(R.string.unit_hz_format, config.audioSampleRateHz),
                        onClick = { showAudioSampleRateDialog = true }
                    )

                    // 3. Default Audio Bitrate
                    SettingsClickRow(
                        leadingText = "Audio Bitrate",
                        description = "Bitrate default untuk Audio.",
                        value = stringResource(R.string.unit_kbps, config.audioBitrateKbps),
                        onClick = { showAudioBitrateDialog = true }
                    )

                    // 4. Audio Channels
                    SettingsClickRow(
                        leadingText = "Audio Channels",
                        value = when (config.audioChannels) {
                            // Any channel count other than 1, including 0 or more than 2, is
                            // labelled Stereo.
                            1 -> "Mono"
                            else -> "Stereo"
                        },
                        onClick = { showAudioChannelsDialog = true }
                    )

                    // 5. Audio Encoder
                    SettingsClickRow(
                        leadingText = "Audio Encoder",
                        description = "AAC memberikan kualitas terbaik, FLAC lebih efisien.",
                        value = if (config.audioEncoder == AudioEncoder.AAC) "AAC" else "FLAC",
                        onClick = { showAudioEncoderDialog = true }
                    )
                }

                Spacer(Modifier.height(10.dp))

                // ────────────────────────── STORAGE ─────────────────────────
                SettingsCard(title = null) {
                    // Auto-split file
                    SettingsClickRow(
                        leadingText = "Auto Split File",
                        description = "Butuh untuk membelah file ketika ukuran maksimum tercapai?",
                        value = if (config.autoSplitFileSizeMb == 0) "Tidak" else "${config.autoSplitFileSizeMb}MB",
                        onClick = { showAutoSplitDialog = true }
                    )

                    // Storage Location (SAF Dialog Picker)
                    val currentDisplayPath = com.example.screenrecorder.util.StorageLocationHelper.getDisplayPathForUri(ctx, config.customStorageTreeUri)
                    // The shown path is derived from customStorageTreeUri on every composition,
                    // not read from customStorageDisplayPath. When no custom folder is set, a null
                    // URI is passed as is.
                    SettingsClickRow(
                        leadingText = "Storage Location",
                        description = "Pilih lokasi folder khusus atau gunakan standar internal (Movies/Nordvik SR).",
                        value = currentDisplayPath,
                        onClick = { showStorageLocationDialog = true }
                    )
                }

                Spacer(Modifier.height(10.dp))

                // ────────────────────────── APPEARANCE ─────────────────────────

                SettingsCard(title = null) {
                    // Theme picker
                    SettingsClickRow(
                        leadingText = "Theme",
                        description = "Pilih mode tampilan aplikasi.",
                        value = stringResource(config.themeMode.label),
                        onClick = { showThemeModeDialog = true }
                    )

                    // Language picker
                    SettingsClickRow(
                        leadingText = "Language",
                        description = "Pilih bahasa antarmuka aplikasi.",
                        value = AppLanguage.findByCode(config.languageCode).displayName,
                        onClick = { showLanguageDialog = true }
                    )
                }

                // This blank space at the end of the scrolling column lets the last card scroll up
                // away from the bottom edge.
                Spacer(Modifier.height(120.dp))
            }
        }

    )

    // ── Dialogs ──────────────────────────────────────────────────────────────

    if (showResolutionDialog) {
        // Width, height and the device-resolution flag are written in a single copy, so they never
        // reach onConfigChange as two separate updates.
        ResolutionDialog(
            currentWidth = config.width,
            currentHeight = config.height,
            useDeviceResolution = config.useDeviceResolution,
            orientation = config.orientation,
            onDismiss = { showResolutionDialog = false },
            onConfirm = { w, h, useDevice ->
                onConfigChange(config.copy(width = w, height = h, useDeviceResolution = useDevice))
                showResolutionDialog = false
            }
        )
    }
    if (showBitrateDialog) {
        BitrateDialog(
            currentMbps = config.videoBitrateMbps,
            onDismiss = { showBitrateDialog = false },
            onConfirm = { mbps ->
                onConfigChange(config.copy(videoBitrateMbps = mbps))
                showBitrateDialog = false
            }
        )
    }
    if (showFpsDialog) {
        FpsDialog(
            currentFps = config.fps,
            onDismiss = { showFpsDialog = false },
            onConfirm = { fps ->
                onConfigChange(config.copy(fps = fps))
                showFpsDialog = false
            }
        )
    }
    if (showCountdownDialog) {
        CountdownDialog(
            currentSec = config.countdownSec,
            onDismiss = { showCountdownDialog = false },
            onConfirm = { sec ->
                onConfigChange(config.copy(countdownSec = sec))
                showCountdownDialog = false
            }
        )
    }
    if (showReplayDurationDialog) {
        ReplayDurationDialog(
            currentSec = config.replayDurationSec,
            onDismiss = { showReplayDurationDialog = false },
            onConfirm = { sec ->
                onConfigChange(config.copy(replayDurationSec = sec))
                showReplayDurationDialog = false
            }
        )
    }
    if (showCodecDialog) {
        CodecDialog(
            currentCodec = config.codec,
            onDismiss = { showCodecDialog = false },
            onConfirm = { codec ->
                onConfigChange(config.copy(codec = codec))
                showCodecDialog = false
            }
        )
    }
    if (showAudioSourceDialog) {
        AudioSourceDialog(
            currentSource = config.audioSource,
            onDismiss = { showAudioSourceDialog = false },
            onConfirm = { src ->
                onConfigChange(config.copy(audioSource = src))
                showAudioSourceDialog = false
            }
        )
    }
    if (showAudioSampleRateDialog) {
        AudioSampleRateDialog(
            currentHz = config.audioSampleRateHz,
            onDismiss = { showAudioSampleRateDialog = false },
            onConfirm = { rate ->
                onConfigChange(config.copy(audioSampleRateHz = rate))
                showAudioSampleRateDialog = false
            }
        )
    }
    if (showAudioBitrateDialog) {
        AudioBitrateDialog(
            currentKbps = config.audioBitrateKbps,
            onDismiss = { showAudioBitrateDialog = false },
            onConfirm = { bps ->
                onConfigChange(config.copy(audioBitrateKbps = bps))
                showAudioBitrateDialog = false
            }
        )
    }
    if (showAudioChannelsDialog) {
        AudioChannelsDialog(
            currentChannels = config.audioChannels,
            onDismiss = { showAudioChannelsDialog = false },
            onConfirm = { ch ->
                onConfigChange(config.copy(audioChannels = ch))
                showAudioChannelsDialog = false
            }
        )
    }
    if (showAudioEncoderDialog) {
        AudioEncoderDialog(
            currentEncoder = config.audioEncoder,
            onDismiss = { showAudioEncoderDialog = false },
            onConfirm = { enc ->
                onConfigChange(config.copy(audioEncoder = enc))
                showAudioEncoderDialog = false
            }
        )
    }
    if (showDuckingLevelDialog) {
        DuckingLevelDialog(
            currentLevel = config.duckingLevel,
            onDismiss = { showDuckingLevelDialog = false },
            onConfirm = { newLevel ->
                onConfigChange(config.copy(duckingLevel = newLevel))
                showDuckingLevelDialog = false
            }
        )
    }
    if (showStorageLocationDialog) {
        // Clearing sets the URI and its display path to null together, which returns storage to
        // the standard internal location named in the row's description.
        StorageLocationDialog(
            customStorageTreeUri = config.customStorageTreeUri,
            customStorageDisplayPath = com.example.screenrecorder.util.StorageLocationHelper
                .getDisplayPathForUri(ctx, config.customStorageTreeUri),
            onDismiss = { showStorageLocationDialog = false },
            onClearCustom = {
                onConfigChange(config.copy(customStorageTreeUri = null, customStorageDisplayPath = null))
                showStorageLocationDialog = false
            },
            onPickFolder = {
                showStorageLocationDialog = false
                try {
                    // The storage dialog has already been closed at this point. Passing null gives
                    // the picker no starting folder. A failed launch, such as when no activity can
                    // handle the request, is ignored and the config stays as it was.
                    folderPickerLauncher.launch(null)
                } catch (_: Exception) {}
            }
        )
    }
    if (showAutoSplitDialog) {
        AutoSplitFileDialog(
            currentSizeMb = config.autoSplitFileSizeMb,
            onDismiss = { showAutoSplitDialog = false },
            onConfirm = { mb ->
                onConfigChange(config.copy(autoSplitFileSizeMb = mb))
                showAutoSplitDialog = false
            }
        )
    }
    if (showFileNameDialog) {
        FileNameFormatDialog(
            currentPattern = config.fileNamePattern,
            onDismiss = { showFileNameDialog = false },
            onConfirm = { pattern ->
                onConfigChange(config.copy(fileNamePattern = pattern))
                showFileNameDialog = false
            }
        )
    }
    if (showOrientationDialog) {
        VideoOrientationDialog(
            currentOrientation = config.orientation,
            onDismiss = { showOrientationDialog = false },
            onConfirm = { orientation ->
                onConfigChange(config.copy(orientation = orientation))
                showOrientationDialog = false
            }
        )
    }
    if (showStopOptionDialog) {
        StopOptionDialog(
            currentOption = config.stopOption,
            onDismiss = { showStopOptionDialog = false },
            onConfirm = { option ->
                onConfigChange(config.copy(stopOption = option))
                showStopOptionDialog = false
            }
        )
    }
    if (showThemeModeDialog) {
        ThemeModeDialog(
            currentMode = config.themeMode,
            onDismiss = { showThemeModeDialog = false },
            onConfirm = { mode ->
                onConfigChange(config.copy(themeMode = mode))
                showThemeModeDialog = false
            }
        )
    }
    if (showEngineDialog) {
        RecordingEngineDialog(
            currentEngine = config.recordingEngine,
            onDismiss = { showEngineDialog = false },
            onConfirm = { engine ->
                onConfigChange(config.copy(recordingEngine = engine))
                showEngineDialog = false
            }
        )
    }
    if (showLanguageDialog) {
        // Order matters here. The dialog flag is cleared, and the new code is passed up and saved,
        // before recreate() is requested. This is the only handler that writes AppPreferences
        // directly. recreate() runs only when ctx is an Activity; otherwise the locale is applied
        // and the toast shown without a restart.
        LanguageSelectionDialog(
            currentLanguageCode = config.languageCode,
            onDismiss = { showLanguageDialog = false },
            onConfirm = { selectedLang ->
                showLanguageDialog = false
                val updatedConfig = config.copy(languageCode = selectedLang.code)
                onConfigChange(updatedConfig)
                AppPreferences.saveConfig(ctx, updatedConfig)
                LocaleHelper.applyLanguage(ctx, selectedLang.code)
                Toast.makeText(ctx, ctx.getString(R.string.toast_language_changed, selectedLang.displayName), Toast.LENGTH_SHORT).show()
                (ctx as? Activity)?.recreate()
            }
        )
    }

    // ── Replay Unlock Monetization Prompt ──
    if (showReplayUnlockDialog) {
        // onUnlock writes only replayUnlocked into the config. Neither replayEnabled nor
        // showReplayUnlockDialog is changed here; the prompt's flag is cleared through onDismiss.
        ReplayUnlockDialog(
            onDismiss = { showReplayUnlockDialog = false },
            onUnlock = {
                onConfigChange(config.copy(replayUnlocked = true))
            }
        )
    }
}
