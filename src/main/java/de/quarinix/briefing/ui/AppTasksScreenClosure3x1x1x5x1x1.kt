package de.quarinix.briefing.ui

import androidx.compose.runtime.MutableState
import de.quarinix.briefing.Task

// Opens the done dialog for the task.
internal class AppTasksScreenClosure3x1x1x5x1x1(
    private val task: Task,
    private val doneDialog: MutableState<Task?>,
) : () -> Unit {
    override fun invoke() {
        doneDialog.value = task
    }
}
