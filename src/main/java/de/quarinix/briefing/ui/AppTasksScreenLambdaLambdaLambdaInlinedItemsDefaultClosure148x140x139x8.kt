package de.quarinix.briefing.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.quarinix.briefing.Task

import kotlin.jvm.functions.Function4

// Lazy items block in TasksScreen — renders one task card per item
class AppTasksScreenLambdaLambdaLambdaInlinedItemsDefaultClosure148x140x139x8(
    private val items: List<Task>,
    private val doneDialog: MutableState<de.quarinix.briefing.validateDate.PendingDoneDialog?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        var dirty = changed
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        if (dirty and 6 == 0) dirty = dirty or if (composer.changed(scope)) 4 else 2
        if (dirty and 48 == 0) dirty = dirty or
            if (composer.changed(index)) 32 else 16
        if (dirty and 147 != 146 || !composer.skipping) {
            if (isTraceInProgress()) traceEventStart(
                -632812321,
                dirty,
                -1,
                "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
            )
            val task = items[index]
            composer.startReplaceGroup(-1717200994)
            sourceInformation(
                composer,
                "C*1115@45762L21,1116@45831L42,1117@45921L6,1118@45958L797,1113@45644L1111:App.kt#ktdj3a"
            )
            // Click handler is remembered per task
            composer.startReplaceGroup(-1633490746)
            sourceInformation(composer, "CC(remember):App.kt#9igjgp")
            val taskChanged = composer.changed(task)
            var onClick = composer.rememberedValue()
            if (taskChanged || onClick === Composer.Empty) {
                onClick = AppTasksScreenClosure3x1x1x5x1x1(task, doneDialog)
                composer.updateRememberedValue(onClick)
            }
            @Suppress("UNCHECKED_CAST")
            val onClickAction = onClick as () -> Unit
            composer.endReplaceGroup()
            val cardModifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 3.dp)
                .clickable(onClick = onClickAction)
            Card(
                cardModifier,
                MaterialTheme.shapes.medium,
                CardDefaults.cardColors(containerColor = Palette.petal),
                null,
                null,
                rememberComposableLambda(1445727036, true, AppTasksScreenClosure3x1x1x5x2(task), composer, 54),
                composer,
                196608,
                24
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) traceEventEnd()
        } else {
            composer.skipToGroupEnd()
        }
    }
}
