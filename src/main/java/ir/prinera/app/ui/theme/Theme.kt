/*
 * Defines the app's palette and wraps every screen in a light Material 3 scheme built from it,
 * with layout direction forced to right-to-left.
 */
package ir.prinera.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection

// The palette the screens already use.
val parsBoomGreen = Color(0xFF65C817)
val parsBoomSecondaryText = Color(0xFF929A92)
val ParsBoomBackground = Color(0xFFF4F6F5)
val ParsBoomText = Color(0xFF202520)
val ParsBoomDisabled = Color(0xFFB8BDB8)
/**
 * ParsBoomWhite serves as both onPrimary and surface in the scheme below.
 */
val ParsBoomWhite = Color.White

/**
 * The app is Persian, so every screen is laid out right-to-left.
 */
@Composable
fun PrineRaTheme(content: @Composable () -> Unit) {
    // Only six roles are set; every other colour role keeps lightColorScheme's default.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = parsBoomGreen,
            onPrimary = ParsBoomWhite,
            background = ParsBoomBackground,
            onBackground = ParsBoomText,
            surface = ParsBoomWhite,
            onSurface = ParsBoomText
        )
    ) {
        // Providing Rtl overrides the direction the device locale would give, so start/end
        // padding, Row order and alignment mirror on every screen whatever the system language.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl, content = content)
    }
}
