/*
 * Layout pieces for the settings tab. SettingsCard wraps a section's rows in a padded card column,
 * and PreferenceCategoryHeader gives a section its icon heading. The clickable and switch rows
 * both go through one private PreferenceRow: icon, then title over subtitle, then a trailing slot.
 * They differ only in the modifier that makes the row react and in what fills the trailing slot.
 */
package com.example.screenrecorder.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * One rounded card of the settings tab; the sections add their rows to its column. A null title
 * leaves the heading to the section's own PreferenceCategoryHeader.
 */
@Composable
fun SettingsCard(
    title: String?,
    content: @Composable ColumnScope.() -> Unit
) {
    // The horizontal padding comes after fillMaxWidth, so the card is inset 16dp from the tab's
    // edges rather than drawn edge to edge.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(modifier = Modifier.padding(vertical = 8.dp)) {
            // A null title adds no heading and no extra padding; the column starts directly with
            // content.
            if (title != null) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                )
            }
            content()
        }
    }
}

/**
 * Section heading row: the icon is decorative (no content description), and both icon and text use
 * the primary colour.
 */
@Composable
fun PreferenceCategoryHeader(title: String, icon: ImageVector) {
    Row(
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text(
            text = title,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.primary
        )
    }
}

@Composable
fun PreferenceItem(
    icon: ImageVector,
    title: String,
    subtitle: String,
    onClick: () -> Unit
) {
    // The clickable modifier covers the whole row, and the trailing slot is empty.
    PreferenceRow(icon, title, subtitle, Modifier.clickable(onClick = onClick)) {}
}

/** The whole row toggles, not only the switch; the switch itself only shows the value. */
@Composable
fun PreferenceSwitchItem(
    icon: ImageVector,
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    // With toggleable and Role.Switch the row carries the switch semantics, so accessibility
    // services announce one switch for the whole row.
    PreferenceRow(
        icon, title, subtitle,
        Modifier.toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange)
    ) {
        // A null onCheckedChange makes the Switch non-interactive, so a tap is handled once, by
        // the row, and the Switch only draws checked.
        Switch(checked = checked, onCheckedChange = null)
    }
}

@Composable
private fun PreferenceRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    modifier: Modifier,
    trailing: @Composable () -> Unit
) {
    // The caller's modifier sits between fillMaxWidth and padding, so the touch target and ripple
    // span the full width, padding included. Moving the padding ahead of it would shrink the
    // tappable area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(modifier)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Decorative icon; the title text carries the meaning.
        Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.size(24.dp))
        Spacer(Modifier.width(16.dp))
        // weight(1f) gives the texts the space left after icon and trailing, so long subtitles
        // wrap instead of pushing the switch off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(text = title, style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurface)
            Text(text = subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        trailing()
    }
}
