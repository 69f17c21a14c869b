/*
 * Draws one selectable chip for each audio source the device supports, and writes the tapped
 * source into the caller's state.
 */
package com.example.screenrecorder.ui

import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.example.screenrecorder.model.AudioSource

/**
 * One chip per audio source this device supports; the caller lays them out (a FlowRow).
 */
@Composable
internal fun AudioSourceChips(selectedAudioSource: MutableState<AudioSource>) {
    // A chip is selected by equality, so if the stored source is not in supportedEntries, no chip
    // shows as selected.
    AudioSource.supportedEntries.forEach { source ->
        FilterChip(
            selected = selectedAudioSource.value == source,
            onClick = { selectedAudioSource.value = source },
            label = { Text(source.label) }
        )
    }
}
