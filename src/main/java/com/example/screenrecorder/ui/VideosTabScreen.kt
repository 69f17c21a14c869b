/*
 * Shows the recordings as a lazy list with the total storage they use in the top bar, or an empty
 * state with a start button when there are none. Every action goes straight to the caller's
 * callbacks except delete, which needs confirmation. A card's delete button only stores the video
 * in videoToDelete, the dialog shows while that is non-null, and only its confirm button calls
 * onDeleteVideo. VideoCard picks a badge, tint and icon for each recording and lays out its four
 * actions through VideoAction.
 */
package com.example.screenrecorder.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.screenrecorder.R
import com.example.screenrecorder.model.RecordedVideo
import com.example.screenrecorder.ui.components.DesignCard
import com.example.screenrecorder.ui.components.LeadingIconChip
import com.example.screenrecorder.ui.theme.ZTheme
import com.example.screenrecorder.ui.theme.coralRed
import com.example.screenrecorder.ui.theme.neonCyan
import com.example.screenrecorder.ui.theme.neonEmerald
import com.example.screenrecorder.ui.theme.statusReplay

/** Tab 0: the recordings in the order given (MainActivity sorts them newest first). */
@Composable
fun VideosTabScreen(
    videos: List<RecordedVideo>,
    onPlayVideo: (RecordedVideo) -> Unit,
    onShareVideo: (RecordedVideo) -> Unit,
    onDeleteVideo: (RecordedVideo) -> Unit,
    onTrimVideo: (RecordedVideo) -> Unit,
    onToggleFloatingService: () -> Unit,
) {
    // Holds the video awaiting delete confirmation, and null means no dialog. It is remembered, so
    // it survives recomposition, but it is lost when this screen leaves composition.
    var videoToDelete by remember { mutableStateOf<RecordedVideo?>(null) }

    // Back, an outside tap or Cancel only clear the pending video, so nothing is deleted. Confirm
    // clears it before calling onDeleteVideo, so the dialog is gone on the next composition
    // whatever the callback does.
    videoToDelete?.let { video ->
        AlertDialog(
            onDismissRequest = { videoToDelete = null },
            confirmButton = {
                TextButton(onClick = {
                    videoToDelete = null
                    onDeleteVideo(video)
                }) {
                    // The confirm label is drawn in coralRed, the same colour the card's delete
                    // action uses.
                    Text(stringResource(R.string.notif_action_delete), color = coralRed)
                }
            },
            dismissButton = {
                TextButton(onClick = { videoToDelete = null }) { Text(stringResource(R.string.dialog_cancel)) }
            },
            title = { Text(stringResource(R.string.videos_dialog_delete_title), fontWeight = FontWeight.Bold) },
            text = { Text(stringResource(R.string.videos_dialog_delete_confirm, video.name)) }
        )
    }

    Scaffold(
        topBar = {
            Column(Modifier.padding(horizontal = 16.dp, vertical = 14.dp)) {
                Text(
                    text = stringResource(R.string.videos_title),
                    fontWeight = FontWeight.Bold,
                    fontSize = 18.sp,
                    color = MaterialTheme.colorScheme.onBackground
                )
                // This guard is needed because first() throws on an empty list. With files of
                // 1,000, 2,000 and 3,000 bytes, the first video is copied with sizeBytes 6,000 and
                // formatted as if it were one file.
                if (videos.isNotEmpty()) {
                    // The total reuses the per-file size rule of RecordedVideo.
                    val total = videos.first().copy(sizeBytes = videos.sumOf { it.sizeBytes }).formattedSize
                    Text(
                        text = stringResource(R.string.videos_storage_used, total),
                        fontSize = 13.sp,
                        color = ZTheme.colors.textSecondary
                    )
                }
            }
        },
        containerColor = Color.Transparent
    ) { padding ->
        if (videos.isEmpty()) {
            // With no recordings, an icon, a title, a description and a button are centred in the
            // content area. The button is wired directly to onToggleFloatingService.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(32.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                LeadingIconChip(icon = Icons.Default.Videocam, tint = neonCyan, size = 64.dp)
                Spacer(Modifier.height(16.dp))
                Text(
                    text = stringResource(R.string.videos_empty_title),
                    fontWeight = FontWeight.Bold,
                    fontSize = 17.sp,
                    color = MaterialTheme.colorScheme.onBackground
                )
                Text(
                    text = stringResource(R.string.videos_empty_desc),
                    fontSize = 14.sp,
                    color = ZTheme.colors.textSecondary,
                    textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(20.dp))
                Button(onClick = onToggleFloatingService) { Text(stringResource(R.string.videos_btn_start_record)) }
            }
        } else {
            // Only the cards on screen are composed. The Scaffold padding keeps the first card
            // below the top bar.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Keying by absolute path keeps each item's state tied to its file when the list
                // is reordered or shrinks. Compose lazy lists throw when two items share a key, so
                // two entries for one file would crash. Delete here only sets videoToDelete.
                items(videos, key = { it.file.absolutePath }) { video ->
                    VideoCard(
                        video = video,
                        onPlay = { onPlayVideo(video) },
                        onShare = { onShareVideo(video) },
                        onTrim = { onTrimVideo(video) },
                        onDelete = { videoToDelete = video }
                    )
                }
            }
        }
    }
}

/**
 * Draws one recording: a header with the kind icon, name, date, size and kind badge, then a row of
 * play, share, trim and delete buttons. It holds no state and only reports taps.
 */
@Composable
private fun VideoCard(
    video: RecordedVideo,
    onPlay: () -> Unit,
    onShare: () -> Unit,
    onTrim: () -> Unit,
    onDelete: () -> Unit
) {
    // The trimmer's output is told by its name prefix, a highlight by RecordedVideo.isHighlight.
    val (badge, tint, icon) = when {
        // The prefix is checked first, so a trimmed file gets the trimmed badge even when
        // isHighlight is also true. A file that matches neither case gets the plain recording
        // badge.
        video.name.startsWith(TRIMMED_PREFIX) -> Triple(R.string.videos_badge_trimmed, neonEmerald, Icons.Default.ContentCut)
        video.isHighlight -> Triple(R.string.videos_badge_highlight, statusReplay, Icons.Default.FlashOn)
        else -> Triple(R.string.videos_badge_recording, neonCyan, Icons.Default.Videocam)
    }
    DesignCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            LeadingIconChip(icon = icon, tint = tint, size = 40.dp)
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the name column whatever width the chip and badge leave. A long
            // name is therefore cut with an ellipsis on one line instead of pushing the badge off
            // the card.
            Column(Modifier.weight(1f)) {
                Text(
                    text = video.name,
                    fontWeight = FontWeight.Bold,
                    fontSize = 14.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    color = MaterialTheme.colorScheme.onSurface
                )
                Text(
                    text = "${video.formattedDate} · ${video.formattedSize}",
                    fontSize = 12.sp,
                    color = ZTheme.colors.textSecondary
                )
            }
            // The badge sits on a fully rounded pill of the tint at 12% alpha, the same soft shade
            // LeadingIconChip uses behind its icon.
            Text(
                text = stringResource(badge),
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                color = tint,
                modifier = Modifier
                    .background(tint.copy(alpha = 0.12f), RoundedCornerShape(50))
                    .padding(horizontal = 8.dp, vertical = 3.dp)
            )
        }
        // The 40 dp start padding equals the leading chip's size, so the action row is indented by
        // the chip's width.
        Row(Modifier.padding(start = 40.dp, top = 4.dp)) {
            VideoAction(Icons.Default.PlayArrow, stringResource(R.string.dialog_preview), neonCyan, onPlay)
            VideoAction(Icons.Default.Share, stringResource(R.string.notif_action_share), neonCyan, onShare)
            VideoAction(Icons.Default.ContentCut, stringResource(R.string.notif_action_trim), neonEmerald, onTrim)
            VideoAction(Icons.Default.Delete, stringResource(R.string.notif_action_delete), coralRed, onDelete)
        }
    }
}

/**
 * The label is never drawn as text. It becomes the icon's content description, so screen readers
 * announce each button by its label.
 */
@Composable
private fun VideoAction(icon: ImageVector, label: String, tint: Color, onClick: () -> Unit) {
    IconButton(onClick = onClick) { Icon(icon, contentDescription = label, tint = tint) }
}
