/*
 * Writing b.id into openId replaces any previous id, and every reader of that state sees the
 * change.
 */
package de.quarinix.briefing.ui

import androidx.compose.runtime.MutableState

import de.quarinix.briefing.BriefingMeta

/** Tippen auf ein Briefing öffnet es. */
internal class AppBriefingScreenClosure4x1x3x1x1(
    private val b: BriefingMeta,
    private val openId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        openId.value = b.id
    }
}
