/*
 * Lists the app's selectable languages, each pairing a code with fixed display text and a string
 * resource for a localized label.
 */
package com.example.screenrecorder.model

import android.content.Context
import com.example.screenrecorder.R
import java.io.Serializable

enum class AppLanguage(
    val code: String,
    val displayName: String,
    val subtitle: String,
    val labelRes: Int
) : Serializable {
    SYSTEM("system", "ตามระบบเครื่อง", "System Default", R.string.settings_language_system),
    THAI("th", "ไทย", "Thai", R.string.settings_language_thai),
    ENGLISH("en", "English", "English", R.string.settings_language_english);

    fun getLabel(context: Context): String {
        return context.getString(labelRes)
    }

    companion object {
        fun fromCode(code: String): AppLanguage {
            // Matching ignores case, so "TH" gives THAI; any unmatched code, such as "fr", falls
            // back to SYSTEM.
            return entries.firstOrNull { it.code.equals(code, ignoreCase = true) } ?: SYSTEM
        }
    }
}
