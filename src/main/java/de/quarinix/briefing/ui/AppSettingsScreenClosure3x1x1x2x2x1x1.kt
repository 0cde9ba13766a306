/*
 * Suspend action that raises a loading flag, asks the settings API for a billing portal URL, opens
 * it in a custom tab, and on failure shows a snackbar.
 */
package de.quarinix.briefing.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import de.quarinix.briefing.Settings
import kotlinx.coroutines.CoroutineScope

/**
 * Kundenportal als Custom-Tab; Fehler → freundliche Meldung (kein Crash).
 */
internal class AppSettingsScreenClosure3x1x1x2x2x1x1(
    private val settings: Settings,
    private val context: Context,
    private val snackbar: SnackbarHostState,
    private val loadingPortal: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        loadingPortal.value = true
        try {
            val url = settings.api().billingPortal()
            openCustomTab(context, url)
        } catch (e: Exception) {
            // showSnackbar suspends until the message is dismissed, so the loading flag stays true
            // meanwhile.
            snackbar.showSnackbar("Portal gerade nicht erreichbar 🧸")
        }
        // Reached after success and after any caught Exception, clearing the flag on both paths.
        loadingPortal.value = false
    }
}
