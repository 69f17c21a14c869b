/*
 * Picks the screen for a tab index and passes it the videos, callbacks and settings this class was
 * built with. The videos tab hands a video to the trimmer through shared state: it writes
 * videoToTrim, then sets selectedTab to 1.
 */
package com.example.screenrecorder.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.screenrecorder.model.RecordedVideo
import com.example.screenrecorder.model.RecordingConfig
import java.io.File

// Shows the screen of the given tab; trimming a video switches to the trimmer tab.
internal class MainTabContent(
    private val videos: List<RecordedVideo>,
    private val onPlayVideo: (RecordedVideo) -> Unit,
    private val onShareVideo: (RecordedVideo) -> Unit,
    private val onDeleteVideo: (RecordedVideo) -> Unit,
    private val selectedTab: MutableIntState,
    private val onToggleFloatingService: () -> Unit,
    private val onTrimCompleted: (File) -> Unit,
    private val initialConfig: RecordingConfig,
    private val onConfigChange: (RecordingConfig) -> Unit,
    private val onShareApp: () -> Unit,
    private val videoToTrim: MutableState<RecordedVideo?>,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        tab: Int,
    ) {
        // Indices 0 to 3 each compose one screen; any other index composes nothing.
        when (tab) {
            // The video is stored before the tab index changes, so the trimmer already sees it
            // when tab 1 is composed.
            0 -> VideosTabScreen(
                videos = videos,
                onPlayVideo = onPlayVideo,
                onShareVideo = onShareVideo,
                onDeleteVideo = onDeleteVideo,
                onTrimVideo = { video ->
                    videoToTrim.value = video
                    selectedTab.intValue = 1
                },
                onToggleFloatingService = onToggleFloatingService,
            )
            // videoToTrim stays null until a video is picked from the videos tab.
            1 -> TrimmerTabScreen(videos, videoToTrim.value, onTrimCompleted)
            2 -> KimcySettingsTabScreen(initialConfig, onConfigChange)
            3 -> SupportTabScreen(onShareApp)
        }
    }
}
