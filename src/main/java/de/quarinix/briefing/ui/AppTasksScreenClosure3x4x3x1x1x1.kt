/*
 * Deletes a task through the settings' API inside a coroutine, bumps the shared refresh counter on
 * success and shows one snackbar message for success or failure.
 */
package de.quarinix.briefing.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import de.quarinix.briefing.Settings
import de.quarinix.briefing.Task
import kotlinx.coroutines.CoroutineScope

/** Deletes [task] on the server, triggers a list refresh and reports the outcome in [snackbar]. */
internal class AppTasksScreenClosure3x4x3x1x1x1(
    private val settings: Settings,
    private val task: Task,
    private val snackbar: SnackbarHostState,
    private val refresh: MutableIntState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            settings.api().deleteTask(task.id)
            // Reached only if deleteTask returned normally; the counter change lets observers
            // reload the list.
            refresh.intValue++
            snackbar.showSnackbar("Weg damit — kein Stress 🧸")
        } catch (e: Exception) {
            snackbar.showSnackbar("Löschen hat nicht geklappt 💕")
        }
    }
}
