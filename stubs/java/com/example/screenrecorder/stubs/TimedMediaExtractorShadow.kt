/*
 * Sample time and sync flag come only from the byte read position, so times are evenly spaced at
 * the frame rate, unlike a device extractor, which reports the timestamps stored in the file.
 */
package com.example.screenrecorder.stubs

import android.media.MediaExtractor
import android.media.MediaFormat
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.util.ReflectionHelpers

/**
 * STAND-IN for the clock of the device's MP4 demuxer (test scope only; enable it with
 * `@Config(shadows = [TimedMediaExtractorShadow::class])`).
 *
 * Robolectric's ShadowMediaExtractor keeps the bytes of each track registered with
 * `ShadowMediaExtractor.addTrack(dataSource, format, bytes)` and hands them out one buffer at a time
 * (one selected track at a time), but sample time, key-frame flag and seeking are native code on a
 * device and missing there. This adds them for a track made of equal samples: KEY_MAX_INPUT_SIZE
 * bytes each, KEY_FRAME_RATE of them per second, a key frame every KEY_I_FRAME_INTERVAL seconds (a
 * track without that key, such as audio, has key samples only). A reader whose buffer holds
 * KEY_MAX_INPUT_SIZE bytes then gets one sample per readSampleData.
 */
@Implements(MediaExtractor::class)
class TimedMediaExtractorShadow : ShadowMediaExtractor() {
    private val track: Int get() = ReflectionHelpers.getField(this, "selectedTrackIndex")
    private val positions: IntArray get() = ReflectionHelpers.getField(this, "trackSampleReadPositions")
    private val format: MediaFormat get() = getTrackFormat(track)
    private val sampleSize: Int get() = format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE)

    private val sampleCount: Int
        get() {
            val info = ReflectionHelpers.getField<List<Any>>(this, "tracks")[track]
            return ReflectionHelpers.getField<ByteArray>(info, "sampleData").size / sampleSize
        }

    private val samplesPerKey: Int
        get() = if (format.containsKey(MediaFormat.KEY_I_FRAME_INTERVAL)) {
            format.getInteger(MediaFormat.KEY_FRAME_RATE) * format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL)
        } else 1

    private val index: Int get() = positions[track] / sampleSize

    @Implementation
    protected fun getSampleTime(): Long =
        if (track < 0 || index >= sampleCount) -1 else index * 1_000_000L / format.getInteger(MediaFormat.KEY_FRAME_RATE)

    @Implementation
    protected fun getSampleFlags(): Int =
        if (track >= 0 && index < sampleCount && index % samplesPerKey == 0) MediaExtractor.SAMPLE_FLAG_SYNC else 0

    /** Only SEEK_TO_PREVIOUS_SYNC: the key sample at or before [timeUs]. */
    @Implementation
    protected fun seekTo(timeUs: Long, mode: Int) {
        val at = (timeUs * format.getInteger(MediaFormat.KEY_FRAME_RATE) / 1_000_000L).toInt().coerceIn(0, sampleCount - 1)
        positions[track] = at / samplesPerKey * samplesPerKey * sampleSize
    }
}
