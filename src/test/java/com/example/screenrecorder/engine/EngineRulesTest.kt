/*
 * Checks engine rules under Robolectric, where no codec exists until a test adds one.
 * CodecValidator clamps a RecordingConfig to a registered encoder or to fixed fallbacks.
 * UniversalCodecHelper derives even and 16-aligned sizes from the screen. ReplayBuffer writes only
 * the window it keeps, and AudioMixer scales, clips and hands on microphone samples. Only
 * registerAvcEncoder adds an encoder, and the microphone is ShadowAudioRecord's source provider,
 * whose reads each test scripts. AudioMixer works on its own thread, so its tests get results back
 * through a queue, a latch and atomics.
 */
package com.example.screenrecorder.engine

import android.media.MediaCodec
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import androidx.test.core.app.ApplicationProvider
import com.example.screenrecorder.model.AudioSource
import com.example.screenrecorder.model.BitrateMode
import com.example.screenrecorder.model.RecordingConfig
import com.example.screenrecorder.model.VideoCodec
import com.example.screenrecorder.model.VideoOrientation
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodecList

@RunWith(RobolectricTestRunner::class)
class EngineRulesTest {
    /**
     * The Robolectric application. It is passed where CodecValidator needs a Context, and its
     * cache folder holds the replay file.
     */
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()

    /** One AVC encoder, High profile at level 4 (8192 macroblocks a frame, 30 fps at 1080p, 25 Mbps), sides up to 1920. */
    private fun registerAvcEncoder() {
        // The format's 1920 by 1920 is the largest size the encoder reports, so either side may be
        // up to 1920 whatever the orientation. This is why 3840 must be halved in the validator
        // test.
        val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1920)
        val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(format)
            .setIsEncoder(true)
            .setProfileLevels(arrayOf(CodecProfileLevel().apply {
                profile = CodecProfileLevel.AVCProfileHigh
                level = CodecProfileLevel.AVCLevel4
            }))
            .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatSurface))
            .build()
        // Registered in ShadowMediaCodecList, the list MediaCodecList reads under Robolectric. A
        // test that never calls this sees no encoder at all, and the fallback test depends on
        // that.
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("test.avc.encoder").setIsEncoder(true).setCapabilities(caps).build()
        )
    }

    @Test
    fun validatorClampsConfigToTheRegisteredEncoder() {
        registerAvcEncoder()
        // Every field is out of range at once: 4K portrait, 120 fps, 100 Mbps, HEVC with CBR, an
        // odd sample rate, and gains, countdown and ducking past their bounds.
        val asked = RecordingConfig(
            width = 2160, height = 3840, useDeviceResolution = false, fps = 120, videoBitrateMbps = 100f,
            codec = VideoCodec.H265, bitrateMode = BitrateMode.CBR, audioSampleRateHz = 46050,
            audioBitrateKbps = 500, countdownSec = 99, internalVolumeGain = 5f, duckingLevel = 0f
        )
        val safe = CodecValidator.resolveAndValidateConfig(context, asked)
        // HEVC has no encoder here; 2160x3840 is scaled by 0.5 to fit 1920 and rounded down to 16.
        assertEquals(VideoCodec.H264, safe.codec)
        assertEquals(1072 to 1920, safe.width to safe.height)
        // The expected values are the clamp limits. 120 fps falls to the 30 that level 4 allows,
        // and 100 Mbps to its 25 Mbps. CBR becomes VBR and 46050 Hz becomes 48000. Audio bitrate
        // is capped at 320 kbps, the countdown at 60 s and the internal gain at 2, while a ducking
        // level of 0 is raised to 0.05.
        assertEquals(30, safe.fps)
        assertEquals(25f, safe.videoBitrateMbps)
        assertEquals(BitrateMode.VBR, safe.bitrateMode)
        assertEquals(48000, safe.audioSampleRateHz)
        assertEquals(320, safe.audioBitrateKbps)
        assertEquals(60, safe.countdownSec)
        assertEquals(2f, safe.internalVolumeGain)
        assertEquals(0.05f, safe.duckingLevel)
        // A size the encoder takes as it is stays untouched.
        assertEquals(1080 to 1920, CodecValidator.validateAndClampConfig(asked.copy(width = 1080, height = 1920)).let { it.width to it.height })
    }

    @Test
    fun validatorFallsBackToSafeValuesWithoutAnEncoder() {
        val safe = CodecValidator.validateAndClampConfig(
            RecordingConfig(width = 1080, height = 2410, fps = 120, codec = VideoCodec.AV1, bitrateMode = BitrateMode.CQ, audioSampleRateHz = 44100)
        )
        // With no encoder the size is still cut to multiples of 16: 1080 to 1072 and 2410 to 2400.
        // fps is capped at 60 rather than 30, and 44100 Hz is replaced by 48000.
        assertEquals(listOf(1072, 2400, 60, 48000), listOf(safe.width, safe.height, safe.fps, safe.audioSampleRateHz))
        // AV1 and CQ both come back as H.264 and VBR.
        assertEquals(VideoCodec.H264 to BitrateMode.VBR, safe.codec to safe.bitrateMode)
    }

    @Test
    @Config(qualifiers = "w361dp-h641dp-mdpi")
    fun deviceResolutionIsEvenAndFollowsOrientation() {
        // The qualifiers make the screen 361 by 641 pixels at mdpi. Each side is rounded down to
        // an even number, giving 360 by 640, and with no orientation given the portrait order is
        // returned.
        assertEquals(360 to 640, UniversalCodecHelper.getDeviceResolution(context))
        assertEquals(360 to 640, UniversalCodecHelper.getDeviceResolution(context, VideoOrientation.PORTRAIT))
        // LANDSCAPE swaps the pair so the longer side comes first.
        assertEquals(640 to 360, UniversalCodecHelper.getDeviceResolution(context, VideoOrientation.LANDSCAPE))
        // alignResolution16 rounds down to 16 rather than 2: 2410 / 16 is 150.6, so the height
        // becomes 150 * 16 = 2400.
        assertEquals(1072 to 2400, UniversalCodecHelper.alignResolution16(1080, 2410))
    }

    @Test
    fun replayBufferKeepsItsWindowFromAKeyFrame() {
        val buffer = ReplayBuffer(durationSec = 1).apply {
            videoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720)
            audioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2)
        }
        // Flags are bit sets. Only 0, 3 and 6 are key frames, and 99 carries
        // BUFFER_FLAG_CODEC_CONFIG alone.
        val key = MediaCodec.BUFFER_FLAG_KEY_FRAME
        // id, video?, pts, flags; the payload of each packet is its id.
        listOf(
            arrayOf(0, true, 0L, key), arrayOf(1, false, 100_000L, 0), arrayOf(2, true, 500_000L, 0),
            arrayOf(3, true, 1_000_000L, key), arrayOf(4, false, 1_100_000L, 0), arrayOf(5, true, 1_500_000L, 0),
            arrayOf(6, true, 2_000_000L, key), arrayOf(7, false, 2_100_000L, 0),
            arrayOf(99, true, 2_200_000L, MediaCodec.BUFFER_FLAG_CODEC_CONFIG), arrayOf(8, true, 2_250_000L, 0)
        ).forEach { (id, video, pts, flags) ->
            val info = MediaCodec.BufferInfo().apply { set(0, 1, pts as Long, flags as Int) }
            // A one-byte payload, matching size 1 in the BufferInfo, so each packet kept adds
            // exactly its id to the file.
            val data = ByteBuffer.wrap(byteArrayOf((id as Int).toByte()))
            if (video as Boolean) buffer.addVideoPacket(data, info) else buffer.addAudioPacket(data, info)
        }
        // No muxer shadow is configured here. The asserted bytes show that each kept sample's
        // bytes land in the file in order.
        val out = File(context.cacheDir, "replay.mp4")
        var saved: File? = null
        // runBlocking does not return until the coroutines started in its scope finish, so saved
        // is set before the assertions. The error callback rethrows, so a failed save fails the
        // test.
        runBlocking { buffer.saveReplayToFile(out, this, { saved = it }, { throw it }) }
        // The cut-off is 2.25 s - 1 s: packets 3..5 fall before the next key frame (6) and go with it.
        assertEquals(out, saved)
        // Packet 99 is missing although its pts of 2_200_000 lies inside the window, so
        // codec-config packets are not written as samples.
        assertArrayEquals(byteArrayOf(6, 7, 8), out.readBytes())
    }

    @Test
    fun audioMixerAppliesGainAndSoftClipsPeaks() {
        // 1000 and 0 stay linear after doubling, while 16000 and -20000 pass the soft-clip knee,
        // one on each sign.
        val input = shortArrayOf(1000, 16000, -20000, 0)
        // Every read fills the start of the requested buffer with these four samples and reports
        // four. Each mixed buffer the mixer emits is therefore built from the same values.
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(data: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                    input.copyInto(data, offset)
                    return input.size
                }
            }
        }
        // Capacity one: offer drops every later buffer, so the queue keeps the first mixed one
        // even though the mixer goes on reading until stop.
        val mixed = ArrayBlockingQueue<ShortArray>(1)
        // One channel gives one output short per input sample, and micVolumeGain 2 is the factor
        // the expected values use.
        val config = RecordingConfig(audioSource = AudioSource.MIC, audioChannels = 1, micVolumeGain = 2f)
        // The callback gets bytes and a length. They are read back as little-endian 16-bit
        // samples, the order the expected shorts assume.
        val mixer = AudioMixer(config, null) { data, size, _ ->
            val shorts = ByteBuffer.wrap(data, 0, size).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
            mixed.offer(ShortArray(shorts.remaining()).also { shorts.get(it) })
        }
        mixer.start()
        // poll waits up to five seconds for the mixer thread. A null result would fail the array
        // comparison.
        val first = mixed.poll(5, TimeUnit.SECONDS)
        mixer.stop()
        // x2, then everything past 28000 is squeezed by tanh into the last 4767: 32000 -> 29532, 40000 -> 31630.
        assertArrayEquals(shortArrayOf(2000, 29532, -31630, 0), first)
    }

    @Test
    fun audioMixerStopWaitsForTheBufferInFlight() {
        // Opened when the shadow read begins, so stop() is called while a read is under way.
        val reading = CountDownLatch(1)
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(data: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                    reading.countDown()
                    // The 300 ms sleep is long enough that stop() lands in the middle of the read.
                    Thread.sleep(300)
                    // Reports a full buffer, so the mixer has a buffer to deliver when the read
                    // ends.
                    return size
                }
            }
        }
        val stopped = AtomicBoolean(false)
        val late = AtomicInteger(0)
        // Any delivery seen after stop() has returned is counted as late.
        val mixer = AudioMixer(RecordingConfig(audioSource = AudioSource.MIC), null) { _, _, _ ->
            if (stopped.get()) late.incrementAndGet()
        }
        mixer.start()
        assertTrue(reading.await(5, TimeUnit.SECONDS))
        mixer.stop()
        // Set only after stop() returns, so deliveries made inside stop() are not counted.
        stopped.set(true)
        // 600 ms covers the rest of the 300 ms read plus a margin, giving a late delivery time to
        // show up.
        Thread.sleep(600)
        // The buffer being read when stop() was called went out before stop() returned, or not at all.
        assertEquals(0, late.get())
    }
}
