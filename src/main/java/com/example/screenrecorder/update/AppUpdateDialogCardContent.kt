/*
 * Draws the body of an update dialog for an APK file that is ready to install: a rounded badge
 * with a check icon, a bold heading, a centred grey hint and a full-width install button. The
 * class only keeps the Context and File it is built with, and the button passes them on when
 * tapped.
 */
package com.example.screenrecorder.update

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File

internal class AppUpdateDialogCardContent(
    private val context: Context,
    private val apkFile: File,
) {

    /**
     * Content is a ColumnScope extension, so it can only be called inside a Column the caller
     * provides; that Column stacks the children vertically, and the Spacers give the gaps between
     * them.
     */
    @Composable
    fun ColumnScope.Content() {
        // The shadow comes before clip so it is drawn outside the 20dp rounded outline; putting
        // clip first would cut the shadow off along with the gradient.
        Box(
            modifier = Modifier
                .size(64.dp)
                .shadow(16.dp, RoundedCornerShape(20.dp), ambientColor = Color(0xFF10B981), spotColor = Color(0xFF10B981))
                .clip(RoundedCornerShape(20.dp))
                .background(Brush.linearGradient(listOf(Color(0xFF10B981), Color(0xFF059669)))),
            contentAlignment = Alignment.Center,
        ) {
            // The null content description marks the icon as decorative, so accessibility services
            // skip it.
            Icon(Icons.Filled.CheckCircle, null, modifier = Modifier.size(34.dp), tint = Color.White)
        }
        Spacer(Modifier.height(16.dp))
        Text("ดาวน์โหลดสำเร็จแล้ว!", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text("แตะปุ่มด้านล่างเพื่อทำการติดตั้งทับเวอร์ชันเดิม", color = Color(0xFFA1A1AA), fontSize = 13.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(20.dp))
        // Each tap passes the stored context and apkFile to AppUpdateManager.installApk. The
        // transparent container and zero padding mean the button paints no fill of its own, so
        // only its tinted shadow and white label show.
        Button(
            onClick = { AppUpdateManager.installApk(context, apkFile) },
            modifier = Modifier
                .fillMaxWidth()
                .height(46.dp)
                .shadow(8.dp, RoundedCornerShape(13.dp), ambientColor = Color(0xFFFF2D55), spotColor = Color(0xFFFF2D55)),
            shape = RoundedCornerShape(13.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent),
            contentPadding = PaddingValues(0.dp),
        ) {
            Text("ติดตั้งเลย", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
    }

}
