/*
 * Draws the task at a given index of a fixed list as a full-width card in the petal color that
 * responds to taps. Tapping runs a handler that is given the shared dialog state, and the card's
 * body is built by a separate content closure for the same task.
 */
package de.quarinix.briefing.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.quarinix.briefing.Task

// Lazy items block in TasksScreen — renders one task card per item
class AppTasksScreenLambdaLambdaLambdaInlinedItemsDefaultClosure148x140x139x8(
    private val items: List<Task>,
    private val doneDialog: MutableState<Task?>,
) {
    /**
     * Declared as an invoke operator, so an instance is called like a function with the item scope
     * and the index.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie in 0 until items.size, or the lookup throws.
        val task = items[index]
        // Click handler is remembered per task
        val onClickAction: () -> Unit = remember(task) {
            // Keyed only on task, so a new handler is built only when an unequal task lands here.
            AppTasksScreenClosure3x1x1x5x1x1(task, doneDialog)
        }
        // Inside the content lambda, this is the card's column scope, which is passed on so the
        // closure can lay out children in a column.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 3.dp)
                .clickable(onClick = onClickAction),
            shape = MaterialTheme.shapes.medium,
            colors = CardDefaults.cardColors(containerColor = Palette.Petal),
            content = { AppTasksScreenClosure3x1x1x5x2(task)(this) },
        )
    }
}
