/*
 * Builds the audio part of the recording settings screen from one RecordingConfig snapshot. It
 * never changes that config in place: toggles send a full copy through onConfigChange, and picker
 * rows only set one of the six boolean MutableState flags the caller passes in, to true. Recording
 * is on exactly when audioSource is not NONE, and when it is off only the header and the master
 * switch are drawn. Ducking rows appear only for INTERNAL_AND_MIC, and the level row also needs
 * ducking to be on. Faint dividers are drawn only between rows that are visible.
 */
package com.example.screenrecorder.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeDown
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.Hearing
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.screenrecorder.R
import com.example.screenrecorder.model.AudioSource
import com.example.screenrecorder.model.RecordingConfig
import com.example.screenrecorder.ui.components.PreferenceCategoryHeader
import com.example.screenrecorder.ui.components.PreferenceItem
import com.example.screenrecorder.ui.components.PreferenceSwitchItem

/**
 * Renders the switches, sheet triggers, and UI items inside the Audio config category card.
 */
@Composable
internal fun ColumnScope.KimcySettingsAudioSection(
    config: RecordingConfig,
    onConfigChange: (RecordingConfig) -> Unit,
    context: Context,
    showAudioSourceDialog: MutableState<Boolean>,
    showDuckingLevelDialog: MutableState<Boolean>,
    showAudioSampleRateDialog: MutableState<Boolean>,
    showAudioBitrateDialog: MutableState<Boolean>,
    showAudioChannelsDialog: MutableState<Boolean>,
    showAudioEncoderDialog: MutableState<Boolean>,
) {
    PreferenceCategoryHeader(
        title = stringResource(R.string.settings_cat_audio),
        icon = Icons.Default.Mic,
    )

    // ═══════════════ AUDIO ON / OFF ═══════════════
    val isAudioRecording = config.audioSource != AudioSource.NONE

    // Turning the switch on picks AudioSource.defaultSupportedSource and turning it off sets NONE,
    // so the switch has no stored flag of its own. The remember keys include config so the lambda
    // is rebuilt after each change; without that key, copy() would run on an old snapshot and undo
    // newer edits.
    PreferenceSwitchItem(
        icon = Icons.Default.Mic,
        title = stringResource(R.string.settings_audio_record_title),
        subtitle = if (!isAudioRecording)
            stringResource(
                R.string.settings_audio_source_none,
            )
        else
            stringResource(
                R.string.settings_audio_record_desc,
            ),
        checked = isAudioRecording,
        onCheckedChange = remember(
            onConfigChange,
            config,
        ) { { enabled -> onConfigChange(config.copy(audioSource = if (enabled) AudioSource.defaultSupportedSource else AudioSource.NONE)) } },
    )

    // Every row below depends on a real source, so turning audio off hides sample rate, bitrate,
    // channels and encoder without resetting their values.
    if (isAudioRecording) {
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 16.dp),
            thickness = 0.6.dp,
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.25f),
        )

        // ═══════════════ AUDIO SOURCE ═══════════════
        PreferenceItem(
            icon = Icons.AutoMirrored.Filled.VolumeUp,
            title = stringResource(R.string.settings_audio_source_title),
            subtitle = config.audioSource.getLabel(context),
            onClick = remember { { showAudioSourceDialog.value = true } },
        )

        // ═══════════════ AUTO-DUCKING ═══════════════
        if (config.audioSource == AudioSource.INTERNAL_AND_MIC) {
            // The divider sits inside the INTERNAL_AND_MIC branch so no stray line appears when
            // the ducking rows are hidden.
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 16.dp),
                thickness = 0.6.dp,
                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.25f),
            )
            // This switch is keyed on config for the same reason as the master switch: only
            // isAutoDuckingEnabled changes and every other field comes from the current snapshot.
            PreferenceSwitchItem(
                icon = Icons.Default.Hearing,
                title = stringResource(R.string.settings_ducking_title),
                subtitle = stringResource(R.string.settings_ducking_desc),
                checked = config.isAutoDuckingEnabled,
                onCheckedChange = remember(
                    onConfigChange,
                    config,
                ) { { enabled -> onConfigChange(config.copy(isAutoDuckingEnabled = enabled)) } },
            )
            // The level row is hidden when ducking is off, but duckingLevel keeps its value for
            // when ducking is turned back on.
            if (config.isAutoDuckingEnabled) {
                HorizontalDivider(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    thickness = 0.6.dp,
                    color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.25f),
                )
                // duckingLevel is used as a fraction and shown as a whole percent, for example 0.5
                // × 100 = 50. toInt() drops any fraction instead of rounding.
                PreferenceItem(
                    icon = Icons.AutoMirrored.Filled.VolumeDown,
                    title = stringResource(R.string.settings_ducking_level_title),
                    subtitle = stringResource(R.string.settings_ducking_level_desc, (config.duckingLevel * 100).toInt()),
                    onClick = remember { { showDuckingLevelDialog.value = true } },
                )
            }
        }

        // The rows from here on show in every case where audio is recording, whichever source is
        // chosen.
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 16.dp),
            thickness = 0.6.dp,
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.25f),
        )
        // The rate is shown as the raw stored number followed by a fixed unit, so 48000 appears as
        // "48000 Hz", without a string resource or unit scaling.
        PreferenceItem(
            icon = Icons.Default.GraphicEq,
            title = stringResource(R.string.settings_samplerate_title),
            subtitle = "${config.audioSampleRateHz} Hz",
            onClick = remember { { showAudioSampleRateDialog.value = true } },
        )

        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 16.dp),
            thickness = 0.6.dp,
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.25f),
        )
        // The bitrate is shown as stored in Kbps. For example, 128 appears as "128 Kbps".
        PreferenceItem(
            icon = Icons.Default.MusicNote,
            title = stringResource(R.string.settings_audio_bitrate_title),
            subtitle = "${config.audioBitrateKbps} Kbps",
            onClick = remember { { showAudioBitrateDialog.value = true } },
        )

        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 16.dp),
            thickness = 0.6.dp,
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.25f),
        )
        // Only the value 1 counts as mono. Any other count, such as 2, shows the stereo label.
        PreferenceItem(
            icon = Icons.Default.Headphones,
            title = stringResource(R.string.settings_channels_title),
            subtitle = stringResource(
                if (config.audioChannels == 1) {
                    R.string.settings_channels_mono
                } else {
                    R.string.settings_channels_stereo
                },
            ),
            onClick = remember { { showAudioChannelsDialog.value = true } },
        )

        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 16.dp),
            thickness = 0.6.dp,
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.25f),
        )
        // The encoder row shows the enum's own label field, not a localized resource, so this text
        // stays the same in every language.
        PreferenceItem(
            icon = Icons.Default.Code,
            title = stringResource(R.string.settings_audio_encoder_title),
            subtitle = config.audioEncoder.label,
            onClick = remember { { showAudioEncoderDialog.value = true } },
        )
    }
}
