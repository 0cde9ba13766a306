/*
 * Renders the done dialog's confirm button; a click clears the dialog state, then launches
 * follow-up work in the given scope with the settings, task, snackbar host and refresh counter.
 */
package de.quarinix.briefing.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import de.quarinix.briefing.Settings
import de.quarinix.briefing.Task
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Confirm button of the done dialog: closes the dialog and runs the follow-up work in [scope]. */
internal class AppTasksScreenClosure3x4x2(
    private val scope: CoroutineScope,
    private val settings: Settings,
    private val task: Task,
    private val snackbar: SnackbarHostState,
    private val doneDialog: MutableState<Task?>,
    private val refresh: MutableIntState,
) {
    @Composable
    operator fun invoke() {
        // Remembered so recompositions keep one click lambda, rebuilt only when scope, settings,
        // task or snackbar changes.
        val doneOnClick: () -> Unit = remember(scope, settings, task, snackbar) {
            {
                // Cleared before launching, so the dialog closes without waiting for the
                // coroutine.
                doneDialog.value = null
                scope.launch(block = AppTasksScreenClosure3x4x2x1x1x1(settings, task, snackbar, refresh))
            }
        }
        TextButton(onClick = doneOnClick) {
            Text("Erledigt")
        }
    }
}
