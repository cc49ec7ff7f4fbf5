/*
 * Builds the app's Material 3 theme from one dark and one light color scheme and applies an
 * app-level text scale. MemoryLoopTheme picks the scheme from darkTheme, which defaults to the
 * system setting. It then rebuilds the current Density with fontScale multiplied in and provides
 * that density and the raw factor to the content. As a result, sp-based text scales while dp sizes
 * stay the same.
 */
package com.elvevik.memoryloop.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

private val Teal = Color(0xFF3EA88A)
private val TealLight = Color(0xFF7FD1AE)
private val Amber = Color(0xFFF2C879)
private val Ink = Color(0xFF12181D)
private val InkSoft = Color(0xFF1B2329)

/**
 * Roles left out here, such as tertiary or error, keep the darkColorScheme defaults.
 */
private val DarkColors = darkColorScheme(
    primary = TealLight,
    onPrimary = Color(0xFF06251A),
    primaryContainer = Color(0xFF1F4638),
    onPrimaryContainer = Color(0xFFCDEFE0),
    secondary = Amber,
    onSecondary = Color(0xFF3A2A05),
    background = Ink,
    onBackground = Color(0xFFE3E8EA),
    surface = Ink,
    onSurface = Color(0xFFE3E8EA),
    surfaceVariant = InkSoft,
    onSurfaceVariant = Color(0xFFB7C1C7),
    outline = Color(0xFF3C474E),
)

/**
 * Unlike the dark scheme, onSecondary is not set, so it keeps the lightColorScheme default.
 */
private val LightColors = lightColorScheme(
    primary = Teal,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFCDEFE0),
    onPrimaryContainer = Color(0xFF06251A),
    secondary = Color(0xFFB98A22),
    background = Color(0xFFF7F9F8),
    onBackground = Color(0xFF161D21),
    surface = Color.White,
    onSurface = Color(0xFF161D21),
    surfaceVariant = Color(0xFFE8EDEB),
    onSurfaceVariant = Color(0xFF48545A),
    outline = Color(0xFFC2CCD1),
)

/**
 * Defaults to 1, so reading it outside MemoryLoopTheme means no extra scaling; it holds only the
 * app factor, not the combined one.
 */
val LocalAppFontScale = staticCompositionLocalOf { 1f }

@Composable
fun MemoryLoopTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    fontScale: Float = 1f,
    content: @Composable () -> Unit,
) {
    // Example: system fontScale 1.15 and app fontScale 1.2 give 1.38, while density stays
    // unchanged.
    val appDensity = LocalDensity.current
    // Applies the app's own font scale on top of the system font scale.
    val scaledDensity = Density(
        density = appDensity.density,
        fontScale = appDensity.fontScale * fontScale,
    )
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
    ) {
        CompositionLocalProvider(
            LocalDensity provides scaledDensity,
            LocalAppFontScale provides fontScale,
            content = content,
        )
    }
}
