/*
 * Chooses and shows a modal dialog for the current app-update state, or none. AppUpdateDialog
 * branches on UpdateUiState, sets how each dialog may be dismissed, and hands the body to a
 * state-specific content composable. UpdateCardContainer wraps every body in the same bordered
 * card. A forced update, as decided by shouldForce against the installed version code, blocks
 * back-press and outside-tap dismissal.
 */
package com.example.screenrecorder.update

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

private val DialogBg = Color(0xFF13141C)
private val DialogBorder = Color(0xFF272A35)
/**
 * Internal rather than private so other files in this module can style their content with the same
 * palette.
 */
internal val ChangelogBoxBg = Color(0xFF0C0D12)
internal val ChangelogBoxBorder = Color(0xFF222430)
internal val CrimsonGradient = Brush.horizontalGradient(
    listOf(Color(0xFFFF2D55), Color(0xFFE11D48)),
)
internal val CrimsonBadgeBg = Color(0xFF25131B)
internal val CrimsonBadgeBorder = Color(0xFFE11D48).copy(alpha = 0.45f)
internal val CrimsonBadgeText = Color(0xFFFB7185)

@Composable
fun AppUpdateDialog(
    updateState: UpdateUiState,
    currentVersionCode: Int,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // Remembered across recompositions and cancelled when this composable leaves composition, so
    // work launched from the available-update card stops if the dialog disappears.
    val scope = rememberCoroutineScope()

    when (updateState) {
        is UpdateUiState.UpdateAvailable -> {
            val info = updateState.info
            // Computed once per recomposition and reused for the callback and both dismiss flags,
            // so a forced update cannot be closed by any route.
            val isForce = info.shouldForce(currentVersionCode)
            Dialog(
                onDismissRequest = { if (!isForce) onDismiss() },
                properties = DialogProperties(
                    dismissOnBackPress = !isForce,
                    dismissOnClickOutside = !isForce,
                    usePlatformDefaultWidth = false,
                ),
            ) {
                UpdateCardContainer {
                    UpdateCardContent(isForce, info, onDismiss, scope, context)
                }
            }
        }

        is UpdateUiState.Downloading -> {
            val info = updateState.info
            val progress = updateState.progress
            // 1048576 is 1024 × 1024, so bytes become mebibytes, for example 5242880 bytes gives
            // 5.0.
            val downloadedMb = updateState.downloadedBytes / 1048576f
            val totalMb = updateState.totalBytes / 1048576f
            Dialog(
                onDismissRequest = { /* not dismissible during download */ },
                properties = DialogProperties(
                    dismissOnBackPress = false,
                    dismissOnClickOutside = false,
                    usePlatformDefaultWidth = false,
                ),
            ) {
                UpdateCardContainer {
                    DownloadingContent(info, progress, totalMb, downloadedMb)
                }
            }
        }

        is UpdateUiState.ReadyToInstall -> {
            val apkFile = updateState.apkFile
            val isForce = updateState.info.shouldForce(currentVersionCode)
            Dialog(
                onDismissRequest = { if (!isForce) onDismiss() },
                properties = DialogProperties(
                    dismissOnBackPress = !isForce,
                    dismissOnClickOutside = !isForce,
                    usePlatformDefaultWidth = false,
                ),
            ) {
                UpdateCardContainer {
                    // The card helper is built from the context and APK file only, and Content is
                    // called with it as receiver.
                    with(AppUpdateDialogCardContent(context, apkFile)) { Content() }
                }
            }
        }

        is UpdateUiState.Error -> {
            // Errors are always dismissible, and this branch keeps the platform default width.
            Dialog(
                onDismissRequest = onDismiss,
                properties = DialogProperties(
                    dismissOnBackPress = true,
                    dismissOnClickOutside = true,
                ),
            ) {
                UpdateCardContainer {
                    ErrorContent(updateState, onDismiss)
                }
            }
        }

        else -> { /* no dialog for other states */ }
    }
}

@Composable
private fun UpdateCardContainer(
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(26.dp)
    // widthIn runs before fillMaxWidth, so the 92 percent fraction is taken from a width of at
    // most 460dp, and the 16dp padding then sits inside that width.
    Card(
        modifier = Modifier
            .widthIn(320.dp, 460.dp)
            .fillMaxWidth(0.92f)
            .padding(16.dp),
        shape = shape,
        colors = CardDefaults.cardColors(containerColor = DialogBg),
        border = BorderStroke(
            1.dp,
            Brush.verticalGradient(
                listOf(CrimsonBadgeBorder, DialogBorder),
            ),
        ),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(22.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The caller's content is laid out in a column centered horizontally, with 22dp inner
            // padding.
            content()
        }
    }
}
