/*
 * Wraps the support tab's body in a Material 3 card. The data class holds a coroutine scope, a
 * context, a share callback and two dialog flags, and its composable invoke passes all five,
 * unchanged and in constructor order, to SupportTabScreenColumnContent, whose Content is drawn
 * inside the card. The card sets only shape, colour, elevation and border and keeps no state of
 * its own, so the dialog flags are shared only through the MutableState objects the caller passes
 * in.
 */
package com.example.screenrecorder.ui

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * Full-width rounded card of the support tab with a faint outline border.
 */
data class SupportTabScreenCard(
    private val scope: CoroutineScope,
    private val context: Context,
    private val onShareApp: () -> Unit,
    private val showChangelogDialog: MutableState<Boolean>,
    private val showDeveloperDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // The body comes from SupportTabScreenColumnContent. The outline uses outlineVariant at 60%
        // alpha, which keeps the border faint on the surface colour.
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surface
            ),
            elevation = CardDefaults.cardElevation(
                defaultElevation = 3.dp
            ),
            border = BorderStroke(
                width = 1.dp, 
                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f)
            ),
        ) {
            // A new SupportTabScreenColumnContent is built on each recomposition and used as the
            // receiver, so Content() is called on it.
            with(
                SupportTabScreenColumnContent(
                    scope,
                    context,
                    onShareApp,
                    showChangelogDialog,
                    showDeveloperDialog
                )
            ) { Content() }
        }
    }
}
