/*
 * Wraps app content in MaterialTheme using a single dark Emerald color scheme and, outside editor
 * previews, colors the host window's status bar to match that scheme's background.
 */
package com.p2p.komunikacep2p.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView

private val EmeraldDarkColorScheme = darkColorScheme(
    primary = EmeraldTeal,
    onPrimary = EmeraldBgDark,
    primaryContainer = EmeraldDarkTeal,
    onPrimaryContainer = EmeraldTextDark,
    secondary = EmeraldAccentGreen,
    background = EmeraldBgDark,
    onBackground = EmeraldTextDark,
    surface = EmeraldSurfaceDark,
    onSurface = EmeraldTextDark,
    surfaceVariant = EmeraldVariantDark,
    onSurfaceVariant = EmeraldTextMuted
)

@Composable
fun KomunikaceP2PTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // The darkTheme parameter is not read here, so both light and dark system modes receive this
    // same dark scheme.
    val colorScheme = EmeraldDarkColorScheme

    val view = LocalView.current
    // Editor previews skip the window update because their view context is not an Activity whose
    // window could be recolored.
    if (!view.isInEditMode) {
        SideEffect {
            val window = (view.context as Activity).window
            window.statusBarColor = colorScheme.background.toArgb()
        }
    }

    MaterialTheme(
        colorScheme = colorScheme,
        content = content
    )
}
