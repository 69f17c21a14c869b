// Stand-in for the phone's screen and the hardware behind a screen capture: the compositor that
// mirrors the screen into each VirtualDisplay's surface, the encoder's input surface (frames with
// key frames per the configured interval, suspend and sync requests as MediaCodec documents them),
// and MediaRecorder writing its MP4. Robolectric shadows, test
// scope only; see DeviceStandIns for how to switch them on.
package com.example.screenrecorder.stubs

import android.hardware.display.DisplayManagerGlobal
import android.hardware.display.IVirtualDisplayCallback
import android.hardware.display.VirtualDisplay
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.view.Display
import android.view.Surface
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

/** The screen: every live VirtualDisplay shows it in its current surface. */
object StandInScreen {
    /** The colour of every pixel on the screen (ARGB). */
    @Volatile var color: Int = 0xFF1E88E5.toInt()

    private val displays = CopyOnWriteArrayList<VirtualDisplay>()
    private val lastShown = ConcurrentHashMap<VirtualDisplay, Surface>()
    private val inputs = ConcurrentHashMap<Surface, (Long) -> Unit>()

    init {
        thread(isDaemon = true, name = "standin-screen") {
            while (true) {
                val nowUs = System.nanoTime() / 1000
                for (d in displays) {
                    if (d.token == null) { displays -= d; lastShown.remove(d); continue }
                    val s = d.surface ?: continue
                    val input = inputs[s]
                    if (input != null) input(nowUs)
                    else if (lastShown[d] !== s) {
                        // Any other surface (an ImageReader's) gets one frame each time a display starts showing in it.
                        lastShown[d] = s
                        runCatching {
                            val canvas = s.lockHardwareCanvas()
                            // Every frame is one solid colour, whereas a real virtual display
                            // mirrors what is rendered on screen.
                            canvas.drawColor(color)
                            s.unlockCanvasAndPost(canvas)
                        }
                    }
                }
                Thread.sleep(2)
            }
        }
    }

    internal fun show(display: VirtualDisplay) { displays += display }
    internal fun input(surface: Surface, onFrame: (Long) -> Unit) { inputs[surface] = onFrame }
    internal fun remove(surface: Surface?) { surface?.let { inputs.remove(it) } }
}

@Implements(VirtualDisplay::class)
class StandInVirtualDisplay {
    @RealObject private lateinit var display: VirtualDisplay

    @Implementation
    protected fun __constructor__(global: DisplayManagerGlobal, d: Display, token: IVirtualDisplayCallback, surface: Surface?) {
        Shadow.invokeConstructor(VirtualDisplay::class.java, display, from(DisplayManagerGlobal::class.java, global),
            from(Display::class.java, d), from(IVirtualDisplayCallback::class.java, token), from(Surface::class.java, surface))
        StandInScreen.show(display)
    }
}

/** MediaCodec as ShadowMediaCodec has it, plus the encoder's input surface. */
@Implements(MediaCodec::class)
class StandInEncoder : ShadowMediaCodec() {
    @RealObject private lateinit var codec: MediaCodec
    private var input: Surface? = null
    private var frameUs = 33_333L
    private var gop = 30
    private var frameNo = 0
    private var lastUs = 0L
    private var ended = false
    @Volatile private var suspended = false
    @Volatile private var syncWanted = false

    @Implementation
    protected fun createInputSurface(): Surface {
        val f = lastVideoFormat ?: error("configure the encoder first")
        val fps = f.getInteger(MediaFormat.KEY_FRAME_RATE, 30).coerceAtLeast(1)
        frameUs = 1_000_000L / fps
        gop = (f.getNumber(MediaFormat.KEY_I_FRAME_INTERVAL, 1).toFloat() * fps).toInt().coerceAtLeast(1)
        return Surface().also { input = it; StandInScreen.input(it, ::frame) }
    }

    @Synchronized
    private fun frame(nowUs: Long) {
        if (suspended || ended || nowUs - lastUs < frameUs) return
        val i = codec.dequeueInputBuffer(0)
        if (i < 0) return
        lastUs = nowUs
        val key = syncWanted || frameNo % gop == 0
        syncWanted = false
        codec.getInputBuffer(i)!!.putInt(frameNo++).put(if (key) 1 else 0)
        codec.queueInputBuffer(i, 0, 5, nowUs, if (key) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
    }

    @Implementation
    @Synchronized
    protected fun signalEndOfInputStream() {
        StandInScreen.remove(input)
        ended = true
        val i = codec.dequeueInputBuffer(100_000)
        if (i >= 0) codec.queueInputBuffer(i, 0, 0, lastUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
    }

    @Implementation
    protected fun setParameters(keys: Array<String>, values: Array<Any?>) {
        // Only suspend and sync-frame requests take effect here. Other keys, such as
        // PARAMETER_KEY_VIDEO_BITRATE, are ignored, while the real MediaCodec applies them.
        keys.forEachIndexed { n, key ->
            when (key) {
                MediaCodec.PARAMETER_KEY_SUSPEND -> suspended = values[n] == 1
                MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME -> syncWanted = true
            }
        }
    }

    @Implementation
    protected fun native_release() = StandInScreen.remove(input)

    companion object {
        /** Set by the video encoder chip when it is configured (DeviceStandIns). */
        @Volatile internal var lastVideoFormat: MediaFormat? = null
    }
}

/**
 * MediaRecorder that writes its MP4 (through MediaMuxer) from the frames its surface receives: a
 * video sample per frame at the set frame rate and bitrate, AAC frames when an audio source is set,
 * paused time left out, and the max-file-size / next-output-file events of the real one.
 */
@Implements(MediaRecorder::class)
class StandInMediaRecorder : ShadowMediaRecorder() {
    @RealObject private lateinit var recorder: MediaRecorder
    private var hasAudio = false
    private var surface: Surface? = null
    private var muxer: MediaMuxer? = null
    private var next: File? = null
    private var startUs = 0L
    private var pausedUs = 0L
    private var pauseAtUs = 0L
    private var lastUs = 0L
    private var frameNo = 0
    private var aacFrames = 0L
    private var bytes = 0L
    private var approached = false
    @Volatile private var paused = false

    override fun setAudioSource(audioSource: Int) {
        super.setAudioSource(audioSource)
        hasAudio = true
    }

    override fun getSurface(): Surface = super.getSurface().also { surface = it; StandInScreen.input(it, ::frame) }

    override fun start() {
        super.start()
        open(outputPath)
    }

    @Implementation
    @Synchronized
    protected fun pause() {
        pauseAtUs = System.nanoTime() / 1000
        paused = true
    }

    @Implementation
    @Synchronized
    protected fun resume() {
        pausedUs += System.nanoTime() / 1000 - pauseAtUs
        paused = false
    }

    @Implementation
    protected fun setNextOutputFile(file: File) { next = file }

    override fun stop() {
        super.stop()
        StandInScreen.remove(surface)
        close()
    }

    override fun release() {
        StandInScreen.remove(surface)
        close()
        super.release()
    }

    private fun open(path: String) {
        muxer = MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4).apply {
            val mime = when (videoEncoder) {
                MediaRecorder.VideoEncoder.HEVC -> MediaFormat.MIMETYPE_VIDEO_HEVC
                MediaRecorder.VideoEncoder.AV1 -> MediaFormat.MIMETYPE_VIDEO_AV1
                else -> MediaFormat.MIMETYPE_VIDEO_AVC
            }
            addTrack(MediaFormat.createVideoFormat(mime, videoWidth, videoHeight).apply {
                setInteger(MediaFormat.KEY_FRAME_RATE, videoFrameRate)
                setInteger(MediaFormat.KEY_BIT_RATE, videoEncodingBitRate)
            })
            if (hasAudio) addTrack(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, audioSamplingRate, audioChannels).apply {
                setInteger(MediaFormat.KEY_BIT_RATE, audioEncodingBitRate)
            })
            start()
        }
        startUs = System.nanoTime() / 1000
        pausedUs = 0
        frameNo = 0
        aacFrames = 0
        bytes = 0
        approached = false
    }

    private fun close() {
        muxer?.let { runCatching { it.stop() }; it.release() }
        muxer = null
    }

    @Synchronized
    private fun frame(nowUs: Long) {
        val m = muxer ?: return
        val fps = videoFrameRate.coerceAtLeast(1)
        if (paused || nowUs - lastUs < 1_000_000L / fps) return
        lastUs = nowUs
        val pts = nowUs - startUs - pausedUs
        val key = frameNo++ % fps == 0
        // Samples are zero-filled buffers sized from the bitrate (tripled for key frames), with a
        // key frame every fps frames. A real MediaRecorder stores encoded video and audio.
        write(m, 0, videoEncodingBitRate / 8 / fps * (if (key) 3 else 1), pts, if (key) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
        while (hasAudio && aacFrames * 1024 * 1_000_000L / audioSamplingRate <= pts) {
            write(m, 1, audioEncodingBitRate / 8 * 1024 / audioSamplingRate, aacFrames++ * 1024 * 1_000_000L / audioSamplingRate, 0)
        }
        val max = maxFileSize
        if (max <= 0) return
        if (!approached && bytes >= max * 9 / 10) {
            approached = true
            info(MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_APPROACHING)
        }
        if (bytes < max) return
        close()
        val n = next
        next = null
        if (n != null) {
            open(n.absolutePath)
            info(MediaRecorder.MEDIA_RECORDER_INFO_NEXT_OUTPUT_FILE_STARTED)
        } else info(MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED)
    }

    private fun write(m: MediaMuxer, track: Int, size: Int, pts: Long, flags: Int) {
        val n = size.coerceAtLeast(1)
        m.writeSampleData(track, ByteBuffer.allocate(n), MediaCodec.BufferInfo().apply { set(0, n, pts, flags) })
        bytes += n
    }

    private fun info(what: Int) = Handler(Looper.getMainLooper()).post { infoListener?.onInfo(recorder, what, 0) }
}
