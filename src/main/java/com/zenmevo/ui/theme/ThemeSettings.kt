package com.zenmevo.ui.theme

/**
 * An immutable snapshot of both choices, defaulting to ROSE and SYSTEM until ThemeStore loads
 * saved values.
 */
data class ThemeSettings(
    val colorTheme: LalitaColorTheme = LalitaColorTheme.ROSE,
    val darkMode: DarkMode = DarkMode.SYSTEM,
)
