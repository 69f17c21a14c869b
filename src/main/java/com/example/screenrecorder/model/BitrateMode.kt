/*
 * Maps each rate-control choice to its MediaCodecInfo.EncoderCapabilities bitrate mode constant,
 * with a fixed label and a string resource for a localized one.
 */
package com.example.screenrecorder.model

import android.content.Context
import android.media.MediaCodecInfo
import com.example.screenrecorder.R
import java.io.Serializable

enum class BitrateMode(
    val label: String,
    val systemMode: Int,
    val labelRes: Int
) : Serializable {
    VBR("VBR (สมดุล)", MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR, R.string.settings_bitrate_vbr),
    CBR("CBR (นิ่งสนิท)", MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR, R.string.settings_bitrate_cbr),
    /**
     * CQ aims for constant quality rather than a target bitrate.
     */
    CQ("CQ (เน้นคุณภาพ)", MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ, R.string.settings_bitrate_cq);

    fun getLabel(context: Context): String {
        return context.getString(labelRes)
    }
}
