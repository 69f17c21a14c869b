/*
 * Renders the video rows of the settings screen into the caller's Column. Most rows only display a
 * value read from config and, on tap, set one of the caller's dialog flags; the dialogs themselves
 * live elsewhere. The constant frame rate switch is the only row that produces a new config. The
 * resolution row asks UniversalCodecHelper for the device size in the chosen orientation and
 * caches it with remember. Because config is a constructor value, the rows show new settings only
 * when the caller builds a new instance and composes Content again.
 */
package com.example.screenrecorder.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.HighQuality
import androidx.compose.material.icons.filled.LockClock
import androidx.compose.material.icons.filled.MovieFilter
import androidx.compose.material.icons.filled.ScreenRotation
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.screenrecorder.R
import com.example.screenrecorder.engine.UniversalCodecHelper
import com.example.screenrecorder.model.RecordingConfig
import com.example.screenrecorder.ui.components.PreferenceCategoryHeader
import com.example.screenrecorder.ui.components.PreferenceItem
import com.example.screenrecorder.ui.components.PreferenceSwitchItem

/**
 * The dialog flags belong to the caller. This class only sets them to true and never clears them.
 */
class KimcySettingsVideoSection(
    val config: RecordingConfig,
    val context: Context,
    val onConfigChange: (RecordingConfig) -> Unit,
    val showFileNameDialog: MutableState<Boolean>,
    val showResolutionDialog: MutableState<Boolean>,
    val showOrientationDialog: MutableState<Boolean>,
    val showBitrateDialog: MutableState<Boolean>,
    val showFpsDialog: MutableState<Boolean>,
    val showCodecDialog: MutableState<Boolean>
) {
    /**
     * Declared on ColumnScope so it can only be called inside a Column, and its rows stack in the
     * caller's layout.
     */
    @Composable
    fun ColumnScope.Content() {
        // The rows below follow the header in a fixed order: file name, resolution, orientation,
        // bitrate, frame rate, encoder, then the constant frame rate switch.
        PreferenceCategoryHeader(stringResource(R.string.settings_cat_video), Icons.Filled.Videocam)

        // The subtitle is the stored fileNamePattern text itself, shown as the user typed it.
        PreferenceItem(
            icon = Icons.AutoMirrored.Filled.InsertDriveFile,
            title = stringResource(R.string.settings_filename_title),
            subtitle = config.fileNamePattern,
            onClick = { showFileNameDialog.value = true }
        )

        // Dividers go only between rows, so none follows the last switch.
        HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp), thickness = 0.6.dp, color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.25f))

        // Native resolution is recomputed when the device configuration or the chosen orientation changes
        val configuration = LocalConfiguration.current
        // Both values are computed even when a custom resolution is selected, so the device size
        // is ready as soon as the user switches back to the device resolution.
        val (nativeW, nativeH) = remember(configuration, config.orientation) {
            // The result is destructured, so whatever getDeviceResolution returns must provide
            // component1 as the width and component2 as the height. The size depends on
            // config.orientation as well as on the context.
            UniversalCodecHelper.getDeviceResolution(context, config.orientation)
        }

        // With the device resolution enabled, config.width and config.height are not shown, even
        // if they hold earlier custom values.
        val resSubtitle = if (config.useDeviceResolution) {
            // The two device numbers fill the format arguments of the string resource in width,
            // height order.
            stringResource(R.string.settings_resolution_device, nativeW, nativeH)
        } else {
            // These are the stored custom values, shown as they are in config.
            stringResource(R.string.settings_resolution_custom_desc, config.width, config.height)
        }

        // This row never changes useDeviceResolution or the size itself. It only raises the
        // resolution dialog flag.
        PreferenceItem(
            icon = Icons.Filled.Tv,
            title = stringResource(R.string.settings_resolution_title),
            subtitle = resSubtitle,
            onClick = { showResolutionDialog.value = true }
        )

        HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp), thickness = 0.6.dp, color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.25f))

        // Unlike the device size, the orientation label is rebuilt on every composition from the
        // current config.orientation.
        PreferenceItem(
            icon = Icons.Filled.ScreenRotation,
            title = stringResource(R.string.settings_orientation_title),
            subtitle = config.orientation.getLabel(context),
            onClick = { showOrientationDialog.value = true }
        )

        HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp), thickness = 0.6.dp, color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.25f))

        // If the bitrate has a fraction, toInt() drops it, so 7.9 shows as "7 Mbps".
        PreferenceItem(
            icon = Icons.Filled.HighQuality,
            title = "${stringResource(R.string.settings_bitrate_title)} (${config.videoBitrateMbps.toInt()} Mbps)",
            subtitle = stringResource(R.string.settings_bitrate_desc),
            onClick = { showBitrateDialog.value = true }
        )

        HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp), thickness = 0.6.dp, color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.25f))

        // In this row and the bitrate row, the current value goes in the title and the subtitle is
        // a fixed description. For example, config.fps of 60 gives a title ending in "(60 fps)".
        PreferenceItem(
            icon = Icons.Filled.MovieFilter,
            title = "${stringResource(R.string.settings_framerate_title)} (${config.fps} fps)",
            subtitle = stringResource(R.string.settings_framerate_desc),
            onClick = { showFpsDialog.value = true }
        )

        HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp), thickness = 0.6.dp, color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.25f))

        // The subtitle uses the codec's own label property instead of a string resource.
        PreferenceItem(
            icon = Icons.Filled.Code,
            title = stringResource(R.string.settings_encoder_title),
            subtitle = config.codec.label,
            onClick = { showCodecDialog.value = true }
        )

        // This divider separates the encoder row from the switch. It is the last divider in the
        // section.
        HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp), thickness = 0.6.dp, color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.25f))

        // This is the only row that changes the config directly. copy() replaces only
        // isConstantFrameRate, and the caller receives the whole new config.
        PreferenceSwitchItem(
            icon = Icons.Filled.LockClock,
            title = stringResource(R.string.settings_cfr_title),
            subtitle = stringResource(R.string.settings_cfr_desc),
            checked = config.isConstantFrameRate,
            onCheckedChange = { onConfigChange(config.copy(isConstantFrameRate = it)) }
        )
    }
}
