/*
 * Lists the app's theme choices (follow the system, always light, always dark), each with a fixed
 * Thai label plus a string resource id that getLabel resolves.
 */
package com.example.screenrecorder.model

import android.content.Context
import androidx.annotation.StringRes
import com.example.screenrecorder.R
import java.io.Serializable

/**
 * Theme mode options for the app
 */
enum class ThemeMode(val label: String, @StringRes val labelRes: Int) : Serializable {
    SYSTEM("ตั้งค่าตามที่ระบบกำหนดให้", R.string.settings_theme_system),
    LIGHT("โหมดสว่างตลอดเวลา", R.string.settings_theme_light),
    DARK("โหมดมืดตลอดเวลา", R.string.settings_theme_dark);

    fun getLabel(context: Context): String = context.getString(labelRes)
}
