/*
 * Holds the current palette and dark mode in one process-wide StateFlow and mirrors each change to
 * SharedPreferences. init must run before the setters can persist anything. Until then prefs is
 * null, so the setters only update the flow and the choice is not saved. init loads the stored
 * values once, and later calls return early.
 */
package com.zenmevo.ui.theme

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * App-wide theme preferences (palette + light/dark), persisted in SharedPreferences and exposed as
 * a StateFlow.
 */
object ThemeStore {
    private const val PREFS = "lalita_theme"
    private const val KEY_THEME = "color_theme"
    private const val KEY_DARK = "dark_mode"

    private val _settings = MutableStateFlow(ThemeSettings())
    val settings: StateFlow<ThemeSettings> = _settings.asStateFlow()

    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        if (prefs != null) return
        prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val theme = LalitaColorTheme.fromName(prefs?.getString(KEY_THEME, null))
        // valueOf throws on an unknown name, so runCatching turns a corrupt stored value into
        // SYSTEM.
        val dark = runCatching {
            DarkMode.valueOf(prefs?.getString(KEY_DARK, null) ?: DarkMode.SYSTEM.name)
        }.getOrDefault(DarkMode.SYSTEM)
        _settings.value = ThemeSettings(theme, dark)
    }

    fun setColorTheme(theme: LalitaColorTheme) {
        prefs?.edit()?.putString(KEY_THEME, theme.name)?.apply()
        _settings.value = _settings.value.copy(colorTheme = theme)
    }

    fun setDarkMode(mode: DarkMode) {
        prefs?.edit()?.putString(KEY_DARK, mode.name)?.apply()
        _settings.value = _settings.value.copy(darkMode = mode)
    }
}
