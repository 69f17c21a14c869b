package com.example.screenrecorder.ui.theme

import androidx.compose.runtime.Composable

/**
 * Z Screen 스타일 값 접근을 위한 엔트리.
 *
 * 사용: `ZTheme.colors.accentRed`
 */
object ZTheme {
    val colors: ZScreenColors @Composable get() = LocalZScreenColors.current
}
