/*
 * Shows a modal dialog that walks the user through a two-step unlock before a replay can start. It
 * reads the current step and the unlocked flag from state held by MonetagSessionManager. From
 * those two values it derives a progress fraction and a done or current flag for each step, and
 * StepIndicatorRow draws each step. While the replay is locked, the amber button asks the session
 * manager to open a link for the REPLAY_UNLOCK action. Once the flag turns true, that button is
 * replaced by one that calls onUnlockedSuccess, and closing or dismissing the dialog calls
 * onDismissRequest.
 */
package com.example.screenrecorder.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import com.example.screenrecorder.R
import com.example.screenrecorder.monetization.MonetagSessionManager

/**
 * Module-wide accents: amber marks the current step and the locked state, and green marks finished
 * steps and the unlocked progress bar.
 */
internal val AmberGlow = Color(0xFFFF9500)
internal val GreenGlow = Color(0xFF10B981)
/**
 * ARGB colour with a high alpha byte, so the dialog surface is mostly opaque and lets a little of
 * the screen behind show through.
 */
private val DarkGlass = Color(0xE614161F)

@Composable
fun ReplayUnlockDialog(
    onDismissRequest: () -> Unit,
    onUnlockedSuccess: () -> Unit
) {
    val context = LocalContext.current
    // The State objects are kept as they are so they can be handed to the helpers on the title row
    // and inside the button, while the delegated values below feed the inline logic; any change in
    // either source recomposes the dialog.
    val replayStepState = MonetagSessionManager.replayUnlockStep.collectAsState()
    val isReplayUnlockedState = MonetagSessionManager.isReplayUnlocked.collectAsState()
    val replayStep by replayStepState
    val isReplayUnlocked by isReplayUnlockedState

    // Progress Animation Configuration
    val targetProgress = when {
        // The unlocked flag overrides the step. Step 0 gives 0.0, step 1 gives 0.5, and step 2 or
        // higher gives 1.0; a negative step falls to the else branch and also gives 0.0.
        isReplayUnlocked || replayStep >= 2 -> 1.0f
        replayStep == 1 -> 0.5f
        else -> 0.0f
    }

    // Each change of target glides over 500 ms instead of jumping, so finishing step 1 sweeps the
    // bar from 0.0 to 0.5.
    val animatedProgress by animateFloatAsState(
        targetValue = targetProgress,
        animationSpec = tween(durationMillis = 500),
        label = "progress"
    )

    // A back press or a tap outside the card ends up in onDismissRequest, the same callback as the
    // close button.
    Dialog(onDismissRequest = onDismissRequest) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp),
            shape = RoundedCornerShape(28.dp),
            color = DarkGlass,
            border = BorderStroke(
                1.2.dp,
                Brush.linearGradient(
                    colors = listOf(
                        AmberGlow.copy(alpha = 0.7f),
                        Color(0x33FFFFFF)
                    )
                )
            ),
            shadowElevation = 24.dp
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The title takes all the width the status text leaves, because of weight(1f), so
                // the status text stays at the right edge.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = stringResource(R.string.monetag_dialog_title),
                        modifier = Modifier.weight(1f),
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                    ReplayUnlockStatusText(isReplayUnlockedState)()
                }
                Text(
                    text = stringResource(R.string.monetag_dialog_desc),
                    color = Color.White.copy(alpha = 0.7f),
                    fontSize = 13.sp
                )

                // The progress is passed as a lambda so the bar reads the animated value on every
                // frame; it turns green once the replay is unlocked.
                LinearProgressIndicator(
                    progress = { animatedProgress },
                    modifier = Modifier.fillMaxWidth(),
                    color = if (isReplayUnlocked) GreenGlow else AmberGlow
                )

                // Traced: at step 0 the first row is current and the second is pending. At step 1
                // the first row is done and the second is current. At step 2, or when unlocked,
                // both rows are done and neither is current.
                val firstDone = isReplayUnlocked || replayStep >= 1
                StepIndicatorRow(
                    stepNumber = 1,
                    title = stringResource(R.string.monetag_step_1_title),
                    isDone = firstDone,
                    isCurrent = !firstDone && replayStep == 0
                )

                val secondDone = isReplayUnlocked || replayStep >= 2
                StepIndicatorRow(
                    stepNumber = 2,
                    title = stringResource(R.string.monetag_step_2_title),
                    isDone = secondDone,
                    isCurrent = !secondDone && replayStep == 1
                )

                // Each visit starts here; it counts as a step only when the app resumes at least
                // 3.5 s later (MonetagSessionManager.handleAppResume).
                if (!isReplayUnlocked) {
                    // Clicking does not move the step forward here; the step changes only through
                    // MonetagSessionManager, and this dialog redraws when it does.
                    Button(
                        onClick = {
                            MonetagSessionManager.openSmartLink(context, MonetagSessionManager.AdActionType.REPLAY_UNLOCK)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = AmberGlow)
                    ) {
                        with(ReplayUnlockButtonContent(replayStepState)) { invoke() }
                    }
                }

                // This is the opposite branch of the check above, so exactly one of the two main
                // buttons is shown at a time.
                if (isReplayUnlocked) {
                    Button(
                        onClick = onUnlockedSuccess,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(text = stringResource(R.string.monetag_btn_start_replay))
                    }
                }

                TextButton(
                    onClick = onDismissRequest,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(text = stringResource(R.string.dialog_close))
                }
            }
        }
    }
}

/**
 * Draws one step as a rounded pill holding a numbered badge and a title. isDone takes priority
 * over isCurrent in every colour choice, and with neither flag set the row falls back to neutral
 * translucent white.
 */
@Composable
private fun StepIndicatorRow(
    stepNumber: Int,
    title: String,
    isDone: Boolean,
    isCurrent: Boolean
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(
                when {
                    isDone -> GreenGlow.copy(alpha = 0.12f)
                    isCurrent -> AmberGlow.copy(alpha = 0.12f)
                    else -> Color(0x1AFFFFFF)
                }
            )
            .border(
                width = 1.dp,
                color = when {
                    isDone -> GreenGlow.copy(alpha = 0.4f)
                    isCurrent -> AmberGlow.copy(alpha = 0.5f)
                    else -> Color(0x1AFFFFFF)
                },
                shape = RoundedCornerShape(14.dp)
            )
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(26.dp)
                .clip(CircleShape)
                .background(
                    when {
                        isDone -> GreenGlow
                        isCurrent -> AmberGlow
                        else -> Color(0x33FFFFFF)
                    }
                ),
            contentAlignment = Alignment.Center
        ) {
            // A finished step shows a check icon in place of its number.
            if (isDone) {
                Icon(
                    imageVector = Icons.Default.CheckCircle,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = Color.White
                )
            } else {
                Text(
                    text = stepNumber.toString(),
                    color = if (isCurrent) Color.Black else Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        Spacer(modifier = Modifier.width(12.dp))

        // Only pending steps are drawn with a dimmed, normal-weight title; done and current steps
        // use white semi-bold text.
        Text(
            text = title,
            color = if (isDone || isCurrent) Color.White else Color.White.copy(alpha = 0.5f),
            fontSize = 13.sp,
            fontWeight = if (isCurrent || isDone) FontWeight.SemiBold else FontWeight.Normal
        )
    }
}
