package de.quarinix.briefing.ui

import androidx.compose.runtime.MutableState
import de.quarinix.briefing.Task

// Opens the reminder editor for the task.
internal class AppTasksScreenClosure3x1x1x3x4x1(
    private val task: Task,
    private val editing: MutableState<Task?>,
) : () -> Unit {
    override fun invoke() {
        editing.value = task
    }
}
