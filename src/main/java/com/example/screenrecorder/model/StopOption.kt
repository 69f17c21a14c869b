/*
 * Lists the ways a recording can be stopped, each with a fixed Thai label and a string resource
 * id.
 */
package com.example.screenrecorder.model

import android.content.Context
import androidx.annotation.StringRes
import com.example.screenrecorder.R
import java.io.Serializable

/**
 * วิธีที่ผู้ใช้เลือกเพื่อ "หยุดการบันทึก"
 */
enum class StopOption(val label: String, @StringRes val labelRes: Int) : Serializable {

    /**
     * #1 แถบแจ้งเตือน หรือปุ่มลอยบนหน้าจอ
     */
    NOTIFICATION_OR_FLOAT("แถบแจ้งเตือน หรือปุ่มลอยบนหน้าจอ", R.string.settings_stop_notif_or_float),

    /**
     * #2 หยุดเมื่อปิดหน้าจอ
     */
    SCREEN_OFF("หยุดเมื่อปิดหน้าจอ", R.string.settings_stop_screen_off),

    /**
     * #3 หยุดเมื่อเขย่าเครื่อง
     */
    SHAKE("หยุดเมื่อเขย่าเครื่อง", R.string.settings_stop_shake);

    /**
     * Looks up labelRes through the Context, so the text follows the current locale, unlike the
     * fixed label.
     */
    fun getLabel(context: Context): String = context.getString(labelRes)
}
