/*
 * Composable row content that shows a small spinner while the shared loading flag is true, and the
 * label text otherwise.
 */
package de.quarinix.briefing.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Inhalt des Abo-Buttons: Spinner, solange das Portal lädt, sonst Beschriftung
internal class AppSettingsScreenClosure3x1x1x2x3(
    private val loadingPortal: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Reading the MutableState here makes Compose recompose this content whenever the flag
        // changes.
        if (loadingPortal.value) {
            // Same colour as the label, so only the content switches between states, not the tint.
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = Palette.PeachDeep,
                strokeWidth = 2.dp,
            )
        } else {
            Text(
                "Abo verwalten",
                color = Palette.PeachDeep,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
