/*
 * Draws one briefing as a clickable card in a lazy list. The index picks a BriefingMeta from the
 * captured list, and that item builds both the click handler, which is also given the shared
 * openId state, and the card content.
 */
package de.quarinix.briefing.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.quarinix.briefing.BriefingMeta

class AppBriefingScreenLambdaLambdaInlinedItemsDefaultClosure195x194x4(
    private val items: List<BriefingMeta>,
    private val openId: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // items[index] throws when index is outside the list, so the item count given to the lazy
        // list must match items.size.
        val b = items[index]
        // remember(b) keeps one click handler while the item stays equal and makes a new one when
        // b changes. The content object is created anew on each composition.
        Card(
            modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp)
                .clickable(onClick = remember(b) { AppBriefingScreenClosure4x1x3x1x1(b, openId) }),
            colors = CardDefaults.cardColors(containerColor = Palette.WarmWhite),
            shape = MaterialTheme.shapes.medium,
            border = BorderStroke(1.5.dp, MaterialTheme.colorScheme.outline),
            content = { AppBriefingScreenClosure4x1x3x2(b)(this) },
        )
    }
}
