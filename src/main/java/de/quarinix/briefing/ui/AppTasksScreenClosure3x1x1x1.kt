/*
 * Renders one lazy-list item with three stat pills, read from a MutableState that is filled
 * elsewhere. Reading statsState.value inside the composable subscribes it to that state, so
 * replacing the Stats value recomposes the row.
 */
package de.quarinix.briefing.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.quarinix.briefing.Stats

// Header row of the task list showing open, done and streak counters.
internal class AppTasksScreenClosure3x1x1x1(
    private val statsState: MutableState<Stats?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        val stats = statsState.value
        // While stats are still null nothing is emitted, so the item takes no space until the
        // stats arrive.
        if (stats != null) {
            Row(
                Modifier.fillMaxWidth().padding(vertical = 10.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top,
            ) {
                StatPill("Offen", stats.open.toString())
                StatPill("Geschafft", stats.done.toString())
                StatPill("Dranbleiben",
                    when {
                        // Singular and plural are split: a streak of 1 shows "☀️ 1 Tag", 3 shows
                        // "☀️ 3 Tage", and 0 or a negative value falls through to the
                        // encouragement text.
                        stats.streakDays == 1 -> "☀️ 1 Tag"
                        stats.streakDays > 1 -> "☀️ ${stats.streakDays} Tage"
                        else -> "Heute zählt 💕"
                    })
            }
        }
    }
}
