/*
 * Wraps content in MaterialTheme with one fixed dark scheme built from the palette. Components
 * that read theme colours therefore match the constants that screens use directly.
 */
package com.eldavo.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Any colour slot not listed here keeps darkColorScheme's default value.
 */
private val EldaVoColors = darkColorScheme(
    primary = lime,
    onPrimary = pitchBlack,
    secondary = mint,
    onSecondary = pitchBlack,
    tertiary = warn,
    background = pitchDark,
    onBackground = textPrimary,
    surface = surface1,
    onSurface = textPrimary,
    surfaceVariant = surface2,
    onSurfaceVariant = textSecondary,
    surfaceContainer = surface1,
    secondaryContainer = surface3,
    onSecondaryContainer = lime,
    outline = outline,
    error = danger,
)

/** 应用主题：始终为深色。 */
@Composable
fun EldaVoTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = EldaVoColors, content = content)
}
