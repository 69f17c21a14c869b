/*
 * Renders the content row of a recording status island. On the left are a glowing accent dot and
 * two lines of status text, and on the right is a pill-shaped action button. The constructor
 * stores the whole state, and Content reads it on each composition to pick the texts and the click
 * handler. The status texts check countdown before replay, while the button checks replay first.
 */
package com.example.screenrecorder.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.screenrecorder.R
import com.example.screenrecorder.ui.components.GlowDot
import com.example.screenrecorder.ui.components.bounceClickable

/**
 * Holds plain values, so showing new state means building a new instance. Both flags may be true
 * together, and the branch order in Content decides which text wins.
 */
internal class DynamicRecordingIslandContent(
    private val accent: Color,
    private val isReplay: Boolean,
    private val onSaveReplay: () -> Unit,
    private val onStop: () -> Unit,
    private val isCountdown: Boolean,
    private val replaySeconds: Int,
    private val timeStr: String,
) {

    @Composable
    fun Content() {
        // SpaceBetween pushes the dot-and-text group to the start and the button to the end of the
        // padded full width.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                GlowDot(accent, 9.dp)
                Spacer(Modifier.width(10.dp))
                Column {
                    Text(
                        text = when {
                            // Countdown wins over replay, so with both flags set the title is the
                            // countdown string and not "Replay Buffer 30s".
                            isCountdown -> stringResource(R.string.status_countdown)
                            isReplay    -> "Replay Buffer ${replaySeconds}s"
                            else        -> stringResource(R.string.status_recording)
                        },
                        color = Color.White,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Tabular figures ("tnum") give every digit the same width, so a changing
                    // timer such as "REC • 01:09" keeps its width from tick to tick.
                    Text(
                        text = when {
                            isCountdown -> stringResource(R.string.notif_countdown_cancel_hint)
                            isReplay    -> "Replay ${replaySeconds}s"
                            else        -> "REC • $timeStr"
                        },
                        color = accent,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                        style = LocalTextStyle.current.copy(
                            fontFeatureSettings = "tnum",
                        ),
                    )
                }
            }

            // The handler depends only on isReplay. A replay session calls onSaveReplay, and a
            // countdown or normal recording calls onStop.
            Box(
                Modifier
                    .clip(RoundedCornerShape(50))
                    .background(accent.copy(0.2f))
                    .bounceClickable(
                        pressedScale = 0.92f,
                        onClick = if (isReplay) onSaveReplay else onStop,
                    )
                    .padding(horizontal = 16.dp, vertical = 8.dp),
            ) {
                Text(
                    text = when {
                        // Replay is checked first here. A countdown in replay mode therefore shows
                        // the save-highlight label, which matches the onSaveReplay handler.
                        isReplay    -> stringResource(R.string.action_save_highlight)
                        isCountdown -> stringResource(R.string.action_cancel)
                        else        -> stringResource(R.string.action_stop)
                    },
                    color = accent,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
