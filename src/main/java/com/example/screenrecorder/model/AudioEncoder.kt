package com.example.screenrecorder.model

import java.io.Serializable

enum class AudioEncoder(
    val label: String,
    val aacProfile: Int  // MediaCodecInfo.CodecProfileLevel.AAC*
) : Serializable {
    /**
     * Profile numbers must match the CodecProfileLevel AAC constants, and labels are fixed strings
     * that are not localized.
     */
    AAC("AAC (แนะนำ)", 2),
    HE_AAC("HE-AAC (บีบอัดสูง)", 5),
    AAC_ELD("AAC-ELD (Low Delay)", 39)
}
