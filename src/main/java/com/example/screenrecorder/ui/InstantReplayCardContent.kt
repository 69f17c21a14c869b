/*
 * Draws the replay settings card from three states the caller owns: the replay toggle, the replay
 * length in seconds, and the floating-bubble toggle. The class keeps only references to those
 * states, so creating a new instance on each recomposition loses nothing. Its content is an invoke
 * operator with a ColumnScope receiver, so it can be called only inside a Column, where it adds
 * its rows directly. Every control writes its state in place, and reading each value during
 * composition ties recomposition to changes made anywhere.
 */
package com.example.screenrecorder.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.screenrecorder.ui.theme.textPrimary
import com.example.screenrecorder.ui.theme.textSecondary

/**
 * Content of the replay settings card: replay toggle, and when it is on,
 * the replay duration chips and the floating bubble toggle.
 */
internal class InstantReplayCardContent(
    private val isReplayEnabled: MutableState<Boolean>,
    private val replayDuration: MutableIntState,
    private val showFloatingBubble: MutableState<Boolean>,
) {
    /**
     * Children go straight into the caller's Column, so the caller's Column sets outer padding and
     * arrangement. The spacers below exist only while replay is on, so the collapsed card ends
     * right after the toggle row.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // All text on the card is built here from escaped literals, not string resources, so it
        // does not follow the device locale.
        val lockedModeTitle = "\u0e40\u0e1b\u0e34\u0e14\u0e42\u0e2b\u0e21\u0e14\u0e2d\u0e31\u0e14\u0e22\u0e49\u0e2d\u0e19\u0e2b\u0e25\u0e31\u0e07 (ShadowPlay)"
        // This is the secondary line under the replay toggle title.
        val lockedModeBody =
            "\u0e1a\u0e31\u0e19\u0e17\u0e36\u0e01\u0e27\u0e19\u0e25\u0e39\u0e1b\u0e43\u0e19\u0e41\u0e23\u0e21 \u0e01\u0e14\u0e1b\u0e38\u0e48\u0e21\u0e25\u0e2d\u0e22\u0e40\u0e1e\u0e37\u0e48\u0e2d\u0e40\u0e0b\u0e1f\u0e0a\u0e47\u0e2d\u0e15\u0e40\u0e14\u0e47\u0e14\u0e17\u0e35\u0e48\u0e40\u0e1e\u0e34\u0e48\u0e07\u0e40\u0e01\u0e34\u0e14\u0e02\u0e36\u0e49\u0e19\u0e44\u0e14\u0e49\u0e17\u0e31\u0e19\u0e17\u0e35"
        // This is the label shown above the duration chips.
        val durationTitle = "\u0e04\u0e27\u0e32\u0e21\u0e22\u0e32\u0e27\u0e22\u0e49\u0e2d\u0e19\u0e2b\u0e25\u0e31\u0e07\u0e17\u0e35\u0e48\u0e15\u0e49\u0e2d\u0e07\u0e01\u0e32\u0e23\u0e08\u0e33"
        // This is the title of the bubble toggle row.
        val bubbleTitle = "\u0e41\u0e2a\u0e14\u0e07\u0e1b\u0e38\u0e48\u0e21\u0e25\u0e2d\u0e22\u0e1a\u0e19\u0e2b\u0e19\u0e49\u0e32\u0e08\u0e2d (Floating Bubble)"
        // This is the secondary line under the bubble toggle title.
        val bubbleBody =
            "\u0e21\u0e35\u0e1b\u0e38\u0e48\u0e21\u0e41\u0e15\u0e30\u0e40\u0e0b\u0e1f\u0e44\u0e2e\u0e44\u0e25\u0e17\u0e4c\u0e25\u0e2d\u0e22\u0e2d\u0e22\u0e39\u0e48\u0e1a\u0e19\u0e2b\u0e19\u0e49\u0e32\u0e08\u0e2d\u0e02\u0e13\u0e30\u0e40\u0e25\u0e48\u0e19\u0e40\u0e01\u0e21"

        // This row is always shown, and everything after it depends on isReplayEnabled.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight makes the text take whatever width the switch leaves, so long text wraps
            // instead of pushing the switch off the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // SemiBold here, against Medium on the bubble title, makes the replay toggle the
                // heavier of the two headings.
                Text(
                    text = lockedModeTitle,
                    color = textPrimary,
                    fontWeight = FontWeight.SemiBold
                )
                // This uses the same bodySmall secondary style as the bubble description below.
                Text(
                    text = lockedModeBody,
                    color = textSecondary,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // The switch writes into the shared state held by the caller. Reading `.value` here
            // makes this content recompose when that state changes from anywhere.
            Switch(
                checked = isReplayEnabled.value,
                onCheckedChange = { isReplayEnabled.value = it }
            )
        }
        // Turning replay off only hides these controls. The duration and bubble values are not
        // reset, so they reappear unchanged when replay is turned back on.
        if (isReplayEnabled.value) {
            // This 12dp gap sits below the toggle row.
            Spacer(Modifier.height(12.dp))
            // The labelLarge style in the secondary color marks this as a group label rather than
            // a switch title.
            Text(
                text = durationTitle,
                color = textSecondary,
                style = MaterialTheme.typography.labelLarge
            )
            // The Row neither scrolls nor wraps, so all four chips share one line of width.
            Row(
                modifier = Modifier.padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Values are seconds. A chip shows as selected only on exact equality, so a stored
                // duration outside 30, 60, 120 and 300 leaves every chip unselected until one is
                // tapped. Tapping the selected chip writes the same value again, so the duration
                // is never cleared.
                listOf(
                    30 to "30 \u0e27\u0e34",
                    60 to "1 \u0e19\u0e32\u0e17\u0e35",
                    120 to "2 \u0e19\u0e32\u0e17\u0e35",
                    300 to "5 \u0e19\u0e32\u0e17\u0e35"
                ).forEach { (secondsValue, label) ->
                    FilterChip(
                        selected = replayDuration.intValue == secondsValue,
                        onClick = { replayDuration.intValue = secondsValue },
                        label = { Text(label) }
                    )
                }
            }
            // This 10dp gap separates the chips from the bubble row.
            Spacer(Modifier.height(10.dp))
            // The bubble toggle row is shown only while replay is on.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Same weighting as the replay row keeps both switches aligned at the end.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Medium weight keeps this title lighter than the replay title above.
                    Text(
                        text = bubbleTitle,
                        color = textPrimary,
                        fontWeight = FontWeight.Medium
                    )
                    // This description matches the replay row's bodySmall secondary text.
                    Text(
                        text = bubbleBody,
                        color = textSecondary,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // Like the replay switch, this writes the caller's state directly. Hiding the row
                // while replay is off does not change showFloatingBubble, so a value of true stays
                // true.
                Switch(
                    checked = showFloatingBubble.value,
                    onCheckedChange = { showFloatingBubble.value = it }
                )
            }
        }
    }
}
