/*
 * Sends one chat text to the API and appends the assistant reply to the shared message list. When
 * the reply reports actions, it runs a sync and opens WeckerActivity for each pending "wecker"
 * device action. Nested catches rethrow PaymentRequiredException outward to onPaymentRequired.
 * Other failures show a snackbar, or are ignored while handling device actions.
 */
package de.quarinix.briefing.ui

import android.content.Context
import android.content.Intent
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import de.quarinix.briefing.ChatMsg
import de.quarinix.briefing.PaymentInfo
import de.quarinix.briefing.PaymentRequiredException
import de.quarinix.briefing.Settings
import de.quarinix.briefing.SyncWorker
import de.quarinix.briefing.WeckerActivity

import kotlinx.coroutines.CoroutineScope

internal class AppChatScreenClosure3x2x2x1x1(
    private val settings: Settings,
    private val text: String,
    private val ctx: Context,
    private val onPaymentRequired: (PaymentInfo) -> Unit,
    private val snackbar: SnackbarHostState,
    private val messages: MutableState<List<ChatMsg>>,
    private val sending: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            try {
                val r = settings.api().chat(text)
                // Assigning a new list, instead of changing the old one, replaces the state value.
                messages.value = messages.value + ChatMsg("assistant", r.reply, r.markers)
                // An actionCount of zero or below skips both the sync and the device actions.
                if (r.actionCount > 0) {
                    SyncWorker.runOnce(ctx)

                    try {
                        for (a in settings.api().pendingDeviceActions()) {
                            // Device actions of any other kind are skipped.
                            when (a.kind) {
                                "wecker" -> ctx.startActivity(
                                    Intent(ctx, WeckerActivity::class.java)
                                        .putExtra("action_id", a.id)
                                        .putExtra("time", a.time)
                                        .putExtra("label", a.label)
                                )
                            }
                        }
                    } catch (e: PaymentRequiredException) {
                        // Rethrown so payment errors get past the silent catch below and reach
                        // onPaymentRequired.
                        throw e
                    } catch (_: Exception) {
                        // silent — no error shown, don't crash
                    }
                }
            } catch (e: PaymentRequiredException) {
                throw e
            } catch (_: Exception) {
                // Also shown when SyncWorker.runOnce fails, because that call sits outside the
                // inner try.
                snackbar.showSnackbar("Das hat gerade nicht geklappt — probier's gleich nochmal 💕")
            }
        } catch (e: PaymentRequiredException) {
            onPaymentRequired(e.info)
        }
        // Reached after success or after a handled failure.
        sending.value = false
    }
}
