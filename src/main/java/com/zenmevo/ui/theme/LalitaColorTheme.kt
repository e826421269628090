/*
 * A fixed set of named palettes, each pairing a display-name string resource with four colors.
 * LalitaTheme derives Material color schemes and a gradient brush from the chosen entry, and
 * ThemeStore persists that entry by its enum name.
 */
package com.zenmevo.ui.theme

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.Color
import com.zenmevo.R

/** Selectable color palettes. The gradient is generated linearly from gradientStart -> gradientEnd. */
enum class LalitaColorTheme(
    @StringRes val nameRes: Int,
    val primary: Color,
    val accent: Color,
    val gradientStart: Color,
    val gradientEnd: Color,
) {
    ROSE(R.string.theme_rose, Color(0xFFFF006E), Color(0xFF00CED1), Color(0xFFFF006E), Color(0xFFFF6A00)),
    VELVET(R.string.theme_velvet, Color(0xFF9933CC), Color(0xFFF2B90D), Color(0xFF7B2CBF), Color(0xFFDA70D6)),
    SAGE(R.string.theme_sage, Color(0xFF4F7E6C), Color(0xFF546D78), Color(0xFF77815C), Color(0xFF4A5D4E)),
    AMBER(R.string.theme_amber, Color(0xFFF59E0B), Color(0xFFD46311), Color(0xFFF59E0B), Color(0xFFEA580C)),
    OCEAN(R.string.theme_ocean, Color(0xFF0EA5E9), Color(0xFF1D4FD7), Color(0xFF0EA5E9), Color(0xFF3B82F6)),
    FOREST(R.string.theme_forest, Color(0xFF16A34A), Color(0xFFF59E0B), Color(0xFF166534), Color(0xFF3F6212));

    companion object {
        /**
         * Maps a stored enum name back to an entry. A null, unknown or renamed name falls back to
         * ROSE, so a persisted value never throws here. Matching is exact and case-sensitive, so
         * "ocean" yields ROSE.
         */
        fun fromName(name: String?): LalitaColorTheme =
            entries.firstOrNull { it.name == name } ?: ROSE
    }
}
