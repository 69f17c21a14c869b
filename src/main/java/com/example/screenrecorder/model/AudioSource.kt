/*
 * Lists where recorded audio can come from, with a localized label per option, and filters options
 * by Android version so that only capturable sources are offered or chosen by default.
 */
package com.example.screenrecorder.model

import android.content.Context
import android.os.Build
import com.example.screenrecorder.R
import java.io.Serializable

enum class AudioSource(
    val label: String,
    val labelRes: Int
) : Serializable {
    NONE("ปิดเสียง", R.string.settings_audio_source_none),
    INTERNAL("เสียงในเครื่อง", R.string.settings_audio_source_internal),
    MIC("ไมโครโฟน", R.string.settings_audio_source_mic),
    INTERNAL_AND_MIC("ในเครื่อง + ไมค์", R.string.settings_audio_source_internal_mic);

    fun getLabel(context: Context): String {
        return context.getString(labelRes)
    }

    fun isSupportedOnDevice(): Boolean = when (this) {
        NONE,
        MIC -> true
        INTERNAL,
        INTERNAL_AND_MIC -> Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    }

    companion object {
        val supportedEntries: List<AudioSource>
            get() = entries.filter { it.isSupportedOnDevice() }

        val defaultSupportedSource: AudioSource
            get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Agrees with supportedEntries, because below Q only MIC is returned.
                INTERNAL_AND_MIC
            } else {
                MIC
            }
    }
}
