/*
 * Lets the user trim a recording: pick one from a list, load its first frame and length, choose a
 * range on a slider, and copy that range into a new file without re-encoding. Loading runs on IO
 * in an effect keyed on the selected video. The export runs on IO from the screen's coroutine
 * scope and reports its percent through exportPercent. While exportPercent is set, the slider,
 * close button and save button are disabled. trimVideo does the copying with MediaExtractor and
 * MediaMuxer and returns the new file or null.
 */
package com.example.screenrecorder.ui

import android.graphics.Bitmap
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RangeSlider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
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
import com.example.screenrecorder.ui.components.bounceClickable
import com.example.screenrecorder.ui.theme.ZTheme
import com.example.screenrecorder.ui.theme.neonCyan
import com.example.screenrecorder.ui.theme.neonEmerald

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.nio.ByteBuffer

/** Name prefix of the trimmer's output; the Videos tab shows such files with the trimmed badge. */
internal const val TRIMMED_PREFIX = "TRIMMED_"

/** Tab 1: pick a video (or arrive with [initialVideo]), choose start and end, save the part between. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TrimmerTabScreen(
    videos: List<RecordedVideo>,
    initialVideo: RecordedVideo?,
    onTrimCompleted: (File) -> Unit,
) {
    // The context supplies the output folder and the toasts after an export.
    val context = LocalContext.current
    // This scope is cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Keying on initialVideo means a new initialVideo from the caller resets the selection and
    // discards a video picked from the list.
    var selected by remember(initialVideo) { mutableStateOf(initialVideo) }
    // Null while the video is read; 0 when its duration cannot be read.
    var durationMs by remember(selected) { mutableStateOf<Long?>(null) }
    // The preview is keyed on selected, so switching videos clears the old frame before the new
    // one loads.
    var preview by remember(selected) { mutableStateOf<Bitmap?>(null) }
    // While the duration is loading the range is 0..0. When durationMs arrives, the key changes
    // and the range resets to the whole video, for example 0..90000 for a 90 s clip.
    var range by remember(selected, durationMs) { mutableStateOf(0f..(durationMs ?: 0L).toFloat()) }
    // Null when no export runs, else its percent.
    var exportPercent by remember { mutableStateOf<Int?>(null) }

    // The effect restarts whenever selected changes, and the load for the previous video is
    // cancelled.
    LaunchedEffect(selected) {
        // With no video selected nothing loads, and the keyed states keep their initial values.
        val file = selected?.file ?: return@LaunchedEffect
        // The block's value is the try/catch expression: the parsed duration, or null on any
        // exception or non-numeric metadata. The let then turns null into 0, which the duration
        // card shows as a failure. The preview is set inside the block as a side effect.
        withContext(Dispatchers.IO) {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(file.absolutePath)
                // getFrameAtTime can return null, and then no preview is shown.
                preview = retriever.getFrameAtTime(0)
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
            } catch (e: Exception) {
                null
            } finally {
                // Release runs in finally, so the retriever is freed even when setDataSource
                // throws.
                retriever.release()
            }
        }.let { durationMs = it ?: 0L }
    }

    // A transparent container lets the parent's background show behind the screen.
    Scaffold(
        topBar = {
            Text(
                text = stringResource(R.string.trimmer_title),
                fontWeight = FontWeight.Bold,
                fontSize = 18.sp,
                color = MaterialTheme.colorScheme.onBackground,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp)
            )
        },
        containerColor = Color.Transparent
    ) { padding ->
        val video = selected
        // With no selection the screen is the pick list. return@Scaffold then ends the content
        // lambda, so the editor below is not composed.
        if (video == null) {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                item {
                    // The single header text is either the empty-list title or the prompt to pick
                    // a video.
                    Text(
                        text = stringResource(if (videos.isEmpty()) R.string.trimmer_empty_title else R.string.trimmer_select_prompt),
                        fontWeight = FontWeight.Bold,
                        fontSize = 16.sp,
                        color = MaterialTheme.colorScheme.onBackground
                    )
                    if (videos.isEmpty()) {
                        Text(stringResource(R.string.trimmer_empty_desc), fontSize = 14.sp, color = ZTheme.colors.textSecondary)
                    }
                }
                // Items are keyed by absolute path so they keep their identity when the list
                // changes. LazyColumn requires unique keys, so two videos with the same path would
                // fail.
                items(videos, key = { it.file.absolutePath }) { item ->
                    DesignCard(Modifier.bounceClickable(pressedScale = 0.975f) { selected = item }) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            LeadingIconChip(icon = Icons.Default.Movie, tint = neonCyan, size = 36.dp)
                            Spacer(Modifier.width(12.dp))
                            Column {
                                Text(item.name, fontWeight = FontWeight.Bold, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                Text("${item.formattedDate} · ${item.formattedSize}", fontSize = 12.sp, color = ZTheme.colors.textSecondary)
                            }
                        }
                    }
                }
            }
            // The early return keeps the list and the editor from ever being composed together.
            return@Scaffold
        }
        // verticalScroll comes before the inner padding, so the 16 dp padding scrolls with the
        // content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            DesignCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    LeadingIconChip(icon = Icons.Default.ContentCut, tint = neonEmerald, size = 36.dp)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(stringResource(R.string.trimmer_editor_title), fontWeight = FontWeight.Bold, fontSize = 15.sp)
                        Text(video.name, fontSize = 12.sp, color = ZTheme.colors.textSecondary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    // Back to the pick list, unless an export is running.
                    IconButton(onClick = { selected = null }, enabled = exportPercent == null) {
                        Icon(Icons.Default.Close, contentDescription = stringResource(R.string.dialog_close))
                    }
                }
                // The preview part of the card appears only after a frame has loaded. The 16:9 box
                // with Fit scaling shows portrait frames with empty sides.
                preview?.let {
                    Spacer(Modifier.height(12.dp))
                    Image(
                        bitmap = it.asImageBitmap(),
                        contentDescription = null,
                        contentScale = ContentScale.Fit,
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(16f / 9f)
                            .clip(RoundedCornerShape(12.dp))
                    )
                }
            }
            // A local copy is needed because durationMs is a delegated var and cannot be
            // smart-cast inside the when.
            val duration = durationMs
            DesignCard {
                // null means loading, 0 or less means the duration could not be read, and anything
                // else shows the slider.
                when {
                    duration == null -> Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(12.dp))
                        Text(stringResource(R.string.trimmer_loading_video), color = ZTheme.colors.textSecondary)
                    }
                    duration <= 0L -> Text(stringResource(R.string.trimmer_failed), color = MaterialTheme.colorScheme.error)
                    else -> {
                        // Slider values are milliseconds as floats over 0..duration.
                        RangeSlider(
                            value = range,
                            onValueChange = { range = it },
                            valueRange = 0f..duration.toFloat(),
                            enabled = exportPercent == null
                        )
                        Row {
                            // Times are truncated to whole milliseconds before formatting, so
                            // 65432.9 becomes 65432 and shows as "1:05.4".
                            Text("${stringResource(R.string.trimmer_start)} ${formatClipTime(range.start.toLong())}", fontSize = 13.sp, modifier = Modifier.weight(1f))
                            Text("${stringResource(R.string.trimmer_end)} ${formatClipTime(range.endInclusive.toLong())}", fontSize = 13.sp)
                        }
                        // The clip length is the end minus the start, formatted the same way.
                        Text(
                            text = stringResource(R.string.trimmer_clip_duration, formatClipTime((range.endInclusive - range.start).toLong())),
                            fontWeight = FontWeight.Bold,
                            color = neonEmerald,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 8.dp),
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
            // A local copy again allows a smart cast of the delegated state.
            val percent = exportPercent
            if (percent != null) {
                Text(stringResource(R.string.trimmer_processing), fontWeight = FontWeight.Bold)
                // Percent runs from 0 to 100 and the indicator expects 0 to 1, so 75 becomes 0.75.
                LinearProgressIndicator(progress = { percent / 100f }, modifier = Modifier.fillMaxWidth())
                Text(stringResource(R.string.trimmer_exporting_percent, percent), fontSize = 13.sp, color = ZTheme.colors.textSecondary)
            }
            // Slider milliseconds are truncated and then turned into microseconds, so 1500.7 ms
            // becomes 1,500,000 µs. exportPercent is set to 0 before the coroutine starts, which
            // disables the controls right away.
            Button(
                onClick = {
                    val startUs = range.start.toLong() * 1000
                    val endUs = range.endInclusive.toLong() * 1000
                    exportPercent = 0
                    // The result (toast, onTrimCompleted) comes back on the main thread.
                    scope.launch(Dispatchers.Main) {
                        // trimVideo blocks, so it runs on IO. Its progress callback writes
                        // exportPercent from that thread.
                        val output = withContext(Dispatchers.IO) {
                            trimVideo(video.file, File(context.getExternalFilesDir(null), "Recordings"), startUs, endUs) { exportPercent = it }
                        }
                        // Clearing the percent enables the slider, close button and save button
                        // again, whether the export succeeded or not.
                        exportPercent = null
                        Toast.makeText(
                            context,
                            if (output != null) R.string.trimmer_success else R.string.trimmer_failed,
                            Toast.LENGTH_SHORT
                        ).show()
                        // onTrimCompleted receives the new file only when trimVideo returned one.
                        output?.let(onTrimCompleted)
                    }
                },
                // An end not after the start leaves nothing to save.
                enabled = exportPercent == null && (duration ?: 0L) > 0L && range.endInclusive.toLong() > range.start.toLong(),
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(stringResource(R.string.trimmer_btn_save))
            }
        }
    }
}

/** m:ss.d of a time in milliseconds. */
private fun formatClipTime(ms: Long): String =
    "%d:%02d.%d".format(ms / 60_000, ms / 1000 % 60, ms / 100 % 10)

/**
 * Copies the samples of [source] from the key frame at or before [startUs] through [endUs] into a new
 * TRIMMED_ MP4 in [folder], timestamps from zero; video and audio tracks, one after the other. Returns
 * the new file, or null on failure (the partial file is removed).
 */
private fun trimVideo(source: File, folder: File, startUs: Long, endUs: Long, onProgress: (Int) -> Unit): File? {
    // The file name comes from the current time in milliseconds. If the folder cannot be created,
    // creating the muxer fails and the catch returns null.
    val target = File(folder.apply { mkdirs() }, "$TRIMMED_PREFIX${System.currentTimeMillis()}.mp4")
    // The extractor is created before the try, so the finally block can always release it.
    val extractor = MediaExtractor()
    // The muxer is kept in a var so the finally block can release it even when a later step fails.
    var muxer: MediaMuxer? = null
    return try {
        extractor.setDataSource(source.absolutePath)
        // Video first: its key frame at or before the start is where every track begins.
        val tracks = (0 until extractor.trackCount)
            .map { it to extractor.getTrackFormat(it) }
            .filter { (_, format) -> format.getString(MediaFormat.KEY_MIME).orEmpty().matches(Regex("(video|audio)/.*")) }
            .sortedBy { (_, format) -> !format.getString(MediaFormat.KEY_MIME)!!.startsWith("video/") }
        // also stores the muxer at once, so it is released if any later call throws.
        val out = MediaMuxer(target.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4).also { muxer = it }
        // outTracks[n] is the muxer's index for tracks[n], so both lists stay in the same
        // video-first order.
        val outTracks = tracks.map { (_, format) -> out.addTrack(format) }
        // The muxer is started only after every track is added, because tracks cannot be added
        // once it has started.
        out.start()
        // -1 marks that no track has been read yet. The first track replaces it with the real
        // start time.
        var fromUs = -1L
        // A single BufferInfo is reused for every sample of every track.
        val info = MediaCodec.BufferInfo()
        // Each track is read to the end of the range before the next one starts. The buffer uses
        // the track's KEY_MAX_INPUT_SIZE, or 1 shl 20 (1,048,576 bytes) when the format lacks it.
        tracks.forEachIndexed { n, (track, format) ->
            val buffer = ByteBuffer.allocate(
                if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) else 1 shl 20
            )
            // Only one track is selected at a time, so readSampleData returns samples of this
            // track alone.
            extractor.selectTrack(track)
            // The first track seeks to the sync sample at or before startUs, and later tracks seek
            // to that same point.
            extractor.seekTo(if (fromUs < 0) startUs else fromUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
            // fromUs becomes the time of the sync sample actually reached. For example, a start of
            // 12,300,000 µs with key frames at 10 s and 12 s gives fromUs 12,000,000, so the clip
            // begins 0.3 s early.
            if (fromUs < 0) fromUs = extractor.sampleTime
            while (true) {
                buffer.clear()
                // readSampleData returns a negative size once the track has no more samples.
                val size = extractor.readSampleData(buffer, 0)
                val timeUs = extractor.sampleTime
                // Reading stops at the end of the stream or at the first sample after endUs. A
                // sample exactly at endUs is still copied.
                if (size < 0 || timeUs > endUs) break
                // A later track may seek to a sync sample before fromUs. Those early samples are
                // skipped, so no output timestamp is negative.
                if (timeUs >= fromUs) {
                    // Only the sync flag is carried over, as the muxer's key-frame flag.
                    val flags = if (extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
                    // Timestamps are shifted so the clip starts at zero. A sample at 12,500,000 µs
                    // with fromUs 12,000,000 is written at 500,000.
                    info.set(0, size, timeUs - fromUs, flags)
                    out.writeSampleData(outTracks[n], buffer, info)
                    // Each track gets an equal share of 100. With two tracks, halfway through the
                    // second gives (1 + 0.5) × 100 / 2 = 75. coerceAtLeast(1) prevents division by
                    // zero when endUs equals fromUs.
                    onProgress(((n + (timeUs - fromUs).toFloat() / (endUs - fromUs).coerceAtLeast(1)) * 100 / tracks.size).toInt())
                }
                extractor.advance()
            }
            // Unselecting the track keeps its samples out of the next track's reads.
            extractor.unselectTrack(track)
        }
        // stop writes the file's final structure. If it throws, the catch deletes the partial
        // file.
        out.stop()
        target
    } catch (e: Exception) {
        // Any failure removes the partly written file before returning null.
        target.delete()
        null
    } finally {
        // runCatching keeps an error while releasing the muxer from skipping the extractor release
        // or replacing the returned value.
        runCatching { muxer?.release() }
        extractor.release()
    }
}
