/*
 * Defines the app's Material 3 look: a light color scheme mapped from Palette colors, three
 * variable-font families, a type scale and a set of corner shapes. AlmoaTheme hands all three
 * private definitions to MaterialTheme, so composables inside it read them through MaterialTheme.
 * CaveatStyle and wordmark stand outside the theme and are used directly by callers.
 */
package de.quarinix.briefing.ui

import androidx.annotation.FontRes
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import de.quarinix.briefing.R

/**
 * Only a light scheme is built and AlmoaTheme never switches it, so the app looks the same in dark
 * mode. All three surfaceContainer tiers share WarmWhite, so container elevation shows no tonal
 * step. The error roles reuse the peach accent colors. Roles not listed keep the lightColorScheme
 * defaults.
 */
private val AlmoaColors = lightColorScheme(
    primary = Palette.Peach,
    onPrimary = Palette.OnPeach,
    primaryContainer = Palette.Blush,
    onPrimaryContainer = Palette.Cocoa,
    secondary = Palette.Cocoa,
    onSecondary = Palette.Cream,
    secondaryContainer = Palette.Petal,
    onSecondaryContainer = Palette.Cocoa,
    tertiary = Palette.PeachDeep,
    onTertiary = Palette.OnPeach,
    tertiaryContainer = Palette.Blush,
    onTertiaryContainer = Palette.Cocoa,
    background = Palette.Cream,
    onBackground = Palette.Cocoa,
    surface = Palette.Cream,
    onSurface = Palette.Cocoa,
    surfaceVariant = Palette.Petal,
    onSurfaceVariant = Palette.Soft,
    surfaceContainer = Palette.WarmWhite,
    surfaceContainerHigh = Palette.WarmWhite,
    surfaceContainerHighest = Palette.WarmWhite,
    surfaceContainerLow = Palette.Petal,
    outline = Color(0x176B4A3F),        // Cocoa mit geringer Deckkraft
    outlineVariant = Palette.Blush,
    error = Palette.PeachDeep,
    onError = Palette.OnPeach,
    errorContainer = Palette.Petal,
    onErrorContainer = Palette.Cocoa,
    inverseSurface = Palette.Cocoa,
    inverseOnSurface = Palette.Cream,
    inversePrimary = Palette.Blush,
)

// ─── Variable-Font-Familien (Gewicht per weight-Achse) ───

private fun variable(@FontRes id: Int, weight: Int): Font = Font(
    id,
    FontWeight(weight),
    variationSettings = FontVariation.Settings(FontVariation.weight(weight)),
)

/**
 * Each entry points at the same variable font file and pins its weight axis, so a weight of 700
 * renders at axis value 700 rather than a synthesized bold.
 */
val Baloo = FontFamily(
    variable(R.font.baloo2, 600),
    variable(R.font.baloo2, 700),
    variable(R.font.baloo2, 800),
)

/**
 * Nunito registers 400 as well, since body text uses weight 600 and labels go up to 800.
 */
val Nunito = FontFamily(
    variable(R.font.nunito, 400),
    variable(R.font.nunito, 600),
    variable(R.font.nunito, 700),
    variable(R.font.nunito, 800),
)

/**
 * Caveat has a single 600 instance, which matches CaveatStyle's weight.
 */
val Caveat = FontFamily(
    variable(R.font.caveat, 600),
)

/**
 * Line heights in em scale with font size, so headlineSmall at 26.sp gets about 29.6.sp. Roles not
 * set here keep Material 3 defaults. bodySmall, labelMedium and labelSmall bake in a color, which
 * overrides the surrounding content color unless a caller passes one.
 */
private val AlmoaType = Typography(
    headlineSmall = TextStyle(fontFamily = Baloo, fontWeight = FontWeight.W700, fontSize = 26.sp, lineHeight = 1.14.em, letterSpacing = (-0.012).em),
    titleLarge = TextStyle(fontFamily = Baloo, fontWeight = FontWeight.W700, fontSize = 22.sp, lineHeight = 1.14.em, letterSpacing = (-0.012).em),
    titleMedium = TextStyle(fontFamily = Baloo, fontWeight = FontWeight.W600, fontSize = 18.sp, lineHeight = 1.2.em, letterSpacing = (-0.012).em),
    bodyLarge = TextStyle(fontFamily = Nunito, fontWeight = FontWeight.W600, fontSize = 17.sp, lineHeight = 1.65.em),
    bodyMedium = TextStyle(fontFamily = Nunito, fontWeight = FontWeight.W600, fontSize = 15.sp, lineHeight = 1.55.em),
    bodySmall = TextStyle(fontFamily = Nunito, fontWeight = FontWeight.W600, fontSize = 13.sp, lineHeight = 1.4.em, color = Palette.Soft),
    labelLarge = TextStyle(fontFamily = Baloo, fontWeight = FontWeight.W700, fontSize = 15.sp),
    labelMedium = TextStyle(fontFamily = Nunito, fontWeight = FontWeight.W800, fontSize = 12.sp, letterSpacing = 0.15.em, color = Palette.PeachDeep),
    labelSmall = TextStyle(fontFamily = Nunito, fontWeight = FontWeight.W700, fontSize = 11.sp, color = Palette.Soft),
)

/** Caveat-Handschrift für Akzente. */
val CaveatStyle = TextStyle(fontFamily = Caveat, fontWeight = FontWeight.W600, fontSize = 22.sp, color = Palette.PeachDeep)

/** Eckenradien: 12/16/22/30/42. */
private val AlmoaShapes = Shapes(
    extraSmall = RoundedCornerShape(12.dp),
    small = RoundedCornerShape(16.dp),
    medium = RoundedCornerShape(22.dp),
    large = RoundedCornerShape(30.dp),
    extraLarge = RoundedCornerShape(42.dp),
)

@Composable
fun AlmoaTheme(content: @Composable () -> Unit) {
    // Only content is passed through, so nested composables see the Almoa colors, type and shapes
    // through MaterialTheme.
    MaterialTheme(
        colorScheme = AlmoaColors,
        typography = AlmoaType,
        shapes = AlmoaShapes,
        content = content,
    )
}

/** Wortmark: "alm" + "o" in Pfirsich + "a". */
fun wordmark(): AnnotatedString = buildAnnotatedString {
    // Builds the text "almoa" with a span over index 3 only; no font is set, so the rendering call
    // decides the typeface.
    append("alm")
    withStyle(SpanStyle(color = Palette.Peach)) { append("o") }
    append("a")
}
