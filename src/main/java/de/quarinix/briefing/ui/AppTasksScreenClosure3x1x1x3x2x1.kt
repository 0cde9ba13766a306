package de.quarinix.briefing.ui

import kotlinx.coroutines.launch

// Sets an alarm for the task's deadline; does nothing if the task has none.
internal class AppTasksScreenClosure3x1x1x3x2x1(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val context: android.content.Context,
    private val task: de.quarinix.briefing.Task,
    private val snackbar: androidx.compose.material3.SnackbarHostState,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            val deadline = task.deadline ?: return@launch
            val ok = de.quarinix.briefing.Wecker.set(context, deadline, task.title)
            snackbar.showSnackbar(
                if (ok) "Wecker gestellt ⏰" else "Keine Wecker-App gefunden \uD83E\uDDF8"
            )
        }
    }
}
