package com.example.screenrecorder.engine

import android.content.Context
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager
import com.example.screenrecorder.model.VideoOrientation
import kotlin.math.max
import kotlin.math.min

/**
 * ขนาดหน้าจอจริงของเครื่อง และการปัดขนาดให้ตรงกับที่ Encoder รับได้
 */
object UniversalCodecHelper {

    /**
     * The full display size (system bars included) with even sides, ordered by [orientation]:
     * PORTRAIT gives width <= height, LANDSCAPE width >= height, AUTO the display as it stands.
     */
    fun getDeviceResolution(
        context: Context,
        orientation: VideoOrientation = VideoOrientation.AUTO
    ): Pair<Int, Int> {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val (w, h) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val bounds = wm.maximumWindowMetrics.bounds
            bounds.width() to bounds.height()
        } else {
            val metrics = DisplayMetrics()
            @Suppress("DEPRECATION")
            wm.defaultDisplay.getRealMetrics(metrics)
            metrics.widthPixels to metrics.heightPixels
        }
        val evenW = w / 2 * 2
        val evenH = h / 2 * 2
        return when (orientation) {
            VideoOrientation.AUTO -> evenW to evenH
            VideoOrientation.PORTRAIT -> min(evenW, evenH) to max(evenW, evenH)
            VideoOrientation.LANDSCAPE -> max(evenW, evenH) to min(evenW, evenH)
        }
    }

    /** Rounds each side down to a multiple of 16 (the macroblock size encoders prefer). */
    fun alignResolution16(width: Int, height: Int): Pair<Int, Int> =
        width / 16 * 16 to height / 16 * 16
}
