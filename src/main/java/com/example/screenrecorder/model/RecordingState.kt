/*
 * Names each phase a recording session can be in.
 */
package com.example.screenrecorder.model

enum class RecordingState {
    IDLE,
    COUNTDOWN,
    RECORDING,
    REPLAY_BUFFERING,
    PAUSED,
    STOPPING
}
