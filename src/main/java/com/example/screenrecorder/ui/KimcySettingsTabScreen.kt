/*
 * Renders the settings tab as a scrolling column of six cards and owns every edit dialog those
 * cards can open. Each section receives the current RecordingConfig, and most also receive
 * onConfigChange, along with the MutableState holders for their dialogs. A section opens a dialog
 * by setting its holder to true, and the matching block after the Scaffold then shows that dialog,
 * which sends a modified copy of the config back out. The screen keeps no copy of the config, so
 * an edit appears only once the caller passes in the new value. A system folder picker registered
 * here supplies the custom storage location, and the language dialog also saves the config and
 * recreates the Activity.
 */
package com.example.screenrecorder.ui

import android.app.Activity
import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.screenrecorder.R
import com.example.screenrecorder.model.RecordingConfig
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
import com.example.screenrecorder.ui.components.StopOptionDialog
import com.example.screenrecorder.ui.components.StorageLocationDialog
import com.example.screenrecorder.ui.components.ThemeModeDialog
import com.example.screenrecorder.ui.components.VideoOrientationDialog
import com.example.screenrecorder.util.AppPreferences
import com.example.screenrecorder.util.LocaleHelper
import com.example.screenrecorder.util.StorageLocationHelper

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
    // One context serves the content resolver, string lookups, preference saving and the Activity
    // cast in the language handler. It is the composition's context, which need not be an
    // Activity, so that cast is a safe cast.
    val ctx = LocalContext.current
    // Registers the system directory picker (OpenDocumentTree). Its result arrives later as a
    // nullable Uri, and null, which is what the picker returns when no folder is chosen, leaves
    // the config untouched.
    val folderPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocumentTree()
    ) { uri ->
        if (uri != null) {
            // A persistable grant keeps read and write access to the chosen tree after the process
            // restarts. If taking it throws, the exception is dropped and the URI and label are
            // still stored, so the config can point at a folder without a lasting grant.
            try {
                ctx.contentResolver.takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )
            } catch (_: Exception) { }
            // The label is worked out once, at pick time, and stored as customStorageLabel. The
            // storage dialog below does not read this stored label; it computes the path again
            // from the URI.
            val path = StorageLocationHelper.getDisplayPathForUri(ctx, uri.toString())
            // URI and label change in a single copy so they cannot disagree. onClearCustom in the
            // storage dialog nulls both fields the same way.
            onConfigChange(config.copy(customStorageTreeUri = uri.toString(), customStorageLabel = path))
        }
    }

    // These flags use remember rather than rememberSaveable, so any open dialog is gone after the
    // Activity is recreated, including by the language change below. Every dialog handler below
    // follows the same rule: a confirm writes the change through onConfigChange and then clears
    // its own flag, and a dismiss clears the flag with no change. The sections raise the flags
    // through these holders.
    val resolutionDialog = remember { mutableStateOf(false) }
    val bitrateDialog = remember { mutableStateOf(false) }
    val fpsDialog = remember { mutableStateOf(false) }
    val countdownDialog = remember { mutableStateOf(false) }
    val replayDurationDialog = remember { mutableStateOf(false) }
    val codecDialog = remember { mutableStateOf(false) }
    val audioSourceDialog = remember { mutableStateOf(false) }
    val audioSampleRateDialog = remember { mutableStateOf(false) }
    val audioBitrateDialog = remember { mutableStateOf(false) }
    val audioChannelsDialog = remember { mutableStateOf(false) }
    val audioEncoderDialog = remember { mutableStateOf(false) }
    val storageLocationDialog = remember { mutableStateOf(false) }
    val autoSplitDialog = remember { mutableStateOf(false) }
    val fileNameDialog = remember { mutableStateOf(false) }
    val orientationDialog = remember { mutableStateOf(false) }
    val stopOptionDialog = remember { mutableStateOf(false) }
    val themeModeDialog = remember { mutableStateOf(false) }
    val engineDialog = remember { mutableStateOf(false) }
    val duckingLevelDialog = remember { mutableStateOf(false) }
    val languageDialog = remember { mutableStateOf(false) }
    // The dialog calls below read and clear the flags through these delegates.
    var showResolutionDialog by resolutionDialog
    var showBitrateDialog by bitrateDialog
    var showFpsDialog by fpsDialog
    var showCountdownDialog by countdownDialog
    var showReplayDurationDialog by replayDurationDialog
    var showCodecDialog by codecDialog
    var showAudioSourceDialog by audioSourceDialog
    var showAudioSampleRateDialog by audioSampleRateDialog
    var showAudioBitrateDialog by audioBitrateDialog
    var showAudioChannelsDialog by audioChannelsDialog
    var showAudioEncoderDialog by audioEncoderDialog
    var showStorageLocationDialog by storageLocationDialog
    var showAutoSplitDialog by autoSplitDialog
    var showFileNameDialog by fileNameDialog
    var showOrientationDialog by orientationDialog
    var showStopOptionDialog by stopOptionDialog
    var showThemeModeDialog by themeModeDialog
    var showEngineDialog by engineDialog
    var showDuckingLevelDialog by duckingLevelDialog
    var showLanguageDialog by languageDialog

    // Monetization Replay Unlock State
    val isReplayUnlocked = MonetagSessionManager.isReplayUnlocked.collectAsState()
    // The lock state that gates the switch comes from MonetagSessionManager. This flag only
    // controls whether the unlock prompt is shown.
    val replayUnlockDialog = remember { mutableStateOf(false) }
    // The holder itself goes to the replay section so it can open the prompt, while this delegate
    // is what the prompt block at the end of the function reads and clears.
    var showReplayUnlockDialog by replayUnlockDialog

    // The transparent container colour lets whatever is drawn behind this screen show through.
    // innerPadding keeps the scrolling column below the top bar.
    Scaffold(
        topBar = {
            TopAppBar(title = { Text(stringResource(R.string.settings_title)) })
        },
        containerColor = Color.Transparent,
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
                    // ReplaySettingsContent is called with its arguments, and the result is then
                    // invoked with the card's scope as `this`. It receives the unlock State object
                    // rather than its current value, plus both replay holders, so it can open
                    // either the unlock prompt or the duration dialog.
                    ReplaySettingsContent(config, isReplayUnlocked, onConfigChange, replayUnlockDialog, replayDurationDialog)(this)
                }

                Spacer(Modifier.height(10.dp))

                // ────────────────────────── RECORDING MODE ─────────────────────────
                SettingsCard(title = null) {
                    // The controls section gets ctx and the countdown, engine and stop-option
                    // holders. It opens only those three dialogs, whose handlers are below.
                    ControlsSettingsContent(config, ctx, onConfigChange, countdownDialog, engineDialog, stopOptionDialog)
                }

                Spacer(Modifier.height(10.dp))

                // ────────────────────────── VIDEO ─────────────────────────
                SettingsCard(title = null) {
                    // The value built from config, ctx, onConfigChange and six holders becomes the
                    // receiver for Content(). It is not remembered, so a fresh one is built every
                    // time this card recomposes.
                    with(KimcySettingsVideoSection(config, ctx, onConfigChange, fileNameDialog, resolutionDialog,
                        orientationDialog, bitrateDialog, fpsDialog, codecDialog)) { Content() }
                }

                Spacer(Modifier.height(10.dp))

                // ────────────────────────── AUDIO ─────────────────────────
                SettingsCard(title = null) {
                    // Unlike the controls section, the audio section takes onConfigChange before
                    // ctx, so positional arguments must follow its own parameter order. Its six
                    // holders cover source, ducking level, sample rate, bitrate, channels and
                    // encoder.
                    KimcySettingsAudioSection(config, onConfigChange, ctx, audioSourceDialog, duckingLevelDialog,
                        audioSampleRateDialog, audioBitrateDialog, audioChannelsDialog, audioEncoderDialog)
                }

                Spacer(Modifier.height(10.dp))

                // ────────────────────────── STORAGE ─────────────────────────
                SettingsCard(title = null) {
                    // The folder picker is not passed to the storage section. The section can
                    // reach the picker only through the storage-location dialog's onPickFolder.
                    StorageSettingsContent(config, onConfigChange, ctx, autoSplitDialog, storageLocationDialog)
                }

                Spacer(Modifier.height(10.dp))

                // ────────────────────────── APPEARANCE ─────────────────────────

                SettingsCard(title = null) {
                    // No onConfigChange is passed here. Theme and language therefore change only
                    // through the two dialogs below that these holders open.
                    ThemeLanguageSettingsContent(config, ctx, themeModeDialog, languageDialog)
                }

                // Adds 120 dp of empty scroll space after the last card.
                Spacer(Modifier.height(120.dp))
            }
        }

    )

    // ── Dialogs ──────────────────────────────────────────────────────────────

    if (showResolutionDialog) {
        // Confirm writes width, height and useDeviceResolution in one copy. Orientation is only
        // passed in to the dialog, so it can change only through the orientation dialog.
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
    // The returned value is stored unchanged as videoBitrateMbps, so the dialog must hand back
    // megabits per second.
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
    // countdownSec is stored exactly as the dialog returns it, in seconds.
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
    // This dialog is opened from the replay section and writes only replayDurationSec. It never
    // changes isReplayBufferEnabled, which only the unlock prompt below sets in this function.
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
    // The chosen rate is stored as audioSampleRateHz, so the dialog must return hertz.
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
    // Although the lambda names its value bps, the value is stored unchanged as audioBitrateKbps.
    // The dialog's result must therefore already be in kilobits per second.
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
    // The ducking level is opened from the audio section next to the audio source, and only the
    // level field is written here.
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
    // The display path is recomputed from config.customStorageTreeUri on every composition of this
    // block. That URI may be null when no custom folder is set, so it is passed straight through
    // to the helper.
    if (showStorageLocationDialog) {
        StorageLocationDialog(
            customStorageTreeUri = config.customStorageTreeUri,
            customStorageDisplayPath = StorageLocationHelper
                .getDisplayPathForUri(ctx, config.customStorageTreeUri),
            onDismiss = { showStorageLocationDialog = false },
            onClearCustom = {
                onConfigChange(config.copy(customStorageTreeUri = null, customStorageLabel = null))
                showStorageLocationDialog = false
            },
            onPickFolder = {
                showStorageLocationDialog = false
                try {
                    // The flag is cleared before launching, so the dialog is already gone when the
                    // picker appears. The null argument asks for no starting folder. A failed
                    // launch is swallowed and leaves the settings as they were.
                    folderPickerLauncher.launch(null)
                } catch (_: Exception) {}
            }
        )
    }
    // The chosen size is stored as autoSplitFileSizeMb, in megabytes.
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
    // The pattern is stored exactly as the dialog returns it, with no checks in this function.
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
    // Changing orientation does not touch width, height or useDeviceResolution. The resolution
    // dialog only reads the new orientation the next time it opens.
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
    // Theme mode goes only through onConfigChange. Unlike language, it is not saved or applied
    // here and the Activity is not recreated, so how it takes effect depends on the caller.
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
    // The engine choice is written on its own; other fields are not adjusted to match it.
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
    // On confirm, the steps run in this order: clear the flag, push the new config to the caller,
    // save it directly with AppPreferences, apply the locale, show a toast, then recreate. The
    // direct save means the new language code is stored even if the caller has not yet persisted
    // it when the Activity is torn down. recreate comes last because it ends this composition and
    // resets every remembered flag. If ctx is not an Activity, the recreate step is skipped.
    if (showLanguageDialog) {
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
        // The unlock itself lives in MonetagSessionManager; Continue, shown once it is unlocked,
        // turns replay on and closes the prompt.
        ReplayUnlockDialog(
            onDismissRequest = { showReplayUnlockDialog = false },
            onUnlockedSuccess = {
                onConfigChange(config.copy(isReplayBufferEnabled = true))
                showReplayUnlockDialog = false
            }
        )
    }
}
