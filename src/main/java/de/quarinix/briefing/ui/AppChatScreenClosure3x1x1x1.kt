/*
 * Shows the message at a given index of a shared list as a ChatBubble. It reads messages.value
 * while composing, so the bubble follows list updates.
 */
package de.quarinix.briefing.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import de.quarinix.briefing.ChatMsg

internal class AppChatScreenClosure3x1x1x1(
    private val messages: MutableState<List<ChatMsg>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, idx: Int) {
        ChatBubble(messages.value[idx])
    }
}
