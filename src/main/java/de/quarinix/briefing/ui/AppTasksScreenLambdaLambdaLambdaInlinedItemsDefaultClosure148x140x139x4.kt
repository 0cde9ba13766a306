/*
 * Renders a single row of the task list: it takes the task at the given index, builds its
 * complete, alarm, split and edit callbacks, and passes them to TaskCard. Each callback is
 * remembered per row, so recomposition reuses it until one of its keys changes, such as the task
 * itself.
 */
package de.quarinix.briefing.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import de.quarinix.briefing.PaymentInfo
import de.quarinix.briefing.Settings
import de.quarinix.briefing.Task
import kotlinx.coroutines.CoroutineScope

/** Renders one task of the list as a [TaskCard] with its remembered actions. */
class AppTasksScreenLambdaLambdaLambdaInlinedItemsDefaultClosure148x140x139x4(
    private val items: List<Task>,
    private val scope: CoroutineScope,
    private val settings: Settings,
    private val context: Context,
    private val onPaymentRequired: (PaymentInfo) -> Unit,
    private val snackbar: SnackbarHostState,
    private val celebrating: MutableState<String?>,
    private val refresh: MutableIntState,
    private val editing: MutableState<Task?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Index is supplied by the lazy list and must be within items' bounds.
        val t: Task = items[index]
        // The celebrating and refresh holders are captured but are not keys, so they alone never
        // cause the callback to be rebuilt.
        val onComplete: () -> Unit = remember(scope, settings, t, context, onPaymentRequired, snackbar) {
            AppTasksScreenClosure3x1x1x3x1x1(scope, settings, t, context, onPaymentRequired, snackbar, celebrating, refresh)
        }
        val onAlarm: () -> Unit = remember(scope, context, t, snackbar) {
            AppTasksScreenClosure3x1x1x3x2x1(scope, context, t, snackbar)
        }
        val onSplit: () -> Unit = remember(scope, settings, t, context, snackbar, onPaymentRequired) {
            AppTasksScreenClosure3x1x1x3x3x1(
                scope,
                settings,
                t,
                context,
                snackbar,
                onPaymentRequired,
                refresh
            )
        }
        // Keyed on the task alone; a different task rebuilds the edit callback from it and the
        // editing holder.
        val onEdit: () -> Unit = remember(t) {
            AppTasksScreenClosure3x1x1x3x4x1(t, editing)
        }
        TaskCard(t, onComplete, onAlarm, onSplit, onEdit)
    }
}
