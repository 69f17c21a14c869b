/*
 * Keeps a rolling window of encoded video and audio packets in memory and writes it to an MP4 file
 * on request. Encoder callbacks copy each sample into a CachedPacket and append it to one shared
 * deque under a lock. Only video additions trim the front of the deque. Saving takes a snapshot
 * under the same lock, then muxes it on an IO coroutine with timestamps shifted to start near
 * zero. videoFormat must be set before saving; audioFormat is optional, and audio packets are
 * skipped when it is null.
 */
package com.example.screenrecorder.engine

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import android.util.Log
import java.io.File
import java.nio.ByteBuffer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ReplayBuffer(val durationSec: Int = 60) {
    private val TAG = "ReplayBuffer"

    private val packets = ArrayDeque<CachedPacket>()
    private val lock = Object()
    /**
     * With the default of 60 seconds this is 60,000,000 µs, measured against video presentation
     * times.
     */
    private val maxDurationUs = durationSec * 1_000_000L

    var videoFormat: MediaFormat? = null
    var audioFormat: MediaFormat? = null

    fun addVideoPacket(buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
        // ข้าม codec config packet
        if ((info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) return
        if (info.size <= 0) return

        // Reads info.size bytes from the buffer's current position, then restores that position so
        // the caller's buffer is left as it was passed in.
        val data = ByteArray(info.size)
        val originalPos = buffer.position()
        buffer.get(data)
        buffer.position(originalPos)

        synchronized(lock) {
            val packet = CachedPacket(
                isVideo = true,
                data = data,
                flags = info.flags,
                presentationTimeUs = info.presentationTimeUs
            )
            packets.addLast(packet)

            // สั่งลบข้อมูลเก่าที่เกิน durationSec วินาที
            trimOldPackets()
        }
    }

    /**
     * Audio packets never trigger trimming, so they only leave the deque when a later video packet
     * trims it or clear() runs.
     */
    fun addAudioPacket(buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
        if ((info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) return
        if (info.size <= 0) return

        val data = ByteArray(info.size)
        val originalPos = buffer.position()
        buffer.get(data)
        buffer.position(originalPos)

        synchronized(lock) {
            val packet = CachedPacket(
                isVideo = false,
                data = data,
                flags = info.flags,
                presentationTimeUs = info.presentationTimeUs
            )
            packets.addLast(packet)
        }
    }

    /**
     * Must be called with lock held. Example: newest video at 70,000,000 µs gives a cutoff of
     * 10,000,000 µs. Each packet older than the cutoff is removed, and after every removal all
     * packets up to the next video key frame go too, including audio. The window can therefore be
     * shorter than durationSec.
     */
    private fun trimOldPackets() {
        // With no video packet buffered yet, nothing is trimmed.
        val newestVideo = packets.lastOrNull { it.isVideo } ?: return
        val oldestAllowedPts = newestVideo.presentationTimeUs - maxDurationUs

        while (packets.isNotEmpty()) {
            val oldest = packets.first()
            if (oldest.presentationTimeUs >= oldestAllowedPts) break
            packets.removeFirst()

            // ลบแพ็กเก็ตต่อไปจนกว่าตัวแรกจะเป็น I-frame ของ Video
            while (packets.isNotEmpty()) {
                val nextPkt = packets.first()
                if (nextPkt.isVideo && (nextPkt.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
                    break
                }
                packets.removeFirst()
            }
        }
    }

    fun saveReplayToFile(
        outputFile: File,
        scope: CoroutineScope,
        onSuccess: (File) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        val vFormat = videoFormat
        if (vFormat == null) {
            onError(IllegalStateException("ยังไม่ได้รับ Video Format จาก Encoder"))
            return
        }

        // Copying lets the encoders keep appending while the snapshot is muxed off the lock.
        val cachedList = synchronized(lock) {
            packets.toList()
        }

        if (cachedList.isEmpty()) {
            onError(IllegalStateException("ไม่มีข้อมูลในบัฟเฟอร์"))
            return
        }

        // From here on, onSuccess and onError run on the IO dispatcher, whereas the earlier errors
        // are reported on the caller's thread.
        scope.launch(Dispatchers.IO) {
            var muxer: MediaMuxer? = null
            try {
                Log.i(TAG, "กำลังเซฟคลิปย้อนหลังจำนวน ${cachedList.size} packets ไปที่ ${outputFile.name}...")

                muxer = MediaMuxer(outputFile.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                // All tracks have to be added before muxer.start().
                val vTrackIndex = muxer.addTrack(vFormat)
                var aTrackIndex = -1
                val aFormat = audioFormat
                if (aFormat != null) {
                    aTrackIndex = muxer.addTrack(aFormat)
                }
                muxer.start()

                // หาเวลาตั้งต้น (Base PTS) จากเวลาที่น้อยกว่าระหว่างวิดีโอและเสียงตัวแรก
                val firstVideoPts = cachedList.firstOrNull { it.isVideo }?.presentationTimeUs ?: 0L
                val firstAudioPts = cachedList.firstOrNull { !it.isVideo }?.presentationTimeUs ?: firstVideoPts
                val basePts = minOf(firstVideoPts, firstAudioPts)

                var lastVideoPts = 0L
                var lastAudioPts = 0L

                val bufferInfo = MediaCodec.BufferInfo()
                // A packet larger than 2 MB makes put() throw, which is handled by the catch
                // below.
                val buffer = ByteBuffer.allocateDirect(2 * 1024 * 1024) // 2MB

                for (pkt in cachedList) {
                    // ปรับเวลา PTS ให้เริ่มต้นที่ 0 ไล่ลำดับต่อเนื่อง
                    var writePts = pkt.presentationTimeUs - basePts
                    if (writePts < 0) writePts = 0L

                    if (pkt.isVideo) {
                        // ข้ามแพ็กเก็ตที่ PTS ย้อนกลับ
                        if (writePts < lastVideoPts) continue
                        lastVideoPts = writePts

                        buffer.clear()
                        buffer.put(pkt.data)
                        buffer.flip()

                        bufferInfo.set(0, pkt.data.size, writePts, pkt.flags)
                        muxer.writeSampleData(vTrackIndex, buffer, bufferInfo)
                    } else if (aTrackIndex != -1) {
                        if (writePts < lastAudioPts) continue
                        lastAudioPts = writePts

                        buffer.clear()
                        buffer.put(pkt.data)
                        buffer.flip()

                        bufferInfo.set(0, pkt.data.size, writePts, pkt.flags)
                        muxer.writeSampleData(aTrackIndex, buffer, bufferInfo)
                    }
                }

                // stop() finalises the MP4, so the file length logged below is only meaningful
                // after it.
                muxer.stop()
                muxer.release()

                Log.i(TAG, "เซฟคลิปย้อนหลังสำเร็จ: ${outputFile.absolutePath} (ขนาด: ${outputFile.length() / 1024} KB)")
                onSuccess(outputFile)
            } catch (e: Exception) {
                Log.e(TAG, "ล้มเหลวในการเซฟ Replay: ${e.message}", e)
                // A started muxer is stopped first: release() skips its native release when stop() throws.
                muxer?.let { m -> runCatching { m.stop() }; runCatching { m.release() } }
                onError(e)
            }
        }
    }

    /**
     * Empties the window, and the next save then fails with the empty-buffer error until new
     * packets arrive.
     */
    fun clear() {
        synchronized(lock) {
            packets.clear()
        }
    }
}
