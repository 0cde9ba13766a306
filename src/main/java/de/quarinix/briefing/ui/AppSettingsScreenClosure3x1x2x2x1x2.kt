/*
 * Composable slot that shows the label fixed at construction in the default text style.
 */
package de.quarinix.briefing.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Beschriftung eines Ton-Chips
internal class AppSettingsScreenClosure3x1x2x2x1x2(private val label: String) {
    @Composable
    operator fun invoke() {
        Text(label)
    }
}
