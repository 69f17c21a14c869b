/*
 * Draws the body of an app-update card as three alternative column contents: an update offer, a
 * download progress view and an error view. Each is an extension on ColumnScope, so it must be
 * called inside a Column; the changelog box and the action buttons size themselves with weight,
 * which needs that scope. The offer reads the version name and changelog from AppUpdateInfo. Its
 * update button hands the info to AppUpdateManager.startDownload in the caller's coroutine scope,
 * while dismissing is left to the caller's callback. The crimson badge, gradient and changelog box
 * colours come from shared values, so the three views match.
 */
package com.example.screenrecorder.update

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.NewReleases
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Offers an update, in forced or optional form depending on isForce. isForce changes the icon, the
 * title, the extra badge and the button row. The optional form adds a dismiss button wired
 * straight to onDismiss. The update button never dismisses the card itself; it only starts the
 * download.
 */
@Composable
internal fun ColumnScope.UpdateCardContent(
    isForce: Boolean,
    info: AppUpdateInfo,
    onDismiss: () -> Unit,
    scope: CoroutineScope,
    context: Context
) {
    // The modifier order matters: shadow comes before clip so the crimson glow is drawn outside
    // the rounded tile and not cut off. The gradient and the border then use the same 20dp shape,
    // so their corners line up.
    Box(
        modifier = Modifier
            .size(64.dp)
            .shadow(
                elevation = 16.dp,
                shape = RoundedCornerShape(20.dp),
                ambientColor = Color(0xFFFF2D55),
                spotColor = Color(0xFFFF2D55)
            )
            .clip(shape = RoundedCornerShape(20.dp))
            .background(
                brush = Brush.linearGradient(
                    colors = listOf(
                        Color(0xFFFF3366),
                        Color(0xFFE11D48)
                    )
                )
            )
            .border(
                width = 1.5.dp,
                color = Color(0xFFFF7185).copy(
                    alpha = 0.6f
                ),
                shape = RoundedCornerShape(20.dp)
            ),
        contentAlignment = Alignment.Center
    ) {
        // A forced update shows the new-release icon; an optional one shows the cloud-download
        // icon. It has no content description because the title below carries the meaning.
        Icon(
            imageVector = if (isForce) Icons.Default.NewReleases else Icons.Default.CloudDownload,
            contentDescription = null,
            modifier = Modifier.size(32.dp),
            tint = Color.White
        )
    }
    Spacer(modifier = Modifier.height(16.dp))
    // The title text is picked by isForce, with one string for a required update and another for
    // an optional one.
    Text(
        text = if (isForce) {
            "จำเป็นต้องอัปเดตแอป"
        } else {
            "มีเวอร์ชันใหม่พร้อมใช้งาน"
        },
        color = Color.White,
        fontSize = 19.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )
    Spacer(modifier = Modifier.height(8.dp))
    Row(
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Version badge
        Surface(
            modifier = Modifier
                .padding(end = 6.dp),
            shape = RoundedCornerShape(9.dp),
            color = CrimsonBadgeBg,
            border = BorderStroke(
                width = 1.dp,
                color = CrimsonBadgeBorder
            )
        ) {
            // The version name is shown with a "v" prefix and no other formatting, so a name that
            // already starts with "v" would read as "vv…".
            Text(
                text = "v" + info.latestVersionName,
                color = Color(0xFFFFB0B8),
                fontSize = 11.sp,
                fontWeight = FontWeight.ExtraBold,
                modifier = Modifier.padding(
                    horizontal = 8.dp,
                    vertical = 2.dp
                )
            )
        }
        // The second badge appears only for a forced update, next to the version badge.
        if (isForce) {
            Surface(
                shape = RoundedCornerShape(9.dp),
                color = Color(0x33FF2D55),
                border = BorderStroke(
                    width = 1.dp,
                    color = Color(0xFFFF2D55)
                )
            ) {
                Text(
                    text = "บังคับ",
                    color = Color(0xFFFF2D55),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(
                        horizontal = 8.dp,
                        vertical = 2.dp
                    )
                )
            }
        }
    }
    // The changelog box comes next; weight(1f, fill = false) lets it shrink when the surrounding
    // column is short, without stretching it when there is spare room.
    Spacer(modifier = Modifier.height(16.dp))
    // Scrollable changelog box, capped at 170dp
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .weight(1.0f, fill = false)
            .heightIn(max = 170.dp)
            .clip(shape = RoundedCornerShape(14.dp))
            .background(
                color = ChangelogBoxBg
            )
            .border(
                width = 1.dp,
                color = ChangelogBoxBorder,
                shape = RoundedCornerShape(14.dp)
            )
            .padding(14.dp)
            .verticalScroll(
                state = rememberScrollState()
            )
    ) {
        // The padding is applied before verticalScroll, so the 14dp inset stays fixed and only the
        // heading and changelog text scroll inside it.
        Text(
            text = "มีอะไรใหม่ในเวอร์ชันนี้:",
            color = Color(0xFFA1A1AA),
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(modifier = Modifier.height(6.dp))
        // trim() removes leading and trailing blank lines and spaces from the changelog, so the
        // text starts right under the heading.
        Text(
            text = info.changelog.trim(),
            color = Color(0xFFF4F4F5),
            fontSize = 13.sp,
            lineHeight = 20.sp
        )
    }
    Spacer(modifier = Modifier.height(20.dp))
    // The buttons share the row by weight after the 10dp gap. In the optional form the weights are
    // 1.0 and 1.3, so the dismiss button gets 1/2.3 ≈ 43% and the update button ≈ 57%. In the
    // forced form only the update button is present, so its weight of 1.0 fills the whole row.
    Row(
        modifier = Modifier
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(
            space = 10.dp
        )
    ) {
        // A forced update cannot be dismissed
        if (!isForce) {
            OutlinedButton(
                onClick = onDismiss,
                modifier = Modifier
                    .weight(1.0f)
                    .height(46.dp),
                shape = RoundedCornerShape(13.dp),
                colors = ButtonDefaults.outlinedButtonColors(
                    containerColor = Color(0xFF181A24),
                    contentColor = Color(0xFFA1A1AA)
                ),
                border = BorderStroke(
                    width = 1.dp,
                    color = Color(0xFF2E3242)
                )
            ) {
                Text(
                    text = "ไว้ทีหลัง",
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
        // The download runs as a coroutine in the caller's scope, so cancelling that scope also
        // cancels the launched call. The button's container is transparent and it has no content
        // padding, so only the crimson shadow and the 13dp shape frame its text.
        Button(
            onClick = {
                scope.launch {
                    AppUpdateManager.startDownload(context, info)
                }
            },
            modifier = Modifier
                .weight(
                    if (isForce) {
                        1.0f
                    } else {
                        1.3f
                    }
                )
                .height(46.dp)
                .shadow(
                    elevation = 8.dp,
                    shape = RoundedCornerShape(13.dp),
                    ambientColor = Color(0xFFFF2D55),
                    spotColor = Color(0xFFFF2D55)
                ),
            shape = RoundedCornerShape(13.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color.Transparent
            ),
            contentPadding = PaddingValues()
        ) {
            // The label is white because the button's own content colour is not set for a
            // transparent container.
            Text(
                text = "อัปเดตเลย",
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Download progress inside the update card: the version being fetched, a crimson bar and the
 * megabytes done so far. It has no buttons, since the download cannot be stopped.
 */
@Composable
internal fun ColumnScope.DownloadingContent(
    info: AppUpdateInfo,
    progress: Float,
    totalMb: Float,
    downloadedMb: Float
) {
    // The icon uses the same crimson as the badge text, which ties the progress view to the offer
    // view it replaces.
    Icon(
        imageVector = Icons.Default.CloudDownload,
        contentDescription = null,
        modifier = Modifier.size(40.dp),
        tint = CrimsonBadgeText
    )
    Spacer(modifier = Modifier.height(12.dp))
    Text(
        text = "กำลังดาวน์โหลด v" + info.latestVersionName,
        color = Color.White,
        fontSize = 17.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )
    Spacer(modifier = Modifier.height(16.dp))
    // The grey track always spans the full width, and the crimson fill drawn inside it shows how
    // far the download has gone.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(8.dp)
            .clip(shape = RoundedCornerShape(4.dp))
            .background(color = ChangelogBoxBg)
    ) {
        // progress is used directly as the width fraction, so it is expected on a 0–1 scale; for
        // example, 0.42 fills 42% of the track.
        Box(
            modifier = Modifier
                .fillMaxWidth(progress)
                .height(8.dp)
                .background(brush = CrimsonGradient)
        )
    }
    Spacer(modifier = Modifier.height(10.dp))
    // With no size from the server or the JSON, only the downloaded megabytes are shown.
    Text(
        text = if (totalMb > 0f) {
            // The percentage comes from progress and not from the megabytes, and toInt truncates
            // it. For example, downloadedMb 12.34, totalMb 50 and progress 0.2468 give "12.3 /
            // 50.0 MB (24%)".
            String.format("%.1f / %.1f MB (%d%%)", downloadedMb, totalMb, (progress * 100).toInt())
        } else {
            // For example, downloadedMb 3.0 is shown as "3.0 MB", with no total and no percentage.
            String.format("%.1f MB", downloadedMb)
        },
        color = Color(0xFFA1A1AA),
        fontSize = 12.sp
    )
}

/**
 * The failure message of a check, a download or an install, with a close button.
 */
@Composable
internal fun ColumnScope.ErrorContent(
    state: UpdateUiState.Error,
    onDismiss: () -> Unit
) {
    Icon(
        imageVector = Icons.Default.ErrorOutline,
        contentDescription = null,
        modifier = Modifier.size(40.dp),
        tint = CrimsonBadgeText
    )
    Spacer(modifier = Modifier.height(12.dp))
    Text(
        text = "อัปเดตไม่สำเร็จ",
        color = Color.White,
        fontSize = 17.sp,
        fontWeight = FontWeight.Bold
    )
    Spacer(modifier = Modifier.height(8.dp))
    // The message from the Error state is shown exactly as it arrives, centred under the fixed
    // failure title.
    Text(
        text = state.message,
        color = Color(0xFFA1A1AA),
        fontSize = 13.sp,
        textAlign = TextAlign.Center
    )
    Spacer(modifier = Modifier.height(20.dp))
    // The only way out of the error view is this full-width button, which calls onDismiss; no
    // retry is offered here.
    OutlinedButton(
        onClick = onDismiss,
        modifier = Modifier
            .fillMaxWidth()
            .height(46.dp),
        shape = RoundedCornerShape(13.dp),
        border = BorderStroke(
            width = 1.dp,
            color = Color(0xFF2E3242)
        )
    ) {
        Text(
            text = "ปิด",
            color = Color(0xFFA1A1AA),
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
