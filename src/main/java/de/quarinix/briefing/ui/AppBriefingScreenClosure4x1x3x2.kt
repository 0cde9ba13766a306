/*
 * Composable card body for one briefing, called with the card's ColumnScope, which it does not
 * use; the top padding on the title and the bottom padding on the cost keep the two texts together
 * as one block.
 */
package de.quarinix.briefing.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.quarinix.briefing.BriefingMeta

/** Karteninhalt eines Briefings: Titel und Kosten. */
internal class AppBriefingScreenClosure4x1x3x2(private val b: BriefingMeta) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Text(b.title, modifier = Modifier.padding(start = 16.dp, top = 14.dp, end = 16.dp), style = MaterialTheme.typography.titleMedium)
        // The total has two decimals and a dollar sign, so 0.5 becomes "0.50 $" (the default
        // locale may give "0,50 $"); a null total still takes an empty line.
        Text(
            b.totalUsd?.let { "%.2f $".format(it) } ?: "",
            modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 14.dp),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
