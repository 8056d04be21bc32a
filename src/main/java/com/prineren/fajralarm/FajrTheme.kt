/*
 * Supplies the app's dark look: a fixed palette of named colours, a Material 3 dark colour scheme
 * built from them, an activity extension that draws content behind transparent system bars, and a
 * wrapper that applies the scheme to Compose content. The wrapper also forces right-to-left layout
 * for everything inside it. The window extension is separate from the composable, so an activity
 * has to call it itself.
 */
package com.prineren.fajralarm

import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection

val Night = Color(0xFF101727)
val Panel = Color(0xFF1B263B)
val Gold = Color(0xFFF4C58F)
val PaleBlue = Color(0xFFB4C6F1)
val SoftText = Color(0xFFB8C5DC)
val Ready = Color(0xFF87D6BB)
val Line = Color(0xFF40516D)

/**
 * Only some roles use the named palette; roles left unset keep the darkColorScheme defaults.
 */
private val colors =
    darkColorScheme(
        primary = Gold,
        onPrimary = Color(0xFF2C1C0E),
        primaryContainer = Color(0xFF44301F),
        onPrimaryContainer = Color(0xFFFFDCB4),
        secondary = PaleBlue,
        onSecondary = Color(0xFF1A2B4E),
        secondaryContainer = Color(0xFF263856),
        onSecondaryContainer = Color(0xFFDDE7FF),
        background = Night,
        onBackground = Color(0xFFF4F5FD),
        surface = Panel,
        onSurface = Color(0xFFF4F5FD),
        surfaceVariant = Color(0xFF27334A),
        onSurfaceVariant = SoftText,
        error = Color(0xFFFFB4A7),
        outline = Line,
    )

/** Keep the dark sheet extended behind the status and navigation bars. */
fun ComponentActivity.useFajrWindow() {
    // Dark bar styles keep the system bar icons light over the transparent bars.
    enableEdgeToEdge(
        statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
        navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
    )
}

@Composable
fun FajrTheme(content: @Composable () -> Unit) {
    // Right-to-left layout applies to all wrapped content, whatever the device locale.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        MaterialTheme(colorScheme = colors, content = content)
    }
}
