package com.example.screenrecorder.ui

import androidx.compose.runtime.Composer
import com.example.screenrecorder.model.RecordedVideo
import com.example.screenrecorder.model.RecordingConfig
import com.example.screenrecorder.model.RecordingState
import java.io.File

// Captures all arguments of the main screen so the content can be re-run with a new composer.
class MainScreenContentLambda(
    private val videos: List<RecordedVideo>,
    private val recordingState: RecordingState,
    private val selectedTab: Int,
    private val initialConfig: RecordingConfig,
    private val tabIndex: Int,
    private val title: String,
    private val onToggleRecording: () -> Unit,
    private val onPlayVideo: (RecordedVideo) -> Unit,
    private val onShareVideo: (RecordedVideo) -> Unit,
    private val onShareApp: () -> Unit,
    private val onStartRecording: () -> Unit,
    private val onStopRecording: () -> Unit,
    private val onConfigChange: (RecordingConfig) -> Unit,
    private val onTrimCompleted: (File) -> Unit,
    private val onDeleteVideo: (RecordedVideo) -> Unit,
    private val onToggleFloatingService: () -> Unit,
    private val onRequestPermission: () -> Unit,
    private val onSelectVideo: (RecordedVideo) -> Unit,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * p1 is the composer to re-run the content with; p2 goes after it as the last argument.
     */
    override fun invoke(p1: Composer, p2: Int) {
        // Order must match mainScreenContent exactly: six arguments are () -> Unit callbacks and
        // six are Ints, so swapping two of a type still compiles but wires the wrong handler or
        // value.
        mainScreenContent(
            videos,
            recordingState,
            selectedTab,
            initialConfig,
            tabIndex,
            title,
            onToggleRecording,
            onPlayVideo,
            onShareVideo,
            onShareApp,
            onStartRecording,
            onStopRecording,
            onConfigChange,
            onTrimCompleted,
            onDeleteVideo,
            onToggleFloatingService,
            onRequestPermission,
            onSelectVideo,
            changed,
            changed1,
            changed2,
            p1,
            p2,
        )
    }
}
