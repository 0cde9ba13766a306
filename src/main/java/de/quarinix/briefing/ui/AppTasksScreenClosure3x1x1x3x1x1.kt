package de.quarinix.briefing.ui

import androidx.compose.runtime.MutableState
import de.quarinix.briefing.Settings
import de.quarinix.briefing.SyncWorker
import kotlinx.coroutines.launch

// Marks the task as done on the server, then celebrates and refreshes the list.
internal class AppTasksScreenClosure3x1x1x3x1x1(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val settings: Settings,
    private val task: de.quarinix.briefing.Task,
    private val context: android.content.Context,
    private val onPaymentRequired: (de.quarinix.briefing.PaymentInfo) -> Unit,
    private val snackbar: androidx.compose.material3.SnackbarHostState,
    private val celebrating: MutableState<String?>,
    private val refresh: androidx.compose.runtime.MutableIntState,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            try {
                val api = settings.api()
                api.completeTask(task.id)
                celebrating.value = task.title
                refresh.intValue++
                SyncWorker.runOnce(context)
            } catch (e: de.quarinix.briefing.PaymentRequiredException) {
                onPaymentRequired(e.info)
            } catch (e: Exception) {
                snackbar.showSnackbar("Das hat nicht geklappt — gleich nochmal? \uD83D\uDC95")
            }
        }
    }
}
