/*
 * Builds the app's main Compose screen: a full-screen aurora backdrop holding a Scaffold whose
 * bottom bar has four tabs around a centre record button, plus a recording status capsule and a
 * floating row of circular action buttons. MainScreen owns two pieces of UI state, the selected
 * tab index and the video to trim, and hands both to the padded content and the bar. Tab taps flow
 * back through onSelect, which writes into that state. An initial trim path is resolved to a
 * video, switches to tab 1 and is then reported as consumed. The record button's look follows
 * whether the recording state is RECORDING, REPLAY_BUFFERING or COUNTDOWN.
 */
package com.example.screenrecorder.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.animateIntAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material.icons.filled.CropOriginal
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.outlined.ContentCut
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.screenrecorder.R
import com.example.screenrecorder.model.RecordedVideo
import com.example.screenrecorder.model.RecordingConfig
import com.example.screenrecorder.model.RecordingState
import com.example.screenrecorder.ui.components.AuroraBackground
import com.example.screenrecorder.ui.components.PulseRing
import com.example.screenrecorder.ui.components.ZMotion
import com.example.screenrecorder.ui.components.bounceClickable
import com.example.screenrecorder.ui.theme.BrandAccent
import com.example.screenrecorder.ui.theme.darkSurface
import com.example.screenrecorder.ui.theme.glowRed
import com.example.screenrecorder.ui.theme.statusRecord
import com.example.screenrecorder.ui.theme.statusReplay
import java.io.File

/**
 * Top-level screen that keeps only UI state (tab and trim target) and passes user actions out
 * through the caller's lambdas, so recording and file work are done by the caller.
 */
@Composable
fun MainScreen(
    videos: List<RecordedVideo>,
    recordingState: RecordingState,
    recordingDurationSec: Int,
    initialConfig: RecordingConfig,
    initialTab: Int = 0,
    tabRequests: Int = 0,
    initialTrimVideoPath: String? = null,
    onInitialTrimPathConsumed: () -> Unit = {},
    onConfigChange: (RecordingConfig) -> Unit,
    onStartRecord: (RecordingConfig) -> Unit,
    onStopRecord: () -> Unit,
    onSaveReplay: () -> Unit,
    onCaptureScreenshot: () -> Unit = {},
    onPlayVideo: (RecordedVideo) -> Unit,
    onShareVideo: (RecordedVideo) -> Unit,
    onDeleteVideo: (RecordedVideo) -> Unit,
    onShareApp: () -> Unit,
    onToggleFloatingService: () -> Unit = {},
    onTrimCompleted: (File) -> Unit = {}
) {
    // Keyed on initialTab and the caller's request count, so a new or repeated request resets the
    // selection. Otherwise the user's tab choice survives recomposition.
    val selectedTab = remember(initialTab, tabRequests) { mutableIntStateOf(initialTab) }
    // Holds the video to open in the trimmer. The effect below translates the
    // initial path to a RecordedVideo and flips to the Trimmer tab; it reruns
    // when either the path or the videos list changes.
    val videoToTrim = remember { mutableStateOf<RecordedVideo?>(null) }
    // Keyed on both the path and the list, so the effect reruns when the list changes. A path that
    // was unresolved earlier can then be matched, and a path that was not cleared is resolved and
    // applied again.
    LaunchedEffect(initialTrimVideoPath, videos) {
        // A null path ends the run at once, so a normal launch leaves the tab and the trim target
        // untouched.
        val path = initialTrimVideoPath ?: return@LaunchedEffect
        // Matching compares absolute path strings exactly, so a differently spelled path to the
        // same file does not match here and goes to the file check below.
        val match = videos.firstOrNull { it.file.absolutePath == path }
        // The run block gives the fallback value, and the outer elvis exits when that value is
        // null too.
        val target = match ?: run {
            // Fallback when the path isn't in the list: build a lightweight
            // RecordedVideo from the file, if it exists.
            val f = File(path)
            // When the file is also missing, target is null and the effect returns before changing
            // the tab or calling onInitialTrimPathConsumed. The path then stays pending and is
            // retried on the next change to videos.
            if (f.exists()) RecordedVideo(file = f) else null
        } ?: return@LaunchedEffect
        // Both writes happen in the same effect run, so the trimmer tab appears with its target
        // already set rather than empty for a frame.
        videoToTrim.value = target
        // Index 1 is the Trimmer item's position in ZNavigatorBar. Reordering the bar's tabs means
        // changing this number too.
        selectedTab.intValue = 1
        // Reached only after a target was found. If the caller keeps the path set, any later
        // change to videos reruns the effect and forces the Trimmer tab again.
        onInitialTrimPathConsumed()
    }
    // COUNTDOWN counts as active together with the two capture states, so the record button
    // already shows its stop square and pulse ring during the countdown. Every other state gives
    // false.
    val isActive = recordingState == RecordingState.RECORDING
                || recordingState == RecordingState.REPLAY_BUFFERING
                || recordingState == RecordingState.COUNTDOWN

    // Full-size root box that hosts the backdrop and everything layered inside it.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Aurora backdrop behind the whole scaffold.
        AuroraBackground(modifier = Modifier.fillMaxSize()) {
            // The transparent container lets the aurora behind the Scaffold show through. The
            // Scaffold's innerPadding, which includes the bottom bar's height, is passed to the
            // value returned by MainScreenPaddedContent so that content is not hidden under the
            // bar.
            Scaffold(
                bottomBar = {
                    ZNavigatorBar(
                        selectedTab = selectedTab.intValue,
                        onSelect = { selectedTab.intValue = it },
                        isRecording = isActive,
                        onRecordClick = { onToggleFloatingService() }
                    )
                },
                containerColor = Color.Transparent,
            ) { innerPadding ->
                MainScreenPaddedContent(
                    isRecording = isActive,
                    recordingState = recordingState,
                    currentTimeSec = recordingDurationSec,
                    config = initialConfig,
                    onStopRecord = onStopRecord,
                    onSaveReplay = onSaveReplay,
                    selectedTab = selectedTab,
                    videos = videos,
                    onPlayVideo = onPlayVideo,
                    onShareVideo = onShareVideo,
                    onDeleteVideo = onDeleteVideo,
                    onToggleFloatingService = onToggleFloatingService,
                    onTrimCompleted = onTrimCompleted,
                    onConfigChange = onConfigChange,
                    onShareApp = onShareApp,
                    videoToTrim = videoToTrim
                )(innerPadding)
            }
        }
    }
}

/**
 * Bottom navigation bar: four tabs around a centre record button.
 */
@Composable
internal fun ZNavigatorBar(
    selectedTab: Int,
    onSelect: (Int) -> Unit,
    isRecording: Boolean,
    onRecordClick: () -> Unit
) {
    // The labels come from stringResource, so the list is rebuilt on each recomposition. Positions
    // 0 to 3 are the tab indices passed to onSelect and stored in MainScreen's tab state.
    val items = listOf(
        NavItem(
            stringResource(R.string.tab_videos),
            Icons.Outlined.Videocam,
            Icons.Filled.Videocam
        ),
        NavItem(
            stringResource(R.string.tab_trimmer),
            Icons.Outlined.ContentCut,
            Icons.Filled.ContentCut
        ),
        NavItem(
            stringResource(R.string.tab_settings),
            Icons.Outlined.Tune,
            Icons.Filled.Tune
        ),
        NavItem(
            stringResource(R.string.tab_support),
            Icons.Outlined.FavoriteBorder,
            Icons.Filled.Favorite
        ),
    )

    // Transparent wrapper so the aurora shows around the bar edges.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // A rounded card with shadow and tonal elevation. Its 1dp border fades from 18% to 4%
        // white top to bottom, which brightens the top edge.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(26.dp),
            color = MaterialTheme.colorScheme.surface,
            contentColor = MaterialTheme.colorScheme.onSurface,
            tonalElevation = 3.dp,
            shadowElevation = 14.dp,
            border = BorderStroke(
                1.dp,
                Brush.verticalGradient(
                    listOf(
                        Color.White.copy(alpha = 0.18f),
                        Color.White.copy(alpha = 0.04f),
                    )
                )
            ),
        ) {
            // Two tabs on each side of the centre record button.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Tab index 0: Video Library
                ZNavItem(
                    item = items[0],
                    selected = selectedTab == 0,
                    onClick = { onSelect(0) },
                    modifier = Modifier.weight(1f)
                )

                // Tab index 1: Trimmer
                ZNavItem(
                    item = items[1],
                    selected = selectedTab == 1,
                    onClick = { onSelect(1) },
                    modifier = Modifier.weight(1f)
                )

                // Center Record Button
                Box(
                    modifier = Modifier.padding(horizontal = 2.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The record button has no weight, so it keeps its own 52dp while the four
                    // weight(1f) tabs split the remaining width equally.
                    MorphingRecordFab(
                        isRecording = isRecording,
                        onClick = onRecordClick
                    )
                }

                // Tab index 2: Settings
                ZNavItem(
                    item = items[2],
                    selected = selectedTab == 2,
                    onClick = { onSelect(2) },
                    modifier = Modifier.weight(1f)
                )

                // Tab index 3: Support
                ZNavItem(
                    item = items[3],
                    selected = selectedTab == 3,
                    onClick = { onSelect(3) },
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}

/**
 * Animated tab item with a bouncing highlight pill behind the icon.
 */
@Composable
private fun ZNavItem(
    item: NavItem,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Animates between 0 and 1 and is read only inside graphicsLayer blocks below, so its
    // animation frames update the draw layer's scale without recomposing this item.
    val progress by animateFloatAsState(
        targetValue = if (selected) 1f else 0f,
        animationSpec = ZMotion.expressiveBounce(),
        label = "navProgress"
    )
    // White is used when selected because the icon then sits on the gradient pill. Unselected
    // icons use the theme's onSurfaceVariant.
    val iconTint by animateColorAsState(
        targetValue = if (selected) Color.White
        else MaterialTheme.colorScheme.onSurfaceVariant,
        animationSpec = tween(ZMotion.NORMAL),
        label = "navIconTint"
    )
    // The label sits below the pill on the bar surface, so its selected colour is onSurface rather
    // than the icon's white.
    val labelTint by animateColorAsState(
        targetValue = if (selected) MaterialTheme.colorScheme.onSurface
        else MaterialTheme.colorScheme.onSurfaceVariant,
        animationSpec = tween(ZMotion.NORMAL),
        label = "navLabelTint"
    )
    // At 0dp the pill takes no width, so an unselected tab shows only its icon and label. When
    // selected it grows to 50dp along with the scale driven by progress.
    val pillWidth by animateDpAsState(
        targetValue = if (selected) 50.dp else 0.dp,
        animationSpec = ZMotion.expressiveBounce(),
        label = "pillWidth"
    )
    // The caller's modifier, which carries the weight, comes first. The padding follows
    // bounceClickable, so the 4dp vertical padding is part of the tappable area.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(18.dp))
            .bounceClickable(onClick = onClick, pressedScale = 0.9f)
            .padding(vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Stacks the pill and the icon at the same centre. The pill is declared first, so the icon
        // draws on top of it.
        Box(
            contentAlignment = Alignment.Center
        ) {
            // Highlight pill that widens and scales up when the tab is selected.
            Box(
                modifier = Modifier
                    .width(pillWidth)
                    .height(28.dp)
                    .graphicsLayer {
                        // Scale runs from 0.55 at progress 0 to 1.0 at progress 1. For example,
                        // progress 0.5 gives 0.55 + 0.225 = 0.775. The scale is applied around the
                        // layer's centre.
                        val s = 0.55f + 0.45f * progress
                        scaleX = s; scaleY = s
                    }
                    .clip(RoundedCornerShape(14.dp))
                    .background(
                        Brush.linearGradient(
                            listOf(
                                Color(0xFFFF3B5C),
                                Color(0xFFE11D48),
                                Color(0xFF9F1239)
                            )
                        )
                    )
            )
            // Filled icon when selected, outlined otherwise
            Icon(
                imageVector = if (selected) item.filled else item.outlined,
                contentDescription = item.label,
                modifier = Modifier
                    .size(20.dp)
                    .graphicsLayer {
                        // The icon scales from 1.0 to 1.1, so the 20dp icon draws at about 22dp
                        // when selected. graphicsLayer scaling does not change its measured size,
                        // so neighbours do not shift.
                        val iconS = 1f + 0.1f * progress
                        scaleX = iconS; scaleY = iconS
                    },
                tint = iconTint
            )
        }
        // Fixed 3dp gap between the icon stack and the label.
        Spacer(modifier = Modifier.height(3.dp))
        // With maxLines = 1 every tab keeps a single-line height. The bolder selected weight may
        // widen the text, but the weighted cell width stays the same.
        Text(
            text = item.label,
            color = labelTint,
            fontSize = 10.5.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            maxLines = 1
        )
    }
}

/**
 * Record button whose inner shape shrinks and squares off while recording:
 * a camera icon when idle, a small white stop square while recording.
 */
@Composable
private fun MorphingRecordFab(
    isRecording: Boolean,
    onClick: () -> Unit,
) {
    // The Int is a corner percentage for RoundedCornerShape. 50 percent makes the idle shape a
    // full circle, and 28 percent gives a rounded square while recording. The animation moves in
    // whole-percent steps.
    val innerCorner by animateIntAsState(
        targetValue = if (isRecording) 28 else 50,
        animationSpec = ZMotion.expressiveBounce(),
        label = "shutterCorner",
    )
    // Shrinks the inner shape from 36dp to 20dp. Together with the corner animation, the idle 36dp
    // circle becomes a 20dp rounded square while recording.
    val innerSize by animateDpAsState(
        targetValue = if (isRecording) 20.dp else 36.dp,
        animationSpec = ZMotion.expressiveBounce(),
        label = "shutterSize",
    )

    // The 52dp outer box holds the 48dp pulse ring and the 48dp button, both centred, with a
    // little margin for the shadow.
    Box(
        modifier = Modifier
            .size(52.dp)
            .aspectRatio(1f),
        contentAlignment = Alignment.Center
    ) {
        // Pulsing ring surrounding the button when recording
        if (isRecording) {
            // Declared before the button, so the ring draws underneath it. It is only in the
            // composition while recording and disappears as soon as isRecording turns false.
            PulseRing(
                color = glowRed,
                size = 48.dp
            )
        }

        // Inner solid circle button
        Box(
            modifier = Modifier
                .size(48.dp)
                .aspectRatio(1f)
                .shadow(
                    elevation = 8.dp,
                    shape = CircleShape,
                    ambientColor = glowRed,
                    spotColor = glowRed
                )
                .bounceClickable(pressedScale = 0.88f, onClick = onClick)
                .clip(CircleShape)
                .background(darkSurface)
                // White gradient border
                .border(
                    width = 2.dp,
                    brush = Brush.verticalGradient(
                        listOf(
                            Color.White.copy(alpha = 0.9f),
                            Color.White.copy(alpha = 0.25f)
                        )
                    ),
                    shape = CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
            // Inner gradient shape that morphs with the recording state
            Box(
                modifier = Modifier
                    .size(innerSize)
                    .aspectRatio(1f)
                    .clip(RoundedCornerShape(innerCorner))
                    .background(
                        Brush.linearGradient(
                            listOf(
                                Color(0xFFFF3B5C),
                                Color(0xFFE11D48),
                                Color(0xFF9F1239)
                            )
                        )
                    ),
                contentAlignment = Alignment.Center
            ) {
                // Idle shows a 20dp camera icon inside the 36dp shape. Recording swaps it for a
                // 10dp white square inside the 20dp shape.
                if (!isRecording) {
                    // Only the idle icon has a contentDescription, taken from the status_recording
                    // string. The stop square has none.
                    Icon(
                        imageVector = Icons.Filled.Videocam,
                        contentDescription = stringResource(R.string.status_recording),
                        modifier = Modifier.size(20.dp),
                        tint = Color.White
                    )
                } else {
                    // Stop square indicator
                    Box(
                        modifier = Modifier
                            .size(10.dp)
                            .clip(RoundedCornerShape(2.5.dp))
                            .background(Color.White)
                    )
                }
            }
        }
    }
}

/**
 * Status capsule whose appearance is driven entirely by the caller's visible flag. Enter combines
 * fade, scale from 0.82 and vertical expansion. Exit reverses them with a quicker fade and a scale
 * to 0.85.
 */
@Composable
internal fun DynamicRecordingIsland(
    visible: Boolean,
    isReplay: Boolean,
    isCountdown: Boolean = false,
    durationSec: Int,
    replaySeconds: Int,
    onStop: () -> Unit,
    onSaveReplay: () -> Unit
) {
    // Capsule fades in, scales in with a bouncy overshoot and expands
    // vertically with a spring.
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(tween(220)) +
            scaleIn(
                animationSpec = ZMotion.expressiveBounce(),
                initialScale = 0.82f
            ) +
            expandVertically(
                animationSpec = ZMotion.iosSpring()
            ),
        exit = fadeOut(tween(180)) +
            scaleOut(targetScale = 0.85f) +
            shrinkVertically()
    ) {
        // One accent colour, chosen by replay or normal recording, is shared by the border
        // gradient and the inner content.
        val accent = if (isReplay) statusReplay else statusRecord

        // Format timer text: mm:ss
        val minutes = durationSec / 60
        // Worked example: 125 s gives minutes 2 and seconds 5, shown as "02:05". Minutes are not
        // wrapped into hours, so 3725 s shows "62:05" and 6000 s shows "100:00", because %02d pads
        // to two digits but never truncates.
        val seconds = durationSec % 60
        // Keyed on durationSec, so the string is rebuilt only when the second count changes, not
        // on the many recompositions caused by the enter and exit animations.
        val timeStr = remember(durationSec) { String.format("%02d:%02d", minutes, seconds) }

        // Pill-shaped surface capsule
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            shape = RoundedCornerShape(50),
            color = Color(0xEE14161C),
            shadowElevation = 10.dp,
            border = BorderStroke(
                1.dp,
                Brush.horizontalGradient(
                    listOf(
                        accent.copy(alpha = 0.6f),
                        Color.White.copy(alpha = 0.15f)
                    )
                )
            )
        ) {
            // Builds the inner row from the accent, flags, counts and the ready-formatted time,
            // and composes it through Content() inside the pill surface so it takes on the
            // capsule's shape and background.
            DynamicRecordingIslandContent(
                accent = accent,
                isReplay = isReplay,
                onSaveReplay = onSaveReplay,
                onStop = onStop,
                isCountdown = isCountdown,
                replaySeconds = replaySeconds,
                timeStr = timeStr
            ).Content()
        }
    }
}

/**
 * Stateless row of five round action buttons, each wired to its own lambda. Only isRecording
 * changes its look, by switching the first icon between Stop and Videocam.
 */
@Composable
fun FloatingActionCapsule(
    isRecording: Boolean,
    onRecordClick: () -> Unit,
    onHighlightClick: () -> Unit,
    onScreenshotClick: () -> Unit,
    onSettingsClick: () -> Unit,
    onCloseClick: () -> Unit
) {
    // wrapContentSize lets the capsule size itself to its buttons: 5 × 46dp + 4 × 10dp gaps + 2 ×
    // 12dp padding comes to 294dp wide, and 46 + 2 × 10 gives 66dp tall.
    Surface(
        modifier = Modifier.wrapContentSize(),
        shape = RoundedCornerShape(32.dp),
        color = Color(0xEE14161C),
        shadowElevation = 16.dp,
        border = BorderStroke(
            1.dp,
            Brush.verticalGradient(
                listOf(
                    Color.White.copy(alpha = 0.25f),
                    Color.White.copy(alpha = 0.05f)
                )
            )
        )
    ) {
        // Spacing and padding here set the capsule's size through wrapContentSize above, so
        // changing them resizes the whole capsule.
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 1. Record / Stop
            FloatingCircleButton(
                bgColor = BrandAccent,
                icon = if (isRecording) Icons.Filled.Stop else Icons.Filled.Videocam,
                onClick = onRecordClick
            )

            // 2. Highlight
            FloatingCircleButton(
                bgColor = statusReplay,
                icon = Icons.Filled.FlashOn,
                onClick = onHighlightClick
            )

            // 3. Screenshot
            FloatingCircleButton(
                bgColor = Color(0xFF2A2D36),
                icon = Icons.Filled.CropOriginal,
                onClick = onScreenshotClick
            )

            // 4. Settings
            FloatingCircleButton(
                bgColor = Color(0xFF2A2D36),
                icon = Icons.Filled.Settings,
                onClick = onSettingsClick
            )

            // 5. Close
            FloatingCircleButton(
                bgColor = Color(0xFF3A1E24),
                icon = Icons.Filled.Close,
                onClick = onCloseClick
            )
        }
    }
}

/**
 * A 46dp round button whose background is a vertical gradient from bgColor at 95% alpha to full
 * bgColor, with a shadow tinted in the same colour. iconColor defaults to white.
 */
@Composable
fun FloatingCircleButton(
    bgColor: Color,
    iconColor: Color = Color.White,
    icon: ImageVector,
    onClick: () -> Unit
) {
    // Modifier order matters: the shadow comes before clip so it draws outside the circle, and
    // bounceClickable comes after clip and background, so its press handling applies to the
    // clipped circle.
    Box(
        modifier = Modifier
            .size(46.dp)
            .shadow(elevation = 6.dp, shape = CircleShape, ambientColor = bgColor, spotColor = bgColor)
            .clip(CircleShape)
            .background(
                Brush.verticalGradient(
                    listOf(
                        bgColor.copy(alpha = 0.95f),
                        bgColor
                    )
                )
            )
            .bounceClickable(pressedScale = 0.86f, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // Slight glass reflection
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 5.dp)
                .size(width = 18.dp, height = 4.dp)
                .clip(CircleShape)
                .background(Color.White.copy(alpha = 0.25f))
        )

        // Declared after the highlight bar, so it draws on top of it. The 22dp icon leaves (46 −
        // 22) / 2 = 12dp on each side inside the circle.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = iconColor
        )
    }
}
