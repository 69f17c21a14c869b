/*
 * Provides the audio settings dialogs, each a thin SingleChoiceDialog call that sets the title,
 * the option list and how each option is labelled. The numeric presets go through withCurrent, so
 * a stored value outside the presets still appears and starts out selected.
 */
package com.example.screenrecorder.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.example.screenrecorder.R
import com.example.screenrecorder.model.AudioEncoder
import com.example.screenrecorder.model.AudioSource

// The audio dialogs of the settings tab (see SettingsDialogs.kt).

/** Only the sources this device can record are offered. */
@Composable
fun AudioSourceDialog(currentSource: AudioSource, onDismiss: () -> Unit, onConfirm: (AudioSource) -> Unit) =
    SingleChoiceDialog(
        stringResource(R.string.settings_audio_source_dialog_title),
        AudioSource.supportedEntries, currentSource, onDismiss, onConfirm
    ) { stringResource(it.labelRes) }

/**
 * The current rate is merged into the presets in sorted order. For example, 22050 gives 16000,
 * 22050, 32000, 44100, 48000.
 */
@Composable
fun AudioSampleRateDialog(currentHz: Int, onDismiss: () -> Unit, onConfirm: (Int) -> Unit) =
    SingleChoiceDialog(
        stringResource(R.string.settings_samplerate_dialog_title),
        withCurrent(listOf(16000, 32000, 44100, 48000), currentHz), currentHz, onDismiss, onConfirm
    ) { "$it Hz" }

@Composable
fun AudioBitrateDialog(currentKbps: Int, onDismiss: () -> Unit, onConfirm: (Int) -> Unit) =
    SingleChoiceDialog(
        stringResource(R.string.settings_audio_bitrate_dialog_title),
        withCurrent(listOf(64, 96, 128, 160, 192, 256, 320), currentKbps), currentKbps, onDismiss, onConfirm
    ) { "$it Kbps" }

/**
 * Only 1 and 2 are offered, and any value other than 1 is labelled stereo. If the stored count is
 * neither 1 nor 2, no row starts out selected.
 */
@Composable
fun AudioChannelsDialog(currentChannels: Int, onDismiss: () -> Unit, onConfirm: (Int) -> Unit) =
    SingleChoiceDialog(
        stringResource(R.string.settings_channels_dialog_title),
        listOf(1, 2), currentChannels, onDismiss, onConfirm
    ) { stringResource(if (it == 1) R.string.settings_channels_mono else R.string.settings_channels_stereo) }

@Composable
fun AudioEncoderDialog(currentEncoder: AudioEncoder, onDismiss: () -> Unit, onConfirm: (AudioEncoder) -> Unit) =
    SingleChoiceDialog(
        stringResource(R.string.settings_audio_encoder_dialog_title),
        AudioEncoder.entries, currentEncoder, onDismiss, onConfirm
    ) { it.label }

/** The level is the share of internal audio kept while the mic is loud. */
@Composable
fun DuckingLevelDialog(currentLevel: Float, onDismiss: () -> Unit, onConfirm: (Float) -> Unit) =
    SingleChoiceDialog(
        stringResource(R.string.settings_ducking_level_title),
        withCurrent(listOf(0.1f, 0.2f, 0.3f, 0.5f, 0.7f), currentLevel), currentLevel, onDismiss, onConfirm
    ) { stringResource(R.string.settings_ducking_level_desc, (it * 100).toInt()) }
