/*
 * Lists the image file formats a screenshot can be saved as.
 */
package com.example.screenrecorder.model

import java.io.Serializable

enum class ScreenshotFormat : Serializable {
    JPG,
    PNG
}
