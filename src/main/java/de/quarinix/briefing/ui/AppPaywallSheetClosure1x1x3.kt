/*
 * Shows the short closing label of the paywall sheet inside a row, and a single flag chooses its
 * wording.
 */
package de.quarinix.briefing.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class AppPaywallSheetClosure1x1x3(private val monthlyQuota: Boolean) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // When monthlyQuota is true the first label appears, otherwise the second.
        Text(
            if (monthlyQuota) "Alles klar 💕" else "Vielleicht später",
            color = Palette.Soft,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
