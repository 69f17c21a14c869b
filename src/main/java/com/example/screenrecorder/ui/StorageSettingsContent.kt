/*
 * Builds the storage section of the settings screen: a header, a switch for the audio/video fix
 * flag, an auto-split row and a storage-location row, with dividers between them. The switch sends
 * a modified copy of the current RecordingConfig out through onConfigChange. The two clickable
 * rows only set their MutableState flag to true, and whoever owns that state opens the dialog.
 * Every label is read from the config passed in on each recomposition.
 */
package com.example.screenrecorder.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.SyncProblem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.screenrecorder.R
import com.example.screenrecorder.model.RecordingConfig
import com.example.screenrecorder.ui.components.PreferenceCategoryHeader
import com.example.screenrecorder.ui.components.PreferenceItem
import com.example.screenrecorder.ui.components.PreferenceSwitchItem
import com.example.screenrecorder.util.StorageLocationHelper

@Composable
fun ColumnScope.StorageSettingsContent(
    config: RecordingConfig,
    onConfigChange: (RecordingConfig) -> Unit,
    context: Context,
    showAutoSplitDialog: MutableState<Boolean>,
    showStorageLocationDialog: MutableState<Boolean>
) {
    PreferenceCategoryHeader(
        title = stringResource(R.string.settings_cat_storage),
        icon = Icons.Filled.FolderOpen
    )

    PreferenceSwitchItem(
        icon = Icons.Filled.SyncProblem,
        title = stringResource(R.string.settings_async_fix_title),
        subtitle = stringResource(R.string.settings_async_fix_desc),
        checked = config.isAsyncAudioVideoFix,
        onCheckedChange = remember(onConfigChange, config) {
            { enabled ->
                onConfigChange(
                    config.copy(isAsyncAudioVideoFix = enabled)
                )
            }
        }
    )

    HorizontalDivider(
        modifier = Modifier.padding(horizontal = 16.dp),
        thickness = 0.6.dp,
        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.25f)
    )

    PreferenceItem(
        icon = Icons.Filled.ContentCopy,
        title = if (config.autoSplitFileSizeMb == 0) stringResource(R.string.settings_autosplit_title) else stringResource(R.string.settings_autosplit_desc_size, config.autoSplitFileSizeMb),
        subtitle = stringResource(R.string.settings_autosplit_desc),
        onClick = remember {
            {
                showAutoSplitDialog.value = true
            }
        }
    )

    HorizontalDivider(
        modifier = Modifier.padding(horizontal = 16.dp),
        thickness = 0.6.dp,
        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.25f)
    )

    PreferenceItem(
        icon = Icons.Filled.Folder,
        title = StorageLocationHelper.getDisplayPathForUri(context, config.customStorageTreeUri),
        subtitle = stringResource(R.string.settings_storage_location_desc),
        onClick = remember {
            {
                showStorageLocationDialog.value = true
            }
        }
    )
}
