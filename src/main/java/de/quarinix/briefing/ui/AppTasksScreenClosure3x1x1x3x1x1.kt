/*
 * Completes one task from a click handler by launching a coroutine on the given scope and calling
 * the server. On success it updates the celebration and refresh state shared with the task screen.
 * A payment demand goes to the callback, and any other failure goes to a snackbar.
 */
package de.quarinix.briefing.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import de.quarinix.briefing.PaymentInfo
import de.quarinix.briefing.PaymentRequiredException
import de.quarinix.briefing.Settings
import de.quarinix.briefing.SyncWorker
import de.quarinix.briefing.Task
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Marks the task as done on the server, then celebrates and refreshes the list.
internal class AppTasksScreenClosure3x1x1x3x1x1(
    private val scope: CoroutineScope,
    private val settings: Settings,
    private val task: Task,
    private val context: Context,
    private val onPaymentRequired: (PaymentInfo) -> Unit,
    private val snackbar: SnackbarHostState,
    private val celebrating: MutableState<String?>,
    private val refresh: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            try {
                val api = settings.api()
                // If getting the api or this call throws, the lines after it are skipped, so the
                // celebration and refresh happen only after completeTask returns normally.
                api.completeTask(task.id)
                celebrating.value = task.title
                // Incrementing gives readers of refresh a new value (for example, 4 becomes 5), so
                // they can react to the change.
                refresh.intValue++
                SyncWorker.runOnce(context)
            } catch (e: PaymentRequiredException) {
                // This catch must stay before the generic Exception catch, or the payment case
                // would be handled as a plain failure.
                onPaymentRequired(e.info)
            } catch (e: Exception) {
                // showSnackbar suspends until the message is dismissed, which is why it runs
                // inside the launched coroutine.
                snackbar.showSnackbar("Das hat nicht geklappt — gleich nochmal? 💕")
            }
        }
    }
}
