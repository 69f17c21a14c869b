// Stand-in for the phone's MP4 writer (MediaMuxer, in place of ShadowMediaMuxer): the sample bytes
// go to the file one after another, and the tracks and samples each file received are kept for
// reading back with StandInMuxer.of(file). Test scope only.
package com.example.screenrecorder.stubs

import android.media.MediaFormat
import android.media.MediaMuxer
import dalvik.system.CloseGuard
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

@Implements(MediaMuxer::class)
class StandInMuxer {
    @RealObject private lateinit var muxer: MediaMuxer

    class Sample(val track: Int, val ptsUs: Long, val size: Int, val flags: Int)

    class MuxedFile(val path: String, internal val out: FileOutputStream) {
        val tracks = CopyOnWriteArrayList<MediaFormat>()
        val samples = CopyOnWriteArrayList<Sample>()
        @Volatile var stopped = false

        fun track(mimePrefix: String) = tracks.indexOfFirst { it.getString(MediaFormat.KEY_MIME)!!.startsWith(mimePrefix) }
        fun samplesOf(mimePrefix: String) = track(mimePrefix).let { t -> samples.filter { it.track == t } }
    }

    @Implementation
    protected fun __constructor__(path: String, format: Int) {
        val out = FileOutputStream(path)
        byFd[out.fd] = MuxedFile(File(path).absolutePath, out)
        ReflectionHelpers.setField(MediaMuxer::class.java, muxer, "mCloseGuard", CloseGuard.get())
        ReflectionHelpers.setField(MediaMuxer::class.java, muxer, "mLastTrackIndex", -1)
        ReflectionHelpers.callInstanceMethod<Any>(MediaMuxer::class.java, muxer, "setUpMediaMuxer",
            from(FileDescriptor::class.java, out.fd), from(Int::class.javaPrimitiveType, format))
    }

    companion object {
        private val byFd = ConcurrentHashMap<FileDescriptor, MuxedFile>()
        private val byId = ConcurrentHashMap<Long, MuxedFile>()
        private val files = ConcurrentHashMap<String, MuxedFile>()
        private val ids = AtomicLong(1)

        /** What the muxer received for this file, or null if no muxer wrote it. */
        fun of(file: File): MuxedFile? = files[file.absolutePath]

        @JvmStatic
        @Implementation
        protected fun nativeSetup(fd: FileDescriptor, format: Int): Long {
            val id = ids.getAndIncrement()
            byId[id] = byFd.remove(fd)!!.also { files[it.path] = it }
            return id
        }

        @JvmStatic
        @Implementation
        protected fun nativeAddTrack(id: Long, keys: Array<String>, values: Array<Any?>): Int {
            val format = MediaFormat()
            keys.forEachIndexed { i, k ->
                when (val v = values[i]) {
                    is Int -> format.setInteger(k, v)
                    is Long -> format.setLong(k, v)
                    is Float -> format.setFloat(k, v)
                    is String -> format.setString(k, v)
                    is ByteBuffer? -> format.setByteBuffer(k, v)
                }
            }
            val f = byId.getValue(id)
            f.tracks += format
            return f.tracks.size - 1
        }

        @JvmStatic
        @Implementation
        protected fun nativeWriteSampleData(id: Long, track: Int, buf: ByteBuffer, offset: Int, size: Int, ptsUs: Long, flags: Int) {
            val f = byId.getValue(id)
            f.samples += Sample(track, ptsUs, size, flags)
            val bytes = ByteArray(size)
            buf.position(offset)
            buf.get(bytes)
            // Sample bytes are appended raw with no MP4 boxes, so unlike MediaMuxer the file is
            // not a playable MP4. Tests read its tracks and samples back through of(file).
            f.out.write(bytes)
        }

        @JvmStatic
        @Implementation
        protected fun nativeStop(id: Long) {
            byId.remove(id)?.let { it.out.close(); it.stopped = true }
        }
    }
}
