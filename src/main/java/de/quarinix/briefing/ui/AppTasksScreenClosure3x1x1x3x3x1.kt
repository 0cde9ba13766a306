/*
 * Click handler that runs a chat request for the task in its own coroutine, so the tap returns at
 * once. Afterwards the assistant's reply is shown in the snackbar. A payment-required error opens
 * the paywall through onPaymentRequired; any other failure shows a retry hint.
 */
package de.quarinix.briefing.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import de.quarinix.briefing.PaymentInfo
import de.quarinix.briefing.PaymentRequiredException
import de.quarinix.briefing.Settings
import de.quarinix.briefing.SyncWorker
import de.quarinix.briefing.Task
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Asks the assistant (chat) to break the task into small steps; new tasks show after the refresh.
internal class AppTasksScreenClosure3x1x1x3x3x1(
    private val scope: CoroutineScope,
    private val settings: Settings,
    private val task: Task,
    private val context: Context,
    private val snackbar: SnackbarHostState,
    private val onPaymentRequired: (PaymentInfo) -> Unit,
    private val refresh: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            try {
                val r = settings.api().chat("Hilf mir, „${task.title}“ in kleine Schritte zu zerlegen.")
                // A sync is requested only when the reply reports actions, e.g. actionCount 2;
                // refresh increments in either case, before the snackbar waits.
                if (r.actionCount > 0) SyncWorker.runOnce(context)
                refresh.intValue++
                snackbar.showSnackbar(r.reply)
            } catch (e: PaymentRequiredException) {
                onPaymentRequired(e.info)
            } catch (e: Exception) {
                snackbar.showSnackbar("Das hat nicht geklappt — gleich nochmal? 💕")
            }
        }
    }
}
