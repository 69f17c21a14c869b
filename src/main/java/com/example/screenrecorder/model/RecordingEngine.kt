/*
 * Lists the recording engines a user can pick, each with a fixed label and description text, plus
 * string resources for localized display.
 */
package com.example.screenrecorder.model

import android.content.Context
import com.example.screenrecorder.R
import java.io.Serializable

enum class RecordingEngine(
    val label: String,
    val description: String,
    val labelRes: Int,
    val descriptionRes: Int
) : Serializable {
    DEFAULT(
        label = "เอนจินพื้นฐาน",
        description = "รองรับอุปกรณ์ส่วนใหญ่ (MediaRecorder)",
        labelRes = R.string.settings_engine_default,
        descriptionRes = R.string.settings_engine_default_desc
    ),
    ADVANCED(
        label = "เอนจินขั้นสูง (แนะนำ / ค่าเริ่มต้น)",
        description = "คุณภาพสูง เฟรมเรตลื่นไหล (MediaCodec Surface)",
        labelRes = R.string.settings_engine_advanced,
        descriptionRes = R.string.settings_engine_advanced_desc
    ),
    ADVANCED_2(
        label = "เอนจินขั้นสูง 2",
        description = "รองรับการแก้ปัญหาเสียงและวิดีโอดีเลย์ (Async Fix)",
        labelRes = R.string.settings_engine_advanced2,
        descriptionRes = R.string.settings_engine_advanced2_desc
    );

    /**
     * The label is resolved through the Context, so it follows that Context's locale rather than
     * the fixed label field.
     */
    fun getLabel(context: Context): String {
        return context.getString(labelRes)
    }

    /**
     * The description is resolved from descriptionRes through the Context in the same way,
     * independent of the fixed description field.
     */
    fun getDescription(context: Context): String {
        return context.getString(descriptionRes)
    }
}
