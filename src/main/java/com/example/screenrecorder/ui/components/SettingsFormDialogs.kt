/*
 * Three settings dialogs that hold their edits in remembered local state and report them only
 * through their callbacks. The resolution dialog chooses between the device size for the
 * orientation and two typed sides. The file-name dialog checks a date pattern by formatting the
 * current time with it. The storage dialog leaves folder picking and resetting to the caller.
 * Nothing is saved here, and a dismiss drops the edited state with the dialog.
 */
package com.example.screenrecorder.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.screenrecorder.R
import com.example.screenrecorder.engine.UniversalCodecHelper
import com.example.screenrecorder.model.VideoOrientation
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// The settings dialogs with input fields (see SettingsDialogs.kt).

/**
 * The device resolution (for the orientation) or a custom size; custom sides are rounded down to
 * even numbers, and a side that is not a number of at least 2 cannot be confirmed.
 */
@Composable
fun ResolutionDialog(
    currentWidth: Int,
    currentHeight: Int,
    useDeviceResolution: Boolean,
    orientation: VideoOrientation,
    onDismiss: () -> Unit,
    onConfirm: (Int, Int, Boolean) -> Unit
) {
    val context = LocalContext.current
    // Keyed on orientation, so the device size is looked up again only when the orientation
    // changes, not on every recomposition.
    val (deviceW, deviceH) = remember(orientation) { UniversalCodecHelper.getDeviceResolution(context, orientation) }
    // These three start from the parameters only on first composition; later changes to
    // currentWidth, currentHeight or useDeviceResolution are ignored while the dialog stays shown.
    var useDevice by remember { mutableStateOf(useDeviceResolution) }
    var widthText by remember { mutableStateOf(currentWidth.toString()) }
    var heightText by remember { mutableStateOf(currentHeight.toString()) }
    // Integer division rounds toward zero before doubling: "1081" gives 540 * 2 = 1080, "1" gives
    // 0 and becomes null, "-5" gives -2 * 2 = -4 and becomes null, and text that is not an Int
    // (letters, too many digits) is null at once. Null marks the field in error and disables OK.
    val customW = widthText.toIntOrNull()?.let { it / 2 * 2 }?.takeIf { it >= 2 }
    // Same rule for the height: "721" confirms as 720.
    val customH = heightText.toIntOrNull()?.let { it / 2 * 2 }?.takeIf { it >= 2 }
    // OK is enabled in custom mode only when both sides are non-null, which is what keeps the !!
    // in its onClick from throwing. The device branch confirms deviceW and deviceH with true.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.settings_resolution_dialog_title)) },
        text = {
            Column(Modifier.selectableGroup()) {
                // Choosing the device row leaves the typed text in state, so switching back to
                // custom shows it again.
                ChoiceRow(
                    useDevice,
                    stringResource(R.string.settings_resolution_use_device),
                    stringResource(R.string.settings_resolution_device_hint, deviceW, deviceH)
                ) { useDevice = true }
                ChoiceRow(!useDevice, stringResource(R.string.dialog_custom), null) { useDevice = false }
                // customW and customH are computed even in device mode, but OK ignores them there.
                if (!useDevice) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The field keeps the raw text and is not rewritten to the even value.
                        // Typing 1081 shows no error and confirms 1080, which is why the hint
                        // below is shown.
                        OutlinedTextField(
                            value = widthText, onValueChange = { widthText = it }, singleLine = true,
                            isError = customW == null, modifier = Modifier.weight(1f),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                        )
                        Text("×")
                        OutlinedTextField(
                            value = heightText, onValueChange = { heightText = it }, singleLine = true,
                            isError = customH == null, modifier = Modifier.weight(1f),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                        )
                    }
                    Text(
                        stringResource(R.string.settings_resolution_even_hint),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = useDevice || (customW != null && customH != null),
                onClick = {
                    if (useDevice) onConfirm(deviceW, deviceH, true)
                    else onConfirm(customW!!, customH!!, false)
                }
            ) { Text(stringResource(R.string.dialog_ok)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.dialog_cancel)) } }
    )
}

/**
 * The pattern is a SimpleDateFormat pattern; the preview formats the time the pattern was typed.
 * A pattern SimpleDateFormat rejects, or whose name is blank or holds a path separator, shows
 * why in red and cannot be confirmed.
 */
@Composable
fun FileNameFormatDialog(currentPattern: String, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    // Initialised from currentPattern only once; edits stay local until OK.
    var pattern by remember { mutableStateOf(currentPattern) }
    // Recomputed only when the pattern text changes, so the preview shows the time of the last
    // edit. SimpleDateFormat throws IllegalArgumentException for an unquoted letter that is not a
    // pattern letter or for an unclosed quote, and runCatching keeps that as a failure.
    // mapCatching then fails a blank result or one containing '/': the pattern 'a/b' formats to
    // a/b and fails with the message "a/b" in quotes. A success carries the name with .mp4 added.
    val preview = remember(pattern) {
        runCatching { SimpleDateFormat(pattern, Locale.getDefault()).format(Date()) }
            .mapCatching { name -> require(name.isNotBlank() && '/' !in name) { "\"$name\"" }; "$name.mp4" }
    }
    // OK is enabled only while the preview succeeds, and it passes the raw pattern, not the
    // formatted name.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.settings_filename_dialog_title)) },
        text = {
            Column {
                // Marked in error for any failure: a bad pattern, a blank name or a '/'.
                OutlinedTextField(
                    value = pattern, onValueChange = { pattern = it }, singleLine = true,
                    isError = preview.isFailure
                )
                // On failure the exception's message replaces the name; orEmpty covers a Throwable
                // without a message.
                Text(
                    text = "${stringResource(R.string.dialog_preview)}: " +
                        preview.getOrElse { it.message.orEmpty() },
                    style = MaterialTheme.typography.bodySmall,
                    color = if (preview.isFailure) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        },
        confirmButton = {
            TextButton(enabled = preview.isSuccess, onClick = { onConfirm(pattern) }) { Text(stringResource(R.string.dialog_save)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.dialog_cancel)) } }
    )
}

/** Shows where recordings go; pick another folder, or go back to the default when one is set. */
@Composable
fun StorageLocationDialog(
    customStorageTreeUri: String?,
    customStorageDisplayPath: String,
    onDismiss: () -> Unit,
    onClearCustom: () -> Unit,
    onPickFolder: () -> Unit
) {
    // No button here closes the dialog itself; whether picking, resetting or cancelling dismisses
    // it is up to the caller's callbacks.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.settings_storage_location_title)) },
        text = { StorageLocationPathText(customStorageDisplayPath) },
        confirmButton = { TextButton(onClick = onPickFolder) { Text(stringResource(R.string.settings_storage_custom)) } },
        dismissButton = {
            Row {
                // The reset button appears only when a custom tree URI is set; a blank string
                // counts as not set.
                if (!customStorageTreeUri.isNullOrBlank()) {
                    TextButton(onClick = onClearCustom) { Text(stringResource(R.string.settings_storage_default)) }
                }
                // Cancel is always shown and sits after the reset button in the row.
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.dialog_cancel)) }
            }
        }
    )
}
