/*
 * Shows a full-width refresh button as a lazy list item. Each tap adds one to a shared integer
 * state, so code that reads that counter can respond.
 */
package de.quarinix.briefing.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier

/**
 * refresh belongs to the caller. This class only increments it and never reads or resets it.
 */
internal class AppBriefingScreenClosure4x1x4(
    private val refresh: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        TextButton(
            onClick = { refresh.intValue++ },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("🔄 Aktualisieren", color = Palette.PeachDeep) }
    }
}
