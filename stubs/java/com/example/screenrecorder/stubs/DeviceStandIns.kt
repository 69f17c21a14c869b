// Stand-in for the parts of a phone that a JVM has not got: the system's screen-capture grant
// (MediaProjection token), the hardware encoders (H.264, H.265, AAC in MediaCodecList / MediaCodec),
// the microphone and the system audio (AudioRecord), and the accelerometer. Test scope only.
//
// Use: annotate the test (or run) with @Config(shadows = [StandInEncoder::class, StandInMuxer::class,
// StandInMediaRecorder::class, StandInVirtualDisplay::class, StandInAudioService::class]) in
// GraphicsMode NATIVE and call DeviceStandIns.install(context) before the app starts recording.
// DeviceStandIns.grant() is the Intent the system's consent screen returns with RESULT_OK.
package com.example.screenrecorder.stubs

import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaCodecInfo
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.media.projection.IMediaProjection
import android.media.audiopolicy.AudioPolicy
import android.media.projection.IMediaProjectionCallback
import android.os.Binder
import android.os.Bundle
import android.os.IInterface
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.util.WeakHashMap
import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioManager
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowSensor

object DeviceStandIns {
    /** How MediaProjectionManager finds the token in the consent result. */
    private const val EXTRA_MEDIA_PROJECTION = "android.media.projection.extra.EXTRA_MEDIA_PROJECTION"

    /** Callbacks of the projections the system has started and not stopped. */
    private val running = mutableListOf<IMediaProjectionCallback>()

    /** Audio inputs by record: ShadowAudioRecord asks for the source again on every read. */
    private val sources = WeakHashMap<AudioRecord, ToneSource>()

    /** Registers the device's encoders, its audio inputs and its accelerometer. */
    fun install(context: Context) {
        // The profile and level a phone's 4K encoder reports; without one, VideoCapabilities falls
        // back to the lowest level's sizes and bitrates instead of the ranges below.
        for ((mime, level) in listOf(
            MediaFormat.MIMETYPE_VIDEO_AVC to profileLevel(CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel52),
            MediaFormat.MIMETYPE_VIDEO_HEVC to profileLevel(CodecProfileLevel.HEVCProfileMain, CodecProfileLevel.HEVCHighTierLevel51)
        )) {
            ShadowMediaCodec.addEncoder(mime, ShadowMediaCodec.CodecConfig(64, 512 * 1024, VideoEncoderChip()))
            ShadowMediaCodecList.addCodec(encoderInfo(mime, MediaFormat().apply {
                setString(MediaFormat.KEY_MIME, mime)
                setString("size-range", "64x64-3840x2176")
                setString("alignment", "2x2")
                setString("block-size", "16x16")
                setString("block-count-range", "1-32640")
                setString("blocks-per-second-range", "1-1958400")
                setString("bitrate-range", "1-100000000")
                setString("frame-rate-range", "1-120")
                setString("feature-bitrate-modes", "VBR,CBR")
            }, level))
        }
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(16 * 1024, 16 * 1024, AacEncoderChip()))
        ShadowMediaCodecList.addCodec(encoderInfo(MediaFormat.MIMETYPE_AUDIO_AAC, MediaFormat().apply {
            setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC)
            setString("sample-rate-ranges", "8000-48000")
            setString("bitrate-range", "8000-960000")
            setString("max-channel-count", "6")
        }))
        // Every record gets a generated sine tone instead of captured sound. A MIC record and a
        // playback-capture record differ only in pitch, whereas a real AudioRecord delivers what
        // the device hears or plays.
        ShadowAudioRecord.setSourceProvider { record -> synchronized(sources) { sources.getOrPut(record) { ToneSource(record) } } }
        val sensors = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        if (sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        }
    }

    private fun profileLevel(profile: Int, level: Int) = CodecProfileLevel().also { it.profile = profile; it.level = level }

    private fun encoderInfo(mime: String, format: MediaFormat, level: CodecProfileLevel? = null): MediaCodecInfo = MediaCodecInfoBuilder.newBuilder()
        .setName("standin.encoder.$mime")
        .setIsEncoder(true)
        .setIsHardwareAccelerated(true)
        .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(format)
            .setIsEncoder(true)
            .apply { if (level != null) setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)).setProfileLevels(arrayOf(level)) }
            .build())
        .build()

    /**
     * What the system's capture consent returns: a fresh projection token. The token starts and
     * stops like the system's (start registers the app's callback, stop calls its onStop).
     */
    fun grant(): Intent {
        var callback: IMediaProjectionCallback? = null
        lateinit var token: IMediaProjection
        val binder = object : Binder() {
            override fun queryLocalInterface(descriptor: String): IInterface = token
        }
        token = Proxy.newProxyInstance(IMediaProjection::class.java.classLoader, arrayOf(IMediaProjection::class.java)) { _, method, args ->
            when (method.name) {
                "start" -> (args[0] as IMediaProjectionCallback).also { callback = it; synchronized(running) { running += it } }.let { null }
                "stop" -> callback?.let { cb -> synchronized(running) { running -= cb }; callback = null; cb.onStop() }.let { null }
                "asBinder" -> binder
                "isValid", "canProjectVideo", "canProjectAudio" -> true
                "applyVirtualDisplayFlags" -> args[0]
                "getTaskId" -> -1
                else -> null
            }
        } as IMediaProjection
        return Intent().putExtras(Bundle().apply { putBinder(EXTRA_MEDIA_PROJECTION, binder) })
    }

    /** The user ends the capture from the system UI (status-bar chip or "stop sharing"). */
    fun revokeProjections() = synchronized(running) { running.toList().also { running.clear() } }.forEach { it.onStop() }

    /** The phone's video encoder: a frame of about bitrate / 8 / fps bytes, key frames three times that. */
    private class VideoEncoderChip : ShadowMediaCodec.CodecConfig.Codec {
        @Volatile private var frameBytes = 4096

        override fun onConfigured(format: MediaFormat, surface: android.view.Surface?, crypto: android.media.MediaCrypto?, flags: Int) {
            val bitrate = format.getInteger(MediaFormat.KEY_BIT_RATE, 8_000_000)
            val fps = format.getInteger(MediaFormat.KEY_FRAME_RATE, 30).coerceAtLeast(1)
            frameBytes = (bitrate / 8 / fps).coerceIn(16, 100_000)
            StandInEncoder.lastVideoFormat = format
        }

        override fun process(input: ByteBuffer, output: ByteBuffer) {
            if (input.remaining() < 5) return
            val frame = input.int
            val key = input.get().toInt() == 1
            val n = minOf(output.remaining(), if (key) frameBytes * 3 else frameBytes)
            // The output is a byte ramp starting at the frame number, not an H.264 or H.265
            // bitstream as a real encoder emits. Only its size follows the configured bitrate.
            repeat(n) { output.put((frame + it).toByte()) }
        }
    }

    /** The phone's AAC encoder: PCM in, about bitrate / (16 · rate · channels) of it out. */
    private class AacEncoderChip : ShadowMediaCodec.CodecConfig.Codec {
        @Volatile private var ratio = 0.125

        override fun onConfigured(format: MediaFormat, surface: android.view.Surface?, crypto: android.media.MediaCrypto?, flags: Int) {
            val pcmBitrate = 16.0 * format.getInteger(MediaFormat.KEY_SAMPLE_RATE) * format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            ratio = format.getInteger(MediaFormat.KEY_BIT_RATE, 128_000) / pcmBitrate
        }

        override fun process(input: ByteBuffer, output: ByteBuffer) {
            val n = (input.remaining() * ratio).toInt().coerceIn(if (input.hasRemaining()) 1 else 0, output.remaining())
            // Copies a slice of the PCM input unchanged, so unlike a real AAC encoder the output
            // is not AAC. Only its length scales with the bitrate ratio.
            repeat(n) { output.put(input.get()) }
            input.position(input.limit())
        }
    }

    /**
     * Microphone (440 Hz) or system audio (660 Hz) as a tone, delivered at the record's real rate:
     * a blocking read waits for its samples, a non-blocking one returns what has arrived.
     */
    private class ToneSource(record: AudioRecord) : ShadowAudioRecord.AudioRecordSource {
        private val rate = record.sampleRate
        private val channels = record.channelCount
        private val hz = if (record.audioSource == android.media.MediaRecorder.AudioSource.MIC) 440.0 else 660.0
        private val startNs = System.nanoTime()
        private var frames = 0L

        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
            val wanted = sizeInShorts / channels
            var ready = (System.nanoTime() - startNs) * rate / 1_000_000_000L - frames
            if (ready < wanted && isBlocking) {
                Thread.sleep((wanted - ready) * 1000L / rate + 1)
                ready = wanted.toLong()
            }
            val n = minOf(ready, wanted.toLong()).toInt().coerceAtLeast(0)
            for (f in 0 until n) {
                val s = (sin(2 * PI * hz * (frames + f) / rate) * 8000).toInt().toShort()
                for (c in 0 until channels) audioData[offsetInShorts + f * channels + c] = s
            }
            frames += n
            return n * channels
        }
    }
}

/**
 * The system's audio service accepts the audio policy of a playback capture (system audio through a
 * MediaProjection), so AudioRecord.Builder with an AudioPlaybackCaptureConfiguration gives a record.
 */
@Implements(AudioManager::class)
class StandInAudioService : ShadowAudioManager() {
    companion object {
        @JvmStatic
        @Implementation
        protected fun registerAudioPolicyStatic(policy: AudioPolicy): Int {
            policy.setRegistration("standin-playback-capture")
            // Always reports SUCCESS without any audio service, whereas the real call can return
            // AudioManager.ERROR.
            return AudioManager.SUCCESS
        }
    }
}
