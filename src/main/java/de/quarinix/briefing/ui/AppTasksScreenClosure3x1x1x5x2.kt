/*
 * Composable card body for one task, showing its title and deadline as two padded lines; it does
 * not use the ColumnScope argument.
 */
package de.quarinix.briefing.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.quarinix.briefing.Task

// Card content of a task in the second list: title and deadline.
internal class AppTasksScreenClosure3x1x1x5x2(private val task: Task) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Text(task.title, modifier = Modifier.padding(start = 14.dp, top = 10.dp, end = 14.dp), style = MaterialTheme.typography.bodyMedium)
        // A missing deadline still takes an empty Text, so every card keeps the same bottom
        // padding.
        Text(task.deadline ?: "", modifier = Modifier.padding(start = 14.dp, end = 14.dp, bottom = 10.dp), style = MaterialTheme.typography.bodySmall)
    }
}
