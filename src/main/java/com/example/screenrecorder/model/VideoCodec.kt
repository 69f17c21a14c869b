package com.example.screenrecorder.model

import java.io.Serializable

/**
 * Video codec options with MIME types
 */
enum class VideoCodec(val label: String, val mimeType: String) : Serializable {
    /**
     * mimeType is the Android media MIME string; label is display text only.
     */
    H264("H.264 (AVC)", "video/avc"),
    H265("H.265 (HEVC)", "video/hevc"),
    AV1("AV1", "video/av01");
}
