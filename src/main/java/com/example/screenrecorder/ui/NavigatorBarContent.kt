/*
 * Binds the bottom bar to the shared selectedTab state: the bar gets the current index and writes
 * any index it reports back into that same state.
 */
package com.example.screenrecorder.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

// Bottom navigation bar bound to the selected tab state.
private class NavigatorBarContent(
    private val selectedTab: MutableIntState,
    private val isActive: Boolean,
    private val onToggleFloatingService: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        ZNavigatorBar(
            selectedTab.intValue,
            { selectedTab.intValue = it },
            isActive,
            onToggleFloatingService,
        )
    }
}
