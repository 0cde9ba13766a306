package de.quarinix.briefing

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** Eine bestehende Erinnerung bearbeiten (POST `/api/reminders/{id}/edit`).
 *  Nur die gesetzten Felder (`due_at`, `repeat`) werden mitgeschickt; die
 *  Antwort wird ignoriert. */
internal class BriefingApiUpdateReminderClosure2(
    private val dueAt: String?,
    private val repeat: String?,
    private val api: BriefingApi,
    private val reminderId: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val body = JSONObject().apply {
            if (dueAt != null) put("due_at", dueAt)
            if (repeat != null) put("repeat", repeat)
        }.toString()
        api.request("POST", "/api/reminders/$reminderId/edit", body)
    }
}
