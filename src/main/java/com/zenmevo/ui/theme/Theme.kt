/*
 * Turns the chosen palette and dark mode into a Material 3 color scheme and publishes the palette
 * through a composition local. LalitaTheme resolves the dark flag, provides the palette to
 * LocalLalitaTheme, and then wraps the content in MaterialTheme with a scheme from lightScheme or
 * darkScheme. lalitaGradientBrush reads the palette back from that local. Outside LalitaTheme it
 * therefore gets the ROSE default.
 */
package com.zenmevo.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

/** The currently active color theme, exposed to composables that want to theme gradients. */
val LocalLalitaTheme = staticCompositionLocalOf { LalitaColorTheme.ROSE }

/** A horizontal gradient built from the active theme's gradient colors. */
@Composable
fun lalitaGradientBrush(): Brush {
    val theme = LocalLalitaTheme.current
    return Brush.horizontalGradient(listOf(theme.gradientStart, theme.gradientEnd))
}

/**
 * Backgrounds and containers are tinted by mixing primary toward white. The lerp fraction is the
 * share of the second color, so 0.965 keeps only 3.5% of primary, giving a faint tint.
 */
private fun lightScheme(theme: LalitaColorTheme) =
    lightColorScheme(
        primary = theme.primary,
        onPrimary = Color.White,
        primaryContainer = lerp(theme.primary, Color.White, 0.85f),
        onPrimaryContainer = lerp(theme.primary, Color.Black, 0.55f),
        secondary = theme.gradientEnd,
        onSecondary = Color.White,
        tertiary = theme.accent,
        onTertiary = Color.White,
        background = lerp(theme.primary, Color.White, 0.965f),
        onBackground = Color(0xFF2B1B22),
        surface = Color.White,
        onSurface = Color(0xFF2B1B22),
        surfaceVariant = lerp(theme.primary, Color.White, 0.93f),
        onSurfaceVariant = Color(0xFF6B5560),
        error = Color(0xFFB3261E),
    )

/**
 * This scheme mixes primary toward black for the layers, and 0.9, 0.83 and 0.72 give successively
 * lighter background, surface and variant. Primary itself is lightened by 35% so it stays readable
 * on those layers.
 */
private fun darkScheme(theme: LalitaColorTheme) =
    darkColorScheme(
        primary = lerp(theme.primary, Color.White, 0.35f),
        onPrimary = lerp(theme.primary, Color.Black, 0.7f),
        primaryContainer = lerp(theme.primary, Color.Black, 0.55f),
        onPrimaryContainer = lerp(theme.primary, Color.White, 0.85f),
        secondary = lerp(theme.gradientEnd, Color.White, 0.35f),
        onSecondary = Color(0xFF3A1C00),
        tertiary = theme.accent,
        onTertiary = Color(0xFF00363A),
        background = lerp(theme.primary, Color.Black, 0.9f),
        onBackground = lerp(theme.primary, Color.White, 0.92f),
        surface = lerp(theme.primary, Color.Black, 0.83f),
        onSurface = lerp(theme.primary, Color.White, 0.92f),
        surfaceVariant = lerp(theme.primary, Color.Black, 0.72f),
        onSurfaceVariant = lerp(theme.primary, Color.White, 0.72f),
        error = Color(0xFFFFB4AB),
    )

@Composable
fun LalitaTheme(
    colorTheme: LalitaColorTheme = LalitaColorTheme.ROSE,
    darkMode: DarkMode = DarkMode.SYSTEM,
    content: @Composable () -> Unit,
) {
    val systemDark = isSystemInDarkTheme()
    // SYSTEM uses the device setting read on each composition; LIGHT and DARK ignore it.
    val useDark = when (darkMode) {
        DarkMode.SYSTEM -> systemDark
        DarkMode.LIGHT -> false
        DarkMode.DARK -> true
    }
    CompositionLocalProvider(LocalLalitaTheme provides colorTheme) {
        MaterialTheme(
            colorScheme = if (useDark) darkScheme(colorTheme) else lightScheme(colorTheme),
            content = content,
        )
    }
}
