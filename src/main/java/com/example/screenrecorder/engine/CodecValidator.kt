/*
 * Checks a requested recording configuration against the encoder capabilities reported by
 * MediaCodecList and returns a copy with values the device's encoder accepts. findSupportedCodec
 * walks a fallback chain from the requested codec down to H264. validateAndClampConfig uses the
 * first encoder for that codec to clamp size, frame rate, bitrate mode and video bitrate, then
 * limits audio, gain and countdown fields to fixed ranges. resolveAndValidateConfig first swaps in
 * the screen size when useDeviceResolution is set, then delegates. No state is kept between calls,
 * and each check builds a fresh MediaCodecList.
 */
package com.example.screenrecorder.engine

import android.content.Context
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.util.Log
import com.example.screenrecorder.model.AudioSource
import com.example.screenrecorder.model.BitrateMode
import com.example.screenrecorder.model.RecordingConfig
import com.example.screenrecorder.model.VideoCodec
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * เครื่องมือตรวจสอบความเข้ากันได้ของฮาร์ดแวร์ (Hardware Capabilities Auto-Detection)
 * ตรวจข้อจำกัดสูงสุดของตัวเข้ารหัสวิดีโอบนเครื่องจริง
 * ป้องกันการสั่ง Resize หรือ Configuration ข้ามเพดานความสามารถของฮาร์ดแวร์
 */
object CodecValidator {
    private const val TAG = "CodecValidator"

    // อัตราสุ่มเสียง (Sample Rates) มาตรฐานอุตสาหกรรม
    private val STANDARD_AUDIO_SAMPLE_RATES = intArrayOf(48000, 44100, 32000, 24000, 16000, 8000)

    /**
     * 1. ตรวจสอบมาตรฐานการบีบอัดที่ฮาร์ดแวร์รองรับ
     */
    fun findSupportedCodec(desiredCodec: VideoCodec): VideoCodec {
        val codecList = MediaCodecList(MediaCodecList.REGULAR_CODECS)
        
        // Each chain starts with the requested codec and only steps down, so AV1 may end up as
        // H265 or H264, but H264 is never upgraded.
        val fallbackSequence = when (desiredCodec) {
            VideoCodec.AV1 -> listOf(VideoCodec.AV1, VideoCodec.H265, VideoCodec.H264)
            VideoCodec.H265 -> listOf(VideoCodec.H265, VideoCodec.H264)
            VideoCodec.H264 -> listOf(VideoCodec.H264)
        }

        for (codec in fallbackSequence) {
            // Only encoders count, and MIME types match case-insensitively, so a decoder for the
            // same type does not make a codec supported.
            val isSupported = codecList.codecInfos.any { info ->
                info.isEncoder && info.supportedTypes.any { type ->
                    type.equals(codec.mimeType, ignoreCase = true)
                }
            }
            
            if (isSupported) {
                if (codec != desiredCodec) {
                    Log.w(TAG, "Codec ${desiredCodec.label} ไม่รองรับบนเครื่องนี้ เปลี่ยนเป็น ${codec.label}")
                }
                return codec
            }
        }
        // Reached only when no encoder in the chain matched, including H264 itself; H264 is then
        // returned without having been found, which validateAndClampConfig later handles through
        // fallbackSafeConfig.
        return VideoCodec.H264 // มาตรฐานพื้นฐานสำรอง
    }

    /**
     * 2. แปลค่าเพดานความละเอียดและตรวจสอบขีดความสามารถของ Encoder
     * รวมการดูดค่าความละเอียดหน้าจอ (Full-Resolution Support) ให้อัตโนมัติ
     */
    fun resolveAndValidateConfig(context: Context, config: RecordingConfig): RecordingConfig {
        // ถ้าตั้งค่าด้วยสวิตช์อัตโนมัติ ให้คำนวณดูดค่าความละเอียดหน้าจอจริงมาใช้ทันที
        val targetWidth: Int
        val targetHeight: Int
        // With the switch on, config.width and config.height are ignored and the size comes from
        // getDeviceResolution for the configured orientation, read as (width, height).
        if (config.useDeviceResolution) {
            val deviceRes = UniversalCodecHelper.getDeviceResolution(context, config.orientation)
            targetWidth = deviceRes.first
            targetHeight = deviceRes.second
        } else {
            targetWidth = config.width
            targetHeight = config.height
        }

        // The copy carries the target size into validation while every other field passes through
        // unchanged.
        val validatedConfig = validateAndClampConfig(config.copy(
            width = targetWidth,
            height = targetHeight
        ))

        // ถ้าขนาดที่ตรวจแล้วตรงกับขนาดเป้าหมาย ให้ใช้ค่านั้นได้เลย
        if (validatedConfig.width == targetWidth && validatedConfig.height == targetHeight) {
            return validatedConfig
        }

        // Both branches return the same validatedConfig; the only difference is this warning when
        // the encoder forced a different size.
        Log.w(TAG, "ชิปไม่รองรับ ${targetWidth}x${targetHeight} ระบบเลือกขนาดปลอดภัยที่บันทึกได้จริง -> ${validatedConfig.width}x${validatedConfig.height}")
        return validatedConfig
    }

    /**
     * ตรวจสอบพิกัดพิเศษอื่นๆ เช่น เฟรมเรต และ ความเร็วบิต (Bitrate) ให้สอดคล้องกับฮาร์ดแวร์
     */
    fun validateAndClampConfig(config: RecordingConfig): RecordingConfig {
        // The codec may differ from config.codec, and the capability lookup below uses the
        // substitute's MIME type.
        val supportedCodec = findSupportedCodec(config.codec)
        val codecList = MediaCodecList(MediaCodecList.REGULAR_CODECS)
        val mimeType = supportedCodec.mimeType

        // The first matching encoder in list order decides every limit below, even if a later
        // encoder for the same type supports more.
        val activeEncoderInfo = codecList.codecInfos.firstOrNull { info ->
            info.isEncoder && info.supportedTypes.any { it.equals(mimeType, ignoreCase = true) }
        }

        if (activeEncoderInfo == null) {
            Log.e(TAG, "ไม่พบฮาร์ดแวร์ Encoder สำหรับ $mimeType ใช้ค่า fallback ปลอดภัย")
            return fallbackSafeConfig(config)
        }

        val capabilities = activeEncoderInfo.getCapabilitiesForType(mimeType)
        val videoCaps = capabilities.videoCapabilities
        val encCaps = capabilities.encoderCapabilities

        // 1. Clamp Resolution (ลดขนาดตามอัตราส่วนปัจจุบันถ้าจอใหญ่เกิน)
        // ปัดความกว้างและความสูงลงให้เป็นเลขคู่
        var targetW = config.width / 2 * 2
        var targetH = config.height / 2 * 2
        
        // ตรวจเช็คการใช้งานจริงว่ารองรับไหม
        val isSupportedExactly = videoCaps.isSizeSupported(targetW, targetH) || videoCaps.isSizeSupported(targetH, targetW)

        // Both orientations are tried, so a portrait size is accepted by an encoder that only
        // accepts it rotated.
        if (isSupportedExactly) {
            Log.d(TAG, "ความละเอียด ${targetW}x${targetH} ฮาร์ดแวร์ Encoder รองรับโดยตรง")
        } else {
            // ลอง Alignment 16 ทันที (อาจจะเข้าข่ายยอมรับได้)
            val alignedPair = UniversalCodecHelper.alignResolution16(targetW, targetH)
            if (videoCaps.isSizeSupported(alignedPair.first, alignedPair.second) || videoCaps.isSizeSupported(alignedPair.second, alignedPair.first)) {
                targetW = alignedPair.first
                targetH = alignedPair.second
                Log.d(TAG, "ปรับ Alignment 16 ให้เข้ากับชิป -> ${targetW}x${targetH}")
            } else {
                // ถ้าใหญ่เกินจริงๆ ค่อยย่อขนาดลงโดยคงอัตราส่วนเดิม (เทียบด้านยาวกับด้านสั้น)
                val maxLimitW = videoCaps.supportedWidths.upper
                val maxLimitH = videoCaps.supportedHeights.upper
                val maxBound = max(maxLimitW, maxLimitH)
                val minBound = min(maxLimitW, maxLimitH)
                val currentLonger = max(targetW, targetH)
                val currentShorter = min(targetW, targetH)

                // Example with encoder limits 1920x1088 and target 1440x3200: the bounds are 1920
                // and 1088, scale = min(1920/3200, 1088/1440) = 0.6, giving 864x1920, both already
                // multiples of 16.
                if (currentLonger > maxBound || currentShorter > minBound) {
                    val scale = min(maxBound.toFloat() / currentLonger, minBound.toFloat() / currentShorter)
                    // The bit mask rounds down to a multiple of 16. The floor of 320 is applied
                    // afterwards, so a very small result can end up above the scaled value.
                    targetW = ((targetW * scale).toInt() and -16).coerceAtLeast(320)
                    targetH = ((targetH * scale).toInt() and -16).coerceAtLeast(320)
                    Log.w(TAG, "ขนาดเกินขีดจำกัดชิป ปรับย่อคงอัตราส่วนเดิมเป็น -> ${targetW}x${targetH}")
                }

                // ย้ำเช็คอีกรอบ! ถ้ายังไม่ผ่านค่อยไล่หาขนาดมาตรฐานที่ชิปรองรับ
                if (!(videoCaps.isSizeSupported(targetW, targetH) || videoCaps.isSizeSupported(targetH, targetW))) {
                    // Candidates run from largest to smallest, and their orientation follows the
                    // current target, so the largest supported standard size is chosen.
                    val fallbacks = if (targetH >= targetW) {
                        listOf(1080 to 2400, 1080 to 1920, 720 to 1280, 480 to 960)
                    } else {
                        listOf(2400 to 1080, 1920 to 1080, 1280 to 720, 960 to 480)
                    }
                    val bestFallback = fallbacks.firstOrNull {
                        videoCaps.isSizeSupported(it.first, it.second) || videoCaps.isSizeSupported(it.second, it.first)
                    }
                    if (bestFallback != null) {
                        targetW = bestFallback.first
                        targetH = bestFallback.second
                        Log.w(TAG, "ใช้ขนาดมาตรฐานปลอดภัย -> ${targetW}x${targetH}")
                    }
                }
            }
        }

        // 2. Clamp FPS
        val maxFps = try {
            // This call throws for a size the encoder does not support, which can happen when no
            // fallback matched. In that case 60 is used. A size accepted only rotated is asked rotated.
            if (videoCaps.isSizeSupported(targetW, targetH)) videoCaps.getSupportedFrameRatesFor(targetW, targetH).upper.toInt()
            else videoCaps.getSupportedFrameRatesFor(targetH, targetW).upper.toInt()
        } catch (e: Exception) {
            60
        }
        // Example: a requested 120 fps against an encoder maximum of 60 becomes 60, and 0 becomes
        // 1.
        val safeFps = config.fps.coerceIn(1, maxFps)

        // 3. Clamp Bitrate Mode (ตรวจสอบว่า CQ/CBR ได้รับการสนับสนุนไหม)
        val safeBitrateMode = when (config.bitrateMode) {
            // Unsupported CQ or CBR drops to VBR. VBR itself is passed through without asking the
            // encoder.
            BitrateMode.CQ -> if (encCaps.isBitrateModeSupported(BitrateMode.CQ.systemMode)) BitrateMode.CQ else BitrateMode.VBR
            BitrateMode.CBR -> if (encCaps.isBitrateModeSupported(BitrateMode.CBR.systemMode)) BitrateMode.CBR else BitrateMode.VBR
            BitrateMode.VBR -> BitrateMode.VBR
        }

        // 4. Clamp Video Bitrate
        val targetBps = (config.videoBitrateMbps * 1_000_000f).toInt()
        val limitedBps = targetBps.coerceIn(
            videoCaps.bitrateRange.lower,
            videoCaps.bitrateRange.upper
        )
        // Converted back to megabits, so a request of 100 against an upper limit of 40_000_000
        // comes out as 40.0.
        val safeBitrateMbps = limitedBps / 1_000_000f

        // 5. Clamp Audio Sample Rate
        val safeSampleRate = if (config.audioSampleRateHz in STANDARD_AUDIO_SAMPLE_RATES) {
            // Rates in the standard list are kept as given; any other rate takes the nearest entry
            // by absolute difference, so 22050 becomes 24000. The 48000 default is never used
            // because the list is not empty.
            config.audioSampleRateHz
        } else {
            STANDARD_AUDIO_SAMPLE_RATES.minByOrNull { abs(it - config.audioSampleRateHz) } ?: 48000
        }

        // 6. Clamp Audio Bitrate
        val safeAudioBitrate = config.audioBitrateKbps.coerceIn(64, 320)

        // 7. ตรวจสอบแหล่งเสียงที่จะอัดด้วยระบบ Android (ป้องกันค่าหลอก)
        val safeAudioSource = if (config.audioSource.isSupportedOnDevice()) {
            // Sources the device does not support are replaced by
            // AudioSource.defaultSupportedSource, so the result always names a source that passed
            // this check or that default.
            config.audioSource
        } else {
            AudioSource.defaultSupportedSource
        }

        // 8. Clamp Auto-Ducking & Volume Multipliers
        val safeInternalVolume = config.internalVolumeGain.coerceIn(0.0f, 2.0f)
        val safeMicVolume = config.micVolumeGain.coerceIn(0.0f, 2.0f)
        val safeDuckingLevel = config.duckingLevel.coerceIn(0.05f, 1.0f)

        // 9. Clamp Countdown (Safeguard)
        val safeCountdown = config.countdownSec.coerceIn(0, 60)

        // Fields not named in the copy pass through unchanged, and the key frame interval is
        // clamped here to 0..10 seconds.
        return config.copy(
            width = targetW,
            height = targetH,
            fps = safeFps,
            videoBitrateMbps = safeBitrateMbps,
            iFrameIntervalSec = config.iFrameIntervalSec.coerceIn(0, 10),
            codec = supportedCodec,
            bitrateMode = safeBitrateMode,
            audioSource = safeAudioSource,
            audioSampleRateHz = safeSampleRate,
            audioBitrateKbps = safeAudioBitrate,
            internalVolumeGain = safeInternalVolume,
            micVolumeGain = safeMicVolume,
            duckingLevel = safeDuckingLevel,
            countdownSec = safeCountdown
        )
    }

    /**
     * Used only when no encoder exists for the codec. Sizes round down to a multiple of 16 (1080
     * becomes 1072), with no 320 minimum. Codec, bitrate mode and sample rate are forced, while
     * bitrate, audio source, gains and countdown keep their requested values.
     */
    private fun fallbackSafeConfig(config: RecordingConfig): RecordingConfig {
        return config.copy(
            width = config.width / 16 * 16,
            height = config.height / 16 * 16,
            fps = config.fps.coerceIn(1, 60),
            codec = VideoCodec.H264,
            bitrateMode = BitrateMode.VBR,
            audioSampleRateHz = 48000
        )
    }
}
