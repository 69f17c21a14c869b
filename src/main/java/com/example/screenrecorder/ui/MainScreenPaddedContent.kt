/*
 * Builds the main screen body as a composable lambda that takes outer padding and stacks a
 * recording status island above the tab area. Recording state, elapsed seconds and the config's
 * replay length feed the island. The selected tab index drives an animated swap of the tab
 * content. The same selectedTab and videoToTrim state holders are handed down to the tab content,
 * so writes made there re-key the transition here.
 */
package com.example.screenrecorder.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.example.screenrecorder.model.RecordedVideo
import com.example.screenrecorder.model.RecordingConfig
import com.example.screenrecorder.model.RecordingState
import com.example.screenrecorder.ui.components.ZMotion

import java.io.File

/**
 * Returns a lambda rather than emitting UI directly, so the caller invokes it with the padding it
 * computes; padding is applied after fillMaxSize so the column fills the space inside it.
 */
@Composable
internal fun MainScreenPaddedContent(
    isRecording: Boolean,
    recordingState: RecordingState,
    currentTimeSec: Int,
    config: RecordingConfig,
    onStopRecord: () -> Unit,
    onSaveReplay: () -> Unit,
    selectedTab: MutableIntState,
    videos: List<RecordedVideo>,
    onPlayVideo: (RecordedVideo) -> Unit,
    onShareVideo: (RecordedVideo) -> Unit,
    onDeleteVideo: (RecordedVideo) -> Unit,
    onToggleFloatingService: () -> Unit,
    onTrimCompleted: (File) -> Unit,
    onConfigChange: (RecordingConfig) -> Unit,
    onShareApp: () -> Unit,
    videoToTrim: MutableState<RecordedVideo?>
) = @Composable { padding: PaddingValues ->
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The island is visible only while isRecording is true; the countdown and replay flags
        // come from comparing recordingState, so any other state leaves both false.
        DynamicRecordingIsland(
            visible = isRecording,
            isReplay = recordingState == RecordingState.REPLAY_BUFFERING,
            isCountdown = recordingState == RecordingState.COUNTDOWN,
            durationSec = currentTimeSec,
            replaySeconds = config.replayDurationSec,
            onStop = onStopRecord,
            onSaveReplay = onSaveReplay
        )

        // Takes all height left below the island through weight(1f). For width 400 moving from tab
        // 0 to tab 2, direction is 1: new content enters from x = 100 (width / 4) and old content
        // exits to x = -80 (width / 5); going back flips both signs.
        AnimatedContent(
            targetState = selectedTab.value,
            modifier = Modifier.weight(1f),
            transitionSpec = {
                // Slide towards the side of the newly selected tab
                val direction = if (targetState > initialState) 1 else -1
                slideInHorizontally(
                    initialOffsetX = { width -> width / 4 * direction },
                    animationSpec = ZMotion.fluidPage()
                ) + fadeIn(animationSpec = tween(durationMillis = 180), initialAlpha = 0f) +
                    scaleIn(
                        animationSpec = ZMotion.fluidPage(),
                        initialScale = 0.96f
                    ) togetherWith
                    slideOutHorizontally(
                        targetOffsetX = { width -> -direction * (width / 5) },
                        animationSpec = ZMotion.fluidPage()
                    ) + fadeOut(animationSpec = tween(durationMillis = ZMotion.FAST), targetAlpha = 0f)
            },
            label = "ZCaptureFluidTabTransition"
        ) { tab ->
            MainTabContent(
                videos = videos,
                onPlayVideo = onPlayVideo,
                onShareVideo = onShareVideo,
                onDeleteVideo = onDeleteVideo,
                selectedTab = selectedTab,
                onToggleFloatingService = onToggleFloatingService,
                onTrimCompleted = onTrimCompleted,
                initialConfig = config,
                onConfigChange = onConfigChange,
                onShareApp = onShareApp,
                videoToTrim = videoToTrim
            )(this, tab)
        }
    }
}
