/*
 * Lays out a padded column of four support actions: checking for an app update, opening the
 * changelog, sharing the app and opening the developer dialog. The two dialog rows only set
 * caller-owned MutableState flags to true, so showing and dismissing those dialogs stays with the
 * caller. Sharing is handed straight to the onShareApp callback. The update row launches its work
 * in the caller's CoroutineScope rather than in one tied to this composable.
 */
package com.example.screenrecorder.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.EventNote
import androidx.compose.material.icons.filled.CloudSync
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.screenrecorder.BuildConfig
import com.example.screenrecorder.R
import com.example.screenrecorder.ui.theme.accentOrange
import com.example.screenrecorder.update.AppUpdateManager
import com.example.screenrecorder.update.UpdateUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SupportTabScreenColumnContent(
    private val scope: CoroutineScope,
    private val context: Context,
    private val onShareApp: () -> Unit,
    private val showChangelogDialog: MutableState<Boolean>,
    private val showDeveloperDialog: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier
                .padding(horizontal = 14.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Keying remember on scope and context rebuilds this lambda only when one of them
            // changes, so the row gets the same onClick instance across recompositions.
            val handleCheckUpdate = remember(scope, context) {
                {
                    scope.launch {
                        val result = AppUpdateManager.checkForUpdate(context, BuildConfig.VERSION_CODE, true)
                        // A toast appears only when the call returns null and the shared
                        // updateState is still Idle. Any other outcome shows nothing from here.
                        if (result == null && AppUpdateManager.updateState.value is UpdateUiState.Idle) {
                            // The version name is prefixed with "v", so a VERSION_NAME of 1.2.0 is
                            // shown as v1.2.0 in the formatted message.
                            Toast.makeText(context, context.getString(R.string.support_already_latest, "v${BuildConfig.VERSION_NAME}"), Toast.LENGTH_SHORT).show()
                        }
                    }
                    // Without this Unit the lambda would end with the Job from launch. The
                    // explicit Unit types it as () -> Unit, the same type onShareApp passes to
                    // onClick.
                    Unit
                }
            }

            SupportActionRow(
                icon = Icons.Default.CloudSync,
                iconTint = Color(0xFF00CEC9),
                title = stringResource(R.string.support_item_check_update_title),
                subtitle = stringResource(R.string.support_item_check_update_desc),
                onClick = handleCheckUpdate,
            )
            // Because it is remembered without keys, this lambda keeps the showChangelogDialog
            // instance seen on first composition.
            val showLogs = remember { { showChangelogDialog.value = true } }
            SupportActionRow(
                icon = Icons.AutoMirrored.Filled.EventNote,
                iconTint = MaterialTheme.colorScheme.primary,
                title = stringResource(R.string.support_item_update_title),
                subtitle = stringResource(R.string.support_item_update_desc),
                onClick = showLogs,
            )
            SupportActionRow(
                icon = Icons.Default.Share,
                iconTint = accentOrange,
                title = stringResource(R.string.support_item_share),
                subtitle = stringResource(R.string.support_item_share_desc),
                onClick = onShareApp,
            )
            // Like showLogs, it has no remember keys, so it keeps the first showDeveloperDialog
            // instance it was given.
            val showDeveloper = remember { { showDeveloperDialog.value = true } }
            SupportActionRow(
                icon = Icons.Default.Code,
                iconTint = MaterialTheme.colorScheme.onSurfaceVariant,
                title = stringResource(R.string.support_item_engine_title),
                subtitle = stringResource(R.string.support_item_engine_desc),
                onClick = showDeveloper,
            )
        }
    }
}
