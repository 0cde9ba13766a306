/*
 * Builds JSON request bodies as strings with org.json, and each function fills a fresh object with
 * fixed keys taken from its arguments.
 */
package de.quarinix.briefing

import org.json.JSONArray
import org.json.JSONObject

/** Request/payload construction. */
object Build {
    fun chatBody(message: String): String =
        JSONObject().put("message", message).toString()

    fun prefsBody(assistantName: String, tone: String): String =
        JSONObject().put("assistant_name", assistantName).put("tone", tone).toString()

    fun nextAlarmBody(iso: String): String =
        JSONObject().put("device_next_alarm", iso).toString()

    /**
     * Each reminder becomes one object in the array, in list order, and an empty list gives "[]".
     */
    fun remindersJson(reminders: List<Reminder>): String {
        val arr = JSONArray()
        reminders.forEach { r ->
            arr.put(JSONObject()
                .put("id", r.id).put("task_id", r.taskId).put("due_at", r.dueAt)
                .put("tier", r.tier).put("message", r.message)
                .put("task_title", r.taskTitle).put("importance", r.importance)
                .put("repeat", r.repeat).put("status", r.status))
        }
        return arr.toString()
    }
}
