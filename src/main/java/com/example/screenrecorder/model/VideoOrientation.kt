/*
 * Lists the recording orientation choices (automatic, portrait, landscape), each with a fixed Thai
 * label and a string resource id that getLabel resolves through a Context for the current locale.
 */
package com.example.screenrecorder.model

import android.content.Context
import androidx.annotation.StringRes
import com.example.screenrecorder.R
import java.io.Serializable

/**
 * Video orientation options for recording
 */
enum class VideoOrientation(val label: String, @StringRes val labelRes: Int) : Serializable {
    AUTO("อัตโนมัติ", R.string.settings_orientation_auto),
    PORTRAIT("แนวตั้ง", R.string.settings_orientation_portrait),
    LANDSCAPE("แนวนอน (เหมาะสำหรับเกม)", R.string.settings_orientation_landscape);

    fun getLabel(context: Context): String = context.getString(labelRes)
}
