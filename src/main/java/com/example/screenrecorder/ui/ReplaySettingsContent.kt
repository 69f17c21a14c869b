/*
 * Shows the replay-buffer part of settings: an enable switch and, only while replay is on, rows
 * for the replay length and the floating controls. The enable switch is gated by isReplayUnlocked,
 * which the caller owns. Reading it as State during composition makes the section update when it
 * changes. Every change leaves this class as a full config copy or as a raised dialog flag.
 */
package com.example.screenrecorder.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material.icons.filled.RadioButtonChecked
import androidx.compose.material.icons.filled.Timelapse
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.example.screenrecorder.R
import com.example.screenrecorder.model.RecordingConfig
import com.example.screenrecorder.ui.components.PreferenceCategoryHeader
import com.example.screenrecorder.ui.components.PreferenceItem
import com.example.screenrecorder.ui.components.PreferenceSwitchItem

/**
 * Renders the replay-buffer settings. Each change is sent as a full copy of config through
 * onConfigChange, and dialogs are requested by setting the shared flags to true.
 */
internal class ReplaySettingsContent(
    private val config: RecordingConfig,
    private val isReplayUnlocked: State<Boolean>,
    private val onConfigChange: (RecordingConfig) -> Unit,
    private val showReplayUnlockDialog: MutableState<Boolean>,
    private val showReplayDurationDialog: MutableState<Boolean>
) {

    /**
     * Through invoke, an instance is called like a function. The Column scope is passed as an
     * ordinary argument, not as a receiver.
     */
    @Composable
    operator fun invoke(settingsCard: ColumnScope) {
        // ━━━━ CATEGORY: REPLAY BUFFER ━━━━
        PreferenceCategoryHeader(
            title = stringResource(R.string.settings_cat_replay),
            icon = Icons.Default.FlashOn
        )

        // The checked value comes only from config, so the switch moves only after the caller
        // supplies a new config.
        PreferenceSwitchItem(
            icon = Icons.Default.FlashOn,
            title = stringResource(R.string.settings_replay_enable_title),
            subtitle = buildString {
                // stringResource can be called inside buildString because buildString is inline
                // and its lambda runs during this composition.
                append(stringResource(R.string.settings_replay_enable_desc))
                // The locked badge shows only while replay is both locked and off, so a buffer
                // that is already on never shows it.
                if (!isReplayUnlocked.value && !config.isReplayBufferEnabled) {
                    // With the badge, the subtitle reads as the description, a bullet, then the
                    // locked label.
                    append(" \u2022 ")
                    append(stringResource(R.string.monetag_dialog_badge_locked))
                }
            },
            checked = config.isReplayBufferEnabled,
            onCheckedChange = { newVal ->
                if (newVal) {
                    // Turning replay on while locked opens the unlock dialog and leaves config
                    // unchanged. The switch stays off because checked reads from config.
                    if (!isReplayUnlocked.value) {
                        // The flag is only raised. Nothing here clears it or turns replay on after
                        // the dialog closes.
                        showReplayUnlockDialog.value = true
                    } else {
                        // Once unlocked, enabling is a plain copy with the flag set, the same as
                        // disabling.
                        onConfigChange(config.copy(isReplayBufferEnabled = true))
                    }
                } else {
                    // Turning replay off never checks the unlock state.
                    onConfigChange(config.copy(isReplayBufferEnabled = false))
                }
            }
        )

        // Replay Duration (only if replay is enabled)
        if (config.isReplayBufferEnabled) {
            // This divider and the two rows below exist only while replay is on. Turning replay
            // off shrinks the section to the switch alone.
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 16.dp),
                thickness = 0.6.dp,
                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.25f)
            )
            // The subtitle formats replayDurationSec into the seconds string. A tap only raises
            // the dialog flag.
            PreferenceItem(
                icon = Icons.Default.Timelapse,
                title = stringResource(R.string.settings_replay_duration_title),
                subtitle = stringResource(R.string.settings_replay_duration_sec, config.replayDurationSec),
                onClick = { showReplayDurationDialog.value = true }
            )

            // This divider separates the duration row from the floating controls switch, the last
            // row of the section.
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 16.dp),
                thickness = 0.6.dp,
                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.25f)
            )

            // This toggle is hidden while replay is off, but showFloatingControls keeps its value
            // in config.
            PreferenceSwitchItem(
                icon = Icons.Default.RadioButtonChecked,
                title = stringResource(R.string.settings_replay_floating_title),
                subtitle = stringResource(R.string.settings_replay_floating_desc),
                checked = config.showFloatingControls,
                onCheckedChange = { enabled ->
                    onConfigChange(config.copy(showFloatingControls = enabled))
                }
            )
        }
    }
}
