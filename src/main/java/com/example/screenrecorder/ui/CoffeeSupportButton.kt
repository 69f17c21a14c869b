/*
 * Supplies the inside of a support button as a reusable RowScope lambda. The caller provides the
 * button, its click action and its background, and this adds only the icon and the label. The
 * label comes from a string resource, so it follows the device locale.
 */
package com.example.screenrecorder.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalCafe
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.screenrecorder.R

/**
 * As an object, it holds one shared lambda instance, so every caller passes the same content value
 * instead of building a new one each time.
 */
object CoffeeSupportButton {
    /**
     * Row content: a 20dp icon, an 8dp gap, then a bold 14sp label. Both stay black whatever the
     * theme. The icon has a null content description, so screen readers announce only the label.
     */
    val content: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.LocalCafe,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Color.Black
        )
        Spacer(
            modifier = Modifier.width(8.dp)
        )
        Text(
            text = stringResource(R.string.support_coffee_btn_text),
            color = Color.Black,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
