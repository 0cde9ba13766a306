/*
 * Turns JSON text from the server into the app's model objects, with one entry point per response
 * shape. Each list method wraps a JSONArray and passes every element to the matching single-object
 * mapper, so a malformed document or a non-object element raises a JSONException to the caller.
 * Keys read with getString are required and throw when absent, while optional keys fall back to
 * fixed defaults. No state is kept between calls.
 */
package de.quarinix.briefing

import org.json.JSONArray
import org.json.JSONObject

/** JSON -> model mapping. */
object Parse {
    /**
     * Shared by both briefing readers: only id is required, title falls back to empty, and
     * totalUsd is null when the key is absent or JSON null.
     */
    private fun meta(o: JSONObject) = BriefingMeta(
        id = o.getString("id"),
        title = o.optString("title", ""),
        totalUsd = if (o.isNull("total_usd")) null else o.optDouble("total_usd"),
    )

    fun briefingList(json: String): List<BriefingMeta> {
        val arr = JSONArray(json)
        return (0 until arr.length()).map { meta(arr.getJSONObject(it)) }
    }

    /**
     * Reads the list-entry fields through meta, then adds markdown, which must be present or the
     * call throws.
     */
    fun briefingDetail(json: String): BriefingDetail {
        val o = JSONObject(json)
        val m = meta(o)
        return BriefingDetail(
            id = m.id, title = m.title, totalUsd = m.totalUsd,
            markdown = o.getString("markdown"),
        )
    }

    fun task(o: JSONObject) = Task(
        id = o.getString("id"),
        title = o.getString("title"),
        notes = o.optString("notes", ""),
        kind = o.optString("kind", "todo"),
        deadline = if (o.isNull("deadline")) null else o.optString("deadline"),
        importance = o.optString("importance", "normal"),
        status = o.optString("status", "open"),
        createdAt = o.optString("created_at", ""),
        nextDue = if (o.isNull("next_due")) null else o.optString("next_due"),
        repeat = o.optString("repeat", ""),
        reminderCount = o.optInt("reminder_count", 0),
    )

    fun taskList(json: String): List<Task> {
        val arr = JSONArray(json)
        return (0 until arr.length()).map { task(arr.getJSONObject(it)) }
    }

    /**
     * id, task_id and due_at are required; tier defaults to "nudge" and status to "pending".
     */
    fun reminder(o: JSONObject) = Reminder(
        id = o.getString("id"),
        taskId = o.getString("task_id"),
        dueAt = o.getString("due_at"),
        tier = o.optString("tier", "nudge"),
        message = o.optString("message", ""),
        taskTitle = o.optString("task_title", ""),
        importance = o.optString("importance", "normal"),
        repeat = o.optString("repeat", ""),
        status = o.optString("status", "pending"),
    )

    fun reminderList(json: String): List<Reminder> {
        val arr = JSONArray(json)
        return (0 until arr.length()).map { reminder(arr.getJSONObject(it)) }
    }

    /** Entries without a "payload" object are skipped. */
    fun deviceActions(json: String): List<DeviceAction> {
        val arr = JSONArray(json)
        return (0 until arr.length()).mapNotNull { i ->
            val a = arr.getJSONObject(i)
            val p = a.optJSONObject("payload") ?: return@mapNotNull null
            // id and kind come from the outer entry, while time and label come from the nested
            // payload.
            DeviceAction(
                id = a.getString("id"),
                kind = a.optString("kind", ""),
                time = p.optString("time", ""),
                label = p.optString("label", ""),
            )
        }
    }

    fun chatHistory(json: String): List<ChatMsg> {
        val arr = JSONArray(json)
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // A missing or non-array markers value gives an empty list.
            val ma = o.optJSONArray("markers")
            ChatMsg(
                role = o.getString("role"),
                content = o.getString("content"),
                markers = ma?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList(),
            )
        }
    }

    fun chatResult(json: String): ChatResult {
        val o = JSONObject(json)
        val ma = o.optJSONArray("markers")
        // Only the length of the actions array is kept, or 0 when it is absent; the action entries
        // themselves are not parsed.
        return ChatResult(
            reply = o.getString("reply"),
            actionCount = o.optJSONArray("actions")?.length() ?: 0,
            markers = ma?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList(),
        )
    }

    fun prefs(json: String): Prefs {
        val o = JSONObject(json)
        return Prefs(o.optString("assistant_name", ""), o.optString("tone", "warm"))
    }

    fun briefingConfig(json: String): BriefingConfig {
        val o = JSONObject(json)
        // Reads a string array under key; a missing or non-array value gives an empty list, so
        // topics and sources are never null.
        fun list(key: String): List<String> {
            val a = o.optJSONArray(key)
            return a?.let { arr -> (0 until arr.length()).map { arr.getString(it) } } ?: emptyList()
        }
        return BriefingConfig(list("topics"), list("sources"), o.optString("time", "07:00"), o.optString("style", ""))
    }

    fun stats(json: String): Stats {
        val o = JSONObject(json)
        return Stats(o.optInt("open"), o.optInt("done"), o.optInt("streak_days"))
    }

    // Self-update: {"min_version_code": N, "download_url": "..."}.
    fun appVersion(json: String): AppVersionInfo {
        val o = JSONObject(json)
        // A missing min_version_code gives 0, and a missing download_url falls back to the
        // built-in URL.
        return AppVersionInfo(
            minVersionCode = o.optInt("min_version_code", 0),
            downloadUrl = o.optString("download_url", "https://downloads.example/download/android.apk"),
        )
    }
}
