/*
 * Click handler that sets a device alarm in a coroutine and reports the result in a snackbar.
 */
package de.quarinix.briefing.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import de.quarinix.briefing.Task
import de.quarinix.briefing.Wecker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Sets an alarm for the task's deadline; does nothing if the task has none.
internal class AppTasksScreenClosure3x1x1x3x2x1(
    private val scope: CoroutineScope,
    private val context: Context,
    private val task: Task,
    private val snackbar: SnackbarHostState,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            val deadline = task.deadline ?: return@launch
            // Wecker.set returns a boolean, and false selects the message that no alarm app was
            // found.
            val ok = Wecker.set(context, deadline, task.title)
            snackbar.showSnackbar(
                if (ok) "Wecker gestellt ⏰" else "Keine Wecker-App gefunden 🧸"
            )
        }
    }
}
