package com.example.screenrecorder.util

import android.app.LocaleManager
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.LocaleList
import java.util.Locale

/**
 * Handles standard Android locale management to support dynamic run-time language switching.
 */
object LocaleHelper {

    /**
     * On API 33 and later, the per-app locale is also set through LocaleManager. On every version,
     * resources are then updated and a context built with the new configuration is returned.
     */
    @Suppress("DEPRECATION")
    fun applyLanguage(context: Context, languageCode: String): Context {
        // 1. Android 13+ Platform level API
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                val localeManager = context.getSystemService(LocaleManager::class.java)
                if (languageCode == "system") {
                    // An empty list makes the app follow the system language again.
                    localeManager?.applicationLocales = LocaleList.getEmptyLocaleList()
                } else {
                    localeManager?.applicationLocales = LocaleList(Locale(languageCode))
                }
            } catch (e: Exception) {
                // Ignored; the configuration below is still applied
            }
        }

        val locale = if (languageCode == "system") {
            // The device's own language: this context's resources may still carry an earlier choice.
            Resources.getSystem().configuration.locales.get(0) ?: Locale.getDefault()
        } else {
            Locale(languageCode)
        }
        // This changes the process-wide default, which also affects number and date formatting.
        Locale.setDefault(locale)

        val config = Configuration(context.resources.configuration)
        config.setLocales(LocaleList(locale))

        // Also update the resources of this context and of the application context
        try {
            context.resources.updateConfiguration(config, context.resources.displayMetrics)
            context.applicationContext?.resources?.updateConfiguration(
                config,
                context.applicationContext?.resources?.displayMetrics
            )
        } catch (e: Exception) {
            // Ignored; the returned context still carries the new configuration
        }

        // Callers must use this returned context, because the in-place update above may have
        // failed silently.
        return context.createConfigurationContext(config)
    }

    /**
     * Reads the whole stored config, so before any save this uses the device default language.
     */
    fun wrapContext(context: Context): Context {
        val config = AppPreferences.loadConfig(context)
        return applyLanguage(context, config.languageCode)
    }
}
