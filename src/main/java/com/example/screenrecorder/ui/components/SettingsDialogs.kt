/*
 * Builds every single-choice settings dialog on one generic SingleChoiceDialog, which keeps a
 * draft selection and draws the options as ChoiceRow radio rows. Each public dialog only supplies
 * a title, an option list, the current value and a label for each option. Numeric dialogs run
 * their presets through withCurrent, and enum dialogs list every entry in declaration order. No
 * dialog closes itself, so the caller must hide it from both onConfirm and onDismiss.
 */
package com.example.screenrecorder.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.example.screenrecorder.R
import com.example.screenrecorder.model.AppLanguage
import com.example.screenrecorder.model.RecordingEngine
import com.example.screenrecorder.model.StopOption
import com.example.screenrecorder.model.ThemeMode
import com.example.screenrecorder.model.VideoCodec
import com.example.screenrecorder.model.VideoOrientation

/*
 * The settings tab's dialogs. Each one starts on the current value, offers the values its field
 * allows, hands the chosen one to onConfirm, and leaves everything as it was on cancel.
 * The audio dialogs are in SettingsAudioDialogs.kt, the ones with input fields in
 * SettingsFormDialogs.kt.
 */

/** A radio row; the whole row selects. */
@Composable
internal fun ChoiceRow(selected: Boolean, label: String, description: String?, onClick: () -> Unit) {
    // selectable with the RadioButton role makes the whole row one touch target and announces it
    // as a radio button to accessibility services.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectable(selected = selected, role = Role.RadioButton, onClick = onClick)
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // onClick is null, so the button only shows the state and every tap is handled once, by
        // the row.
        RadioButton(selected = selected, onClick = null)
        Spacer(Modifier.width(12.dp))
        Column {
            Text(text = label, style = MaterialTheme.typography.bodyLarge)
            // A row without a description shows only its label, which keeps it compact.
            if (description != null) {
                Text(text = description, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/** Number presets plus the current value, so a value set elsewhere is still shown as chosen. */
internal fun <T : Comparable<T>> withCurrent(presets: List<T>, current: T): List<T> = (presets + current).distinct().sorted()

/**
 * Shows the options in the given order and marks the row equal to the draft; OK hands the draft to
 * onConfirm. The comparison uses ==, so the current value must equal one option for any row to
 * start out selected.
 */
@Composable
internal fun <T> SingleChoiceDialog(
    title: String,
    options: List<T>,
    current: T,
    onDismiss: () -> Unit,
    onConfirm: (T) -> Unit,
    description: @Composable (T) -> String? = { null },
    label: @Composable (T) -> String
) {
    // The draft starts at current and is remembered without a key, so a change to current while
    // the dialog stays open doesn't reset it. Tapping a row changes only this draft, and Cancel
    // throws it away.
    var selected by remember { mutableStateOf(current) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(Modifier.selectableGroup().verticalScroll(rememberScrollState())) {
                // The column scrolls, so a long list still fits on a short screen. selectableGroup
                // groups the rows as one set for accessibility.
                options.forEach { option ->
                    ChoiceRow(option == selected, label(option), description(option)) { selected = option }
                }
            }
        },
        confirmButton = { TextButton(onClick = { onConfirm(selected) }) { Text(stringResource(R.string.dialog_ok)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.dialog_cancel)) } }
    )
}

/**
 * Whole values drop the decimal part, so 8.0 shows as "8 Mbps" and 12.5 as "12.5 Mbps". Floats
 * compare exactly, so a stored 12.5 becomes a separate option.
 */
@Composable
fun BitrateDialog(currentMbps: Float, onDismiss: () -> Unit, onConfirm: (Float) -> Unit) =
    SingleChoiceDialog(
        stringResource(R.string.settings_bitrate_dialog_title),
        withCurrent(listOf(4f, 8f, 12f, 16f, 24f, 32f, 50f), currentMbps), currentMbps, onDismiss, onConfirm
    ) { if (it % 1f == 0f) "${it.toInt()} Mbps" else "$it Mbps" }

/**
 * withCurrent merges, dedupes and sorts. With current 45 these presets become 24, 30, 45, 60, 90,
 * 120, while current 30 leaves the list unchanged because distinct drops the duplicate.
 */
@Composable
fun FpsDialog(currentFps: Int, onDismiss: () -> Unit, onConfirm: (Int) -> Unit) =
    SingleChoiceDialog(
        stringResource(R.string.settings_framerate_dialog_title),
        withCurrent(listOf(24, 30, 60, 90, 120), currentFps), currentFps, onDismiss, onConfirm
    ) { "$it fps" }

/**
 * Zero means no countdown and gets its own label instead of the seconds string.
 */
@Composable
fun CountdownDialog(currentSec: Int, onDismiss: () -> Unit, onConfirm: (Int) -> Unit) =
    SingleChoiceDialog(
        stringResource(R.string.settings_countdown_dialog_title),
        withCurrent(listOf(0, 3, 5, 10), currentSec), currentSec, onDismiss, onConfirm
    ) {
        if (it == 0) stringResource(R.string.settings_countdown_none)
        else stringResource(R.string.settings_countdown_sec, it)
    }

@Composable
fun ReplayDurationDialog(currentSec: Int, onDismiss: () -> Unit, onConfirm: (Int) -> Unit) =
    SingleChoiceDialog(
        stringResource(R.string.settings_replay_duration_title),
        withCurrent(listOf(15, 30, 60, 90, 120), currentSec), currentSec, onDismiss, onConfirm
    ) { stringResource(R.string.settings_replay_duration_sec, it) }

/**
 * The dialog offers the same VideoCodec entries as the encoder card's codec chips.
 */
@Composable
fun CodecDialog(currentCodec: VideoCodec, onDismiss: () -> Unit, onConfirm: (VideoCodec) -> Unit) =
    SingleChoiceDialog(
        stringResource(R.string.settings_encoder_dialog_title),
        VideoCodec.entries, currentCodec, onDismiss, onConfirm
    ) { it.label }

/**
 * Sizes are in megabytes; 0 turns splitting off and gets the disabled label. Any other value, such
 * as 1024, is passed into the size string.
 */
@Composable
fun AutoSplitFileDialog(currentSizeMb: Int, onDismiss: () -> Unit, onConfirm: (Int) -> Unit) =
    SingleChoiceDialog(
        stringResource(R.string.settings_autosplit_title),
        withCurrent(listOf(0, 500, 1024, 2048, 4096), currentSizeMb), currentSizeMb, onDismiss, onConfirm
    ) {
        if (it == 0) stringResource(R.string.settings_autosplit_disabled)
        else stringResource(R.string.settings_autosplit_desc_size, it)
    }

@Composable
fun VideoOrientationDialog(currentOrientation: VideoOrientation, onDismiss: () -> Unit, onConfirm: (VideoOrientation) -> Unit) =
    SingleChoiceDialog(
        stringResource(R.string.settings_orientation_dialog_title),
        VideoOrientation.entries, currentOrientation, onDismiss, onConfirm
    ) { stringResource(it.labelRes) }

@Composable
fun StopOptionDialog(currentOption: StopOption, onDismiss: () -> Unit, onConfirm: (StopOption) -> Unit) =
    SingleChoiceDialog(
        stringResource(R.string.settings_stop_options_dialog_title),
        StopOption.entries, currentOption, onDismiss, onConfirm
    ) { stringResource(it.labelRes) }

@Composable
fun ThemeModeDialog(currentMode: ThemeMode, onDismiss: () -> Unit, onConfirm: (ThemeMode) -> Unit) =
    SingleChoiceDialog(
        stringResource(R.string.settings_theme_dialog_title),
        ThemeMode.entries, currentMode, onDismiss, onConfirm
    ) { stringResource(it.labelRes) }

/**
 * This is the only dialog here that shows a description under each label, taken from the engine's
 * descriptionRes.
 */
@Composable
fun RecordingEngineDialog(currentEngine: RecordingEngine, onDismiss: () -> Unit, onConfirm: (RecordingEngine) -> Unit) =
    SingleChoiceDialog(
        stringResource(R.string.settings_engine_dialog_title),
        RecordingEngine.entries, currentEngine, onDismiss, onConfirm,
        description = { stringResource(it.descriptionRes) }
    ) { stringResource(it.labelRes) }

/** Each language is named in its own script, with its English name under it. */
@Composable
fun LanguageSelectionDialog(currentLanguageCode: String, onDismiss: () -> Unit, onConfirm: (AppLanguage) -> Unit) =
    SingleChoiceDialog(
        stringResource(R.string.settings_language_dialog_title),
        AppLanguage.entries, AppLanguage.fromCode(currentLanguageCode), onDismiss, onConfirm,
        description = { it.subtitle }
    ) { it.displayName }
