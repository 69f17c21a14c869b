/*
 * Names the AAC encoder variants offered for audio, each with a fixed label and the
 * MediaCodecInfo.CodecProfileLevel profile it maps to.
 */
package com.example.screenrecorder.model

import android.media.MediaCodecInfo
import java.io.Serializable

enum class AudioEncoder(
    val label: String,
    val aacProfile: Int  // MediaCodecInfo.CodecProfileLevel.AAC*
) : Serializable {
    AAC("AAC (แนะนำ)", MediaCodecInfo.CodecProfileLevel.AACObjectLC),
    HE_AAC("HE-AAC (บีบอัดสูง)", MediaCodecInfo.CodecProfileLevel.AACObjectHE),
    AAC_ELD("AAC-ELD (Low Delay)", MediaCodecInfo.CodecProfileLevel.AACObjectELD)
}
