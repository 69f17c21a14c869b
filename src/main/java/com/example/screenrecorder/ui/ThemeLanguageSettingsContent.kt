/*
 * Builds the theme and language section of the settings screen: a header, then one row each for
 * theme mode and language, with a divider between them. Each row's subtitle shows the current
 * value read from config. A click only sets the matching MutableState flag to true, so the dialog
 * and any change to config are handled elsewhere. Unlike the storage section, nothing here calls
 * back with a new config.
 */
package com.example.screenrecorder.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.screenrecorder.R
import com.example.screenrecorder.model.AppLanguage
import com.example.screenrecorder.model.RecordingConfig
import com.example.screenrecorder.ui.components.PreferenceCategoryHeader
import com.example.screenrecorder.ui.components.PreferenceItem

@Composable
fun ColumnScope.ThemeLanguageSettingsContent(
    config: RecordingConfig,
    context: Context,
    showThemeModeDialog: MutableState<Boolean>,
    showLanguageDialog: MutableState<Boolean>
) {
    PreferenceCategoryHeader(
        title = stringResource(R.string.settings_cat_theme_lang),
        icon = Icons.Filled.Palette
    )

    PreferenceItem(
        icon = Icons.Filled.WbSunny,
        title = stringResource(R.string.settings_theme_title),
        subtitle = config.themeMode.getLabel(context),
        onClick = remember {
            {
                showThemeModeDialog.value = true
            }
        }
    )

    HorizontalDivider(
        modifier = Modifier.padding(horizontal = 16.dp),
        thickness = 0.6.dp,
        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.25f)
    )

    PreferenceItem(
        icon = Icons.Filled.Language,
        title = stringResource(R.string.settings_language_title),
        subtitle = AppLanguage.fromCode(config.languageCode).let { "${it.displayName} (${it.subtitle})" },
        onClick = remember {
            {
                showLanguageDialog.value = true
            }
        }
    )
}
