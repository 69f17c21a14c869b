/*
 * Draws the controls section of settings: a header, three items that open dialogs, and a
 * pause-on-screen-off switch, with dividers between them. The three items only set their dialog
 * flag to true. Nothing here shows a dialog or sets a flag back to false. Subtitles are read from
 * config on every recomposition, so they change only when the caller passes a new config. The
 * switch reports through onPauseOnScreenOffChanged, which builds the new config from the config
 * passed in.
 */
package com.example.screenrecorder.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckBoxOutlineBlank
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material.icons.filled.PauseCircleOutline
import androidx.compose.material.icons.filled.SettingsInputAntenna
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.screenrecorder.R
import com.example.screenrecorder.model.RecordingConfig
import com.example.screenrecorder.ui.components.PreferenceCategoryHeader
import com.example.screenrecorder.ui.components.PreferenceItem
import com.example.screenrecorder.ui.components.PreferenceSwitchItem

/**
 * Only pauseOnScreenOff changes; every other field is copied from the config passed in, so the
 * caller must pass the current config or it will overwrite newer values.
 */
private fun onPauseOnScreenOffChanged(onConfigChange: (RecordingConfig) -> Unit, config: RecordingConfig, v: Boolean) {
    // For example, a config with countdownSec 3 and pauseOnScreenOff false, given v true, yields
    // the same config with only pauseOnScreenOff set to true. There is no check for an unchanged
    // value, so the callback fires even when v equals the current setting.
    onConfigChange(config.copy(pauseOnScreenOff = v))
}

// Content of the "controls" settings card: countdown, engine, stop option and pause-on-screen-off.
@Composable
internal fun ColumnScope.ControlsSettingsContent(
    config: RecordingConfig,
    context: Context,
    onConfigChange: (RecordingConfig) -> Unit,
    showCountdownDialog: MutableState<Boolean>,
    showEngineDialog: MutableState<Boolean>,
    showStopOptionDialog: MutableState<Boolean>
) {
    // The header title comes from a string resource, so it follows the device locale.
    PreferenceCategoryHeader(title = stringResource(id = R.string.settings_cat_controls), icon = Icons.Default.Tune)

    // A countdown of 0 shows the "none" text rather than "0 sec"; any other value, such as 3, is
    // formatted into the seconds string.
    PreferenceItem(
        icon = Icons.Default.HourglassEmpty,
        title = stringResource(id = R.string.settings_countdown_title),
        subtitle = if (config.countdownSec == 0)
            stringResource(id = R.string.settings_countdown_none)
        else
            stringResource(id = R.string.settings_countdown_sec, config.countdownSec),
        onClick = { showCountdownDialog.value = true }
    )

    // Dividers sit only between items, never after the last one, and all three use the same style.
    HorizontalDivider(
        modifier = Modifier.padding(horizontal = 16.dp),
        thickness = 0.6.dp,
        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.25f)
    )

    // The engine and stop-option subtitles come from getLabel(context), not from stringResource,
    // and this is what the context parameter is used for.
    PreferenceItem(
        icon = Icons.Default.SettingsInputAntenna,
        title = stringResource(id = R.string.settings_engine_title),
        subtitle = config.recordingEngine.getLabel(context),
        onClick = { showEngineDialog.value = true }
    )

    // This second divider separates the engine item from the stop-option item.
    HorizontalDivider(
        modifier = Modifier.padding(horizontal = 16.dp),
        thickness = 0.6.dp,
        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.25f)
    )

    // Tapping raises showStopOptionDialog, and a chosen option appears here only once the caller
    // puts it into config.
    PreferenceItem(
        icon = Icons.Default.CheckBoxOutlineBlank,
        title = stringResource(id = R.string.settings_stop_options_title),
        subtitle = config.stopOption.getLabel(context),
        onClick = { showStopOptionDialog.value = true }
    )

    // This last divider separates the dialog items from the switch below.
    HorizontalDivider(
        modifier = Modifier.padding(horizontal = 16.dp),
        thickness = 0.6.dp,
        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.25f)
    )

    // The switch keeps no state of its own. A toggle only sends a new config upward, so it shows
    // the new value once the caller passes that config back.
    PreferenceSwitchItem(
        icon = Icons.Default.PauseCircleOutline,
        title = stringResource(id = R.string.settings_pause_screen_off_title),
        subtitle = stringResource(id = R.string.settings_pause_screen_off_desc),
        checked = config.pauseOnScreenOff,
        onCheckedChange = { onPauseOnScreenOffChanged(onConfigChange, config, it) }
    )
}
