/*
 * Defines the app's named colour constants and wraps Material 3's MaterialTheme, so composables
 * inside MotherLisaTheme read these colours through MaterialTheme.colorScheme. The palette values
 * are public, so other code can use them directly. The scheme built from them stays private to
 * this file and is reached only through MotherLisaTheme.
 */
package us.evnovik.lisa.endpoint.app.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// ============================================================================
// "The Mother Lisa" palette
// ============================================================================

val Gold = Color(0xFFC9A84C)
val GoldDim = Color(0xFF7A6330)
val GoldSubtle = Color(0xFF2A2010)
val NearBlack = Color(0xFF0A0A0F)
val SurfaceDark = Color(0xFF12121A)
val SurfaceCard = Color(0xFF1A1A24)
val SurfaceBorder = Color(0xFF2A2A38)
val TextPrimary = Color(0xFFEEEEEE)
val TextSecondary = Color(0xFF888899)
val AlertRed = Color(0xFF8B1A1A)
val AlertRedBright = Color(0xFFEF4444)
val AlertAmber = Color(0xFFD97706)
val StatusGreen = Color(0xFF16A34A)
val StatusGreenDim = Color(0xFF0A3A1E)

/**
 * Built with darkColorScheme, so any role not set here, such as tertiary, keeps that function's
 * default dark value rather than a palette colour.
 */
private val MotherLisaColorScheme: ColorScheme = darkColorScheme(
    primary = Gold,
    onPrimary = NearBlack,
    primaryContainer = GoldSubtle,
    onPrimaryContainer = Gold,
    secondary = GoldDim,
    onSecondary = TextPrimary,
    background = NearBlack,
    onBackground = TextPrimary,
    surface = SurfaceDark,
    onSurface = TextPrimary,
    surfaceVariant = SurfaceCard,
    onSurfaceVariant = TextSecondary,
    error = AlertRedBright,
    onError = TextPrimary,
    errorContainer = AlertRed,
    onErrorContainer = TextPrimary,
    outline = SurfaceBorder
)

@Composable
fun MotherLisaTheme(content: @Composable () -> Unit) {
    // Only colorScheme is overridden; typography and shapes keep MaterialTheme's defaults.
    MaterialTheme(
        colorScheme = MotherLisaColorScheme,
        content = content
    )
}
