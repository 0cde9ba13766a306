/*
 * Groups fixed Compose colours in one singleton so every caller shares the same Color values.
 */
package de.quarinix.briefing.ui

import androidx.compose.ui.graphics.Color

/** Farbpalette der App. */
object Palette {
    /**
     * Each literal reads as 0xAARRGGBB with alpha FF, so every colour here is fully opaque.
     */
    val Cream = Color(0xFFFBF1E8)
    val Petal = Color(0xFFF9E3DD)
    val Blush = Color(0xFFF6C9C4)
    val Peach = Color(0xFFEE9B7C)
    val PeachDeep = Color(0xFFE2825F)
    val Cocoa = Color(0xFF6B4A3F)
    val CocoaDeep = Color(0xFF553A31)
    val Soft = Color(0xFF95756B)
    val WarmWhite = Color(0xFFFFFDFB)
    val OnPeach = Color(0xFFFFF7F2)
}
