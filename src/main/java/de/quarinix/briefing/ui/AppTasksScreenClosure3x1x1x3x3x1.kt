package de.quarinix.briefing.ui

import de.quarinix.briefing.Settings
import de.quarinix.briefing.SyncWorker
import kotlinx.coroutines.launch

// Asks the assistant (chat) to break the task into small steps; new tasks show after the refresh.
internal class AppTasksScreenClosure3x1x1x3x3x1(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val settings: Settings,
    private val task: de.quarinix.briefing.Task,
    private val context: android.content.Context,
    private val snackbar: androidx.compose.material3.SnackbarHostState,
    private val onPaymentRequired: (de.quarinix.briefing.PaymentInfo) -> Unit,
    private val refresh: androidx.compose.runtime.MutableIntState,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            try {
                val r = settings.api().chat("Hilf mir, „${task.title}“ in kleine Schritte zu zerlegen.")
                if (r.actionCount > 0) SyncWorker.runOnce(context)
                refresh.intValue++
                snackbar.showSnackbar(r.reply)
            } catch (e: de.quarinix.briefing.PaymentRequiredException) {
                onPaymentRequired(e.info)
            } catch (e: Exception) {
                snackbar.showSnackbar("Das hat nicht geklappt — gleich nochmal? \uD83D\uDC95")
            }
        }
    }
}
