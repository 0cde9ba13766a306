/*
 * Suspend function taking a CoroutineScope, so an instance can be passed straight to launch as its
 * block.
 */
package de.quarinix.briefing.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import de.quarinix.briefing.Settings
import de.quarinix.briefing.Task
import kotlinx.coroutines.CoroutineScope

/** Marks [task] done on the server, triggers a list refresh and reports the outcome in [snackbar]. */
internal class AppTasksScreenClosure3x4x2x1x1x1(
    private val settings: Settings,
    private val task: Task,
    private val snackbar: SnackbarHostState,
    private val refresh: MutableIntState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            settings.api().completeTask(task.id)
            // refresh increments only after completeTask returns; when it throws, the list is not
            // reloaded and the failure text shows.
            refresh.intValue++
            snackbar.showSnackbar("Geschafft — stark! 💕")
        } catch (e: Exception) {
            snackbar.showSnackbar("Das hat nicht geklappt 💕")
        }
    }
}
