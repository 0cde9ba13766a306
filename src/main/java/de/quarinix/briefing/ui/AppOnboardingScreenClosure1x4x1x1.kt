/*
 * Finishes onboarding as a suspend lambda: it saves the trimmed name and the tone through the
 * settings' API, sends life as a chat only when it is non-blank, then marks onboarding done.
 */
package de.quarinix.briefing.ui

import androidx.compose.runtime.MutableState

import de.quarinix.briefing.Settings

import kotlinx.coroutines.CoroutineScope

internal class AppOnboardingScreenClosure1x4x1x1(
    private val settings: Settings,
    private val onDone: () -> Unit,
    private val name: MutableState<String>,
    private val tone: MutableState<String>,
    private val life: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val api = settings.api()
            api.savePrefs(name.value.trim(), tone.value)
            // A blank or whitespace-only life entry skips the chat call, but the prefs are still
            // saved.
            if (life.value.isNotBlank()) {
                api.chat(life.value.trim())
            }
        } catch (_: Exception) { /* failures are ignored; onboarding completes regardless */ }
        settings.onboarded = true
        onDone()
    }
}
