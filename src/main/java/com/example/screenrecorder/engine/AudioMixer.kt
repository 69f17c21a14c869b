/*
 * Captures 16-bit PCM from system playback through the media projection, from the microphone, or
 * from both, and mixes it on a background coroutine. Each mixed buffer goes to onPcmDataReady with
 * a timestamp. start builds and starts the records that config.audioSource asks for, then sets
 * isRecording and launches the loop. stop clears isRecording and waits for the loop to end before
 * it releases the records. The loop applies per-source gains, optional ducking of system audio
 * while the mic is loud, and soft clipping. It derives timestamps from sample counts and keeps
 * them within 100 ms of the wall clock.
 */
package com.example.screenrecorder.engine

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import android.os.Build
import android.os.Process
import android.util.Log
import com.example.screenrecorder.model.AudioSource
import com.example.screenrecorder.model.RecordingConfig
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class AudioMixer(
    private val config: RecordingConfig,
    private val mediaProjection: MediaProjection?,
    private val onPcmDataReady: (data: ByteArray, size: Int, presentationTimeUs: Long) -> Unit
) {
    private val TAG = "AudioMixer"

    private val mixerScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var mixerJob: Job? = null

    private val sampleRate = config.audioSampleRateHz
    private val channels = config.audioChannels
    private val channelConfig = if (channels == 1) AudioFormat.CHANNEL_IN_MONO else AudioFormat.CHANNEL_IN_STEREO
    private val audioFormat = AudioFormat.ENCODING_PCM_16BIT
    private val bytesPerSample = 2 // Int16 = 2 bytes

    // คำนวณขนาด Buffer สำหรับ AudioRecord (สองเท่าของค่าขั้นต่ำ หรือ 4096 ถ้าหาค่าไม่ได้)
    private val minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat).let {
        // If getMinBufferSize returned 3840, each record gets 7680 bytes and the loop reads up to
        // 3840 samples per pass.
        if (it <= 0) 4096 else it * 2
    }

    private var internalAudioRecord: AudioRecord? = null
    private var micAudioRecord: AudioRecord? = null

    /**
     * The loop reads this at the top of each pass, and stop clears it before joining, so the loop
     * exits at its next check.
     */
    @Volatile private var isRecording = false
    /**
     * While this is true the loop still drains the records but discards the data and leaves
     * totalSamples unchanged.
     */
    @Volatile var isPaused = false

    fun start() {
        if (config.audioSource == AudioSource.NONE) {
            Log.d(TAG, "AudioSource เป็น NONE ไม่เริ่มบันทึกเสียง")
            return
        }

        try {
            // 1. ตั้งค่าการดักจับเสียงระบบ (Internal Audio Capture) ผ่าน Android 10+ (API 29+)
            if (config.audioSource == AudioSource.INTERNAL || config.audioSource == AudioSource.INTERNAL_AND_MIC) {
                // Without API 29 or a projection no internal record is built, so INTERNAL alone
                // leaves both records null and the loop only sleeps in 5 ms steps.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && mediaProjection != null) {
                    val playbackConfig = AudioPlaybackCaptureConfiguration.Builder(mediaProjection)
                        .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                        .addMatchingUsage(AudioAttributes.USAGE_GAME)
                        .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                        .build()

                    val captureFormat = AudioFormat.Builder()
                        .setEncoding(audioFormat)
                        .setSampleRate(sampleRate)
                        .setChannelMask(channelConfig)
                        .build()

                    internalAudioRecord = AudioRecord.Builder()
                        .setAudioPlaybackCaptureConfig(playbackConfig)
                        .setAudioFormat(captureFormat)
                        .setBufferSizeInBytes(minBufferSize)
                        .build()

                    internalAudioRecord?.startRecording()
                    Log.d(TAG, "Internal AudioRecord เริ่มบันทึกเรียบร้อย")
                }
            }

            // 2. ตั้งค่าไมโครโฟน (Microphone)
            if (config.audioSource == AudioSource.MIC || config.audioSource == AudioSource.INTERNAL_AND_MIC) {
                micAudioRecord = AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    sampleRate,
                    channelConfig,
                    audioFormat,
                    minBufferSize
                )
                micAudioRecord?.startRecording()
                Log.d(TAG, "Microphone AudioRecord เริ่มบันทึกเรียบร้อย")
            }

            // This is set only after every requested record has started; a throw skips it, and
            // stop releases whatever was already built.
            isRecording = true
            startMixingLoop()

        } catch (e: Exception) {
            Log.e(TAG, "ล้มเหลวในการเริ่มต้น AudioMixer: ${e.message}", e)
            stop()
        }
    }

    private fun startMixingLoop() {
        // This runs on an IO thread, and every buffer below is allocated once and reused on each
        // pass.
        mixerJob = mixerScope.launch {
            // ตั้งค่าลำดับความสำคัญของ Thread ให้สูงเพื่อลดอาการเสียงสะดุด
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)

            // Counts in the loop are interleaved shorts across all channels, not frames; for
            // example, 3840 stereo shorts are 1920 frames.
            val bufferSizeInShorts = minBufferSize / 2
            val internalBuffer = ShortArray(bufferSizeInShorts)
            val micBuffer = ShortArray(bufferSizeInShorts)
            val outShortBuffer = ShortArray(bufferSizeInShorts)
            val outByteBuffer = ByteBuffer.allocateDirect(minBufferSize).order(ByteOrder.LITTLE_ENDIAN)
            val outData = ByteArray(minBufferSize)

            // PTS คำนวณจากจำนวน sample และปรับใหม่เมื่อคลาดจากนาฬิกาจริงเกินค่านี้
            val maxDriftUs = 100000L
            // The timestamp of a buffer is basePtsUs plus the duration of the samples emitted
            // since baseSamples.
            var basePtsUs = System.nanoTime() / 1000L // Microseconds
            var baseSamples = 0L
            var totalSamples = 0L

            // ค่าสำหรับ Auto Ducking (ลดเสียงระบบเมื่อมีเสียงพูดจากไมค์)
            var currentDuckingMultiplier = 1.0f
            // This counts the milliseconds of quiet mic input since the last loud buffer; the
            // release only starts once it passes holdTimeMs.
            var timeSinceLastSpeechMs = 0.0f
            val thresholdRms = 1500.0f
            val attackTimeMs = 50.0f
            val holdTimeMs = 400.0f
            val releaseTimeMs = 600.0f

            while (isActive && isRecording) {
                var internalRead = 0
                var micRead = 0
                val record = internalAudioRecord
                val micRecord = micAudioRecord

                // ✨ อ่านข้อมูลจาก AudioRecord ทั้งสองตัวแบบตรวจสอบ Error
                if (record != null && micRecord != null) {
                    // With both sources, the first reads don't block, so a silent mic cannot stall
                    // system audio.
                    internalRead = record.read(internalBuffer, 0, bufferSizeInShorts, AudioRecord.READ_NON_BLOCKING)
                    micRead = micRecord.read(micBuffer, 0, bufferSizeInShorts, AudioRecord.READ_NON_BLOCKING)
                    // ถ้าเสียงระบบยังไม่มีข้อมูล ให้รอแบบ Blocking แล้วอ่านไมค์ตามจำนวนที่ได้
                    if (internalRead <= 0) {
                        // If system audio had nothing, the loop waits for it, which makes it the
                        // source that paces the loop.
                        internalRead = record.read(internalBuffer, 0, bufferSizeInShorts, AudioRecord.READ_BLOCKING)
                    }
                    if (micRead <= 0 && internalRead > 0) {
                        // This reads at most internalRead samples, so the mic part is no longer
                        // than the system part of this buffer.
                        micRead = micRecord.read(micBuffer, 0, internalRead, AudioRecord.READ_NON_BLOCKING)
                    }
                    // Negative results are error codes; counting them as zero lets the other
                    // source still be mixed.
                    if (internalRead < 0) internalRead = 0
                    if (micRead < 0) micRead = 0
                } else {
                    if (record != null) {
                        // Single-source reads use the blocking overload, which paces the loop.
                        internalRead = record.read(internalBuffer, 0, bufferSizeInShorts)
                    }
                    micRecord?.let {
                        micRead = it.read(micBuffer, 0, bufferSizeInShorts)
                    }
                }

                // Paused data is read and dropped. Because totalSamples stops, a pause longer than
                // 100 ms makes the drift check reset the timestamp base on resume.
                if (isPaused) {
                    if (internalRead <= 0 && micRead <= 0) {
                        delay(5)
                    }
                    continue
                }

                val maxRead = Math.max(internalRead, micRead)
                if (maxRead <= 0) {
                    delay(5)
                    continue
                }

                // For example, 1920 shorts of 48 kHz stereo give 1920 / 96000 * 1000 = 20 ms.
                val frameDurationMs = maxRead.toFloat() / (sampleRate * channels) * 1000.0f

                if (config.isAutoDuckingEnabled && config.audioSource == AudioSource.INTERNAL_AND_MIC) {
                    var micRms = 0.0f
                    if (micRead > 0) {
                        var sumSquares = 0L
                        for (i in 0 until micRead) {
                            val s = micBuffer[i].toLong()
                            sumSquares += s * s
                        }
                        // This is the RMS over all interleaved mic samples; each square is at most
                        // 32768², so the Long sum has ample room.
                        micRms = Math.sqrt(sumSquares.toDouble() / micRead).toFloat()
                    }
                    if (micRms > thresholdRms) {
                        timeSinceLastSpeechMs = 0.0f
                        // The attack moves the full range from 1.0 to duckingLevel in about
                        // attackTimeMs. With duckingLevel 0.3 and 20 ms buffers, each step is 0.7
                        // * 20 / 50 = 0.28, giving 1.0, 0.72, 0.44, then the clamp at 0.3.
                        val attackStep = (1.0f - config.duckingLevel) * (frameDurationMs / attackTimeMs)
                        currentDuckingMultiplier -= attackStep
                        if (currentDuckingMultiplier < config.duckingLevel) {
                            currentDuckingMultiplier = config.duckingLevel
                        }
                    } else {
                        timeSinceLastSpeechMs += frameDurationMs
                        if (timeSinceLastSpeechMs > holdTimeMs) {
                            // With the same numbers, each quiet 20 ms buffer past the 400 ms hold
                            // adds 0.7 * 20 / 600 ≈ 0.023, so full volume returns after about 600
                            // ms.
                            val releaseStep = (1.0f - config.duckingLevel) * (frameDurationMs / releaseTimeMs)
                            currentDuckingMultiplier += releaseStep
                            if (currentDuckingMultiplier > 1.0f) {
                                currentDuckingMultiplier = 1.0f
                            }
                        }
                    }
                } else {
                    // Without ducking, the system gain is applied exactly as configured.
                    currentDuckingMultiplier = 1.0f
                }

                val internalGain = config.internalVolumeGain
                val micGain = config.micVolumeGain
                val effectiveInternalGain = internalGain * currentDuckingMultiplier

                // ✨ ผสมและ Mix สัญญาณ (Mixing and Normalizing)
                for (i in 0 until maxRead) {
                    // Positions past a source's read count count as silence, so the output length
                    // is the longer of the two reads.
                    val internalSample = if (i < internalRead) internalBuffer[i] * effectiveInternalGain else 0.0f
                    val micSample = if (i < micRead) micBuffer[i] * micGain else 0.0f
                    var mixed = internalSample + micSample

                    // ป้องกันเสียงบิดเบี้ยวเมื่อความดังรวมเกิน 28000 โดยใช้ Soft clipping (tanh)
                    if (Math.abs(mixed) > 28000.0f) {
                        val sign = if (mixed >= 0.0f) 1.0f else -1.0f
                        // Past 28000 the excess goes through tanh, so output approaches 28000 +
                        // 4767 = 32767. For example, 40000 gives tanh(1) ≈ 0.762, which is about
                        // 31630.
                        val compressed = Math.tanh(((Math.abs(mixed) - 28000.0f) / 12000.0f).toDouble())
                            .toFloat() * 4767.0f + 28000.0f
                        mixed = sign * compressed
                    }
                    outShortBuffer[i] = mixed.toInt().coerceIn(-32768, 32767).toShort()
                }

                // แปลง ShortArray ให้เป็น ByteArray (Little Endian)
                outByteBuffer.clear()
                for (i in 0 until maxRead) {
                    outByteBuffer.putShort(outShortBuffer[i])
                }
                // Only this many bytes are valid; the rest of outData still holds earlier passes.
                val totalBytesRead = bytesPerSample * maxRead
                outByteBuffer.flip()
                outByteBuffer.get(outData, 0, totalBytesRead)

                // คำนวณ PTS จากจำนวน sample และรีเซ็ตฐานเวลาเมื่อคลาดเกิน maxDriftUs
                var currentPts = basePtsUs + (totalSamples - baseSamples) / channels * 1000000L / sampleRate
                // The currentPts line divides by channels to turn samples into frames; for
                // example, 96000 stereo samples at 48 kHz past baseSamples add 1,000,000 µs.
                val bufferDurationUs = maxRead * 1000000L / (sampleRate * channels)
                // The last sample was just read, so the buffer began about one buffer length
                // before now.
                val expectedStartUs = System.nanoTime() / 1000L - bufferDurationUs
                val driftUs = expectedStartUs - currentPts
                // A gap of more than 100 ms either way, as after a pause or a stalled read,
                // restarts the timeline at the wall-clock estimate. Smaller gaps are kept so the
                // timestamps stay evenly spaced.
                if (driftUs > maxDriftUs || driftUs < -maxDriftUs) {
                    basePtsUs = expectedStartUs
                    baseSamples = totalSamples
                    currentPts = expectedStartUs
                }

                // outData is overwritten on the next pass, so the callback must copy any bytes it
                // keeps before it returns.
                onPcmDataReady(outData, totalBytesRead, currentPts)
                // This advances only for delivered buffers, so the timeline counts emitted audio.
                totalSamples += maxRead.toLong()
            }
        }
    }

    fun stop() {
        isRecording = false
        // Waits for the loop to finish the read and buffer in hand, so no record is released under a
        // read and no buffer reaches onPcmDataReady after stop returns.
        mixerJob?.let { runBlocking { it.cancelAndJoin() } }
        mixerJob = null

        try {
            internalAudioRecord?.let {
                // stop is only called on an initialized record, but release runs either way.
                if (it.state == AudioRecord.STATE_INITIALIZED) {
                    it.stop()
                }
                it.release()
            }
        } catch (e: Exception) {
            Log.w(TAG, "Error stopping internalAudioRecord: ${e.message}")
        } finally {
            // This is nulled in finally even if stop or release throws, so a later start builds
            // fresh records.
            internalAudioRecord = null
        }

        try {
            micAudioRecord?.let {
                if (it.state == AudioRecord.STATE_INITIALIZED) {
                    it.stop()
                }
                it.release()
            }
        } catch (e: Exception) {
            Log.w(TAG, "Error stopping micAudioRecord: ${e.message}")
        } finally {
            micAudioRecord = null
        }
    }
}
