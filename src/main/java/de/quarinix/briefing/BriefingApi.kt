/*
 * Wraps a JSON REST backend in suspend functions. Most public methods switch to Dispatchers.IO,
 * call request with a method, a path and an optional JSON body, then hand the response text to a
 * parser or discard it. request is the one place that builds the URL, picks the auth header,
 * writes the body and maps HTTP 402 to PaymentRequiredException with budget details. It maps other
 * non-2xx codes and I/O failures to ApiException and disconnects on every path. The instance holds
 * only its immutable base URL and tokens, so calls share no mutable state and need no particular
 * order.
 */
package de.quarinix.briefing

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * API client for the briefing backend.
 *
 * Authorization is sent as `Authorization: Bearer <token>` when a bearer token is set.
 * Otherwise a non-blank legacy token is sent as `X-Api-Token`.
 *
 * Endpoints used:
 *   * list    -> GET  /api/briefings
 *   * detail  -> GET  /api/briefings/{id}
 *   * latest  -> GET  /api/briefings/latest
 *   * run     -> POST /api/run
 *   * chat    -> POST /api/chat
 *   * history -> GET  /api/chat/history
 *   * tasks   -> GET  /api/tasks?status=
 *   * task done/edit -> POST /api/tasks/{id}/...   ·  DELETE /api/tasks/{id}
 *   * reminder cancel -> DELETE /api/reminders/{id}
 *   * config  -> GET  /api/briefing-config
 *
 * All network calls run on [Dispatchers.IO]. Failed requests throw [ApiException];
 * HTTP 402 throws [PaymentRequiredException].
 */
class BriefingApi(
    private val baseUrl: String,
    private val bearerToken: String? = null,
    private val legacyToken: String = "",
) {
    /** Low-level HTTP request. [body] is sent as JSON when non-null. */
    internal fun request(method: String, path: String, body: String? = null): String {
        // Trailing slashes are trimmed because every path starts with '/'. A base ending in '/'
        // plus "/api/run" therefore yields a single slash.
        val url = URL(baseUrl.trimEnd('/') + path)
        // This is created before the try, so a URL or openConnection failure propagates as-is
        // instead of as ApiException, and the finally block never sees an unassigned conn.
        val conn = url.openConnection() as HttpURLConnection
        return try {
            conn.apply {
                requestMethod = method
                // Allows 8 s to connect and 60 s per read, which includes waiting for the server
                // to produce its response.
                connectTimeout = 8_000
                readTimeout = 60_000
                // A non-null bearer token wins even when blank. The legacy header is sent only
                // when there is no bearer token and the legacy token has non-whitespace
                // characters.
                if (bearerToken != null) {
                    setRequestProperty("Authorization", "Bearer $bearerToken")
                } else if (legacyToken.isNotBlank()) {
                    setRequestProperty("X-Api-Token", legacyToken)
                }
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    // The body goes out as UTF-8 bytes, and use closes the stream once written.
                    outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
            }
            // Reading responseCode sends the request and blocks until the status line arrives.
            val code = conn.responseCode
            if (code == HttpURLConnection.HTTP_PAYMENT_REQUIRED) {
                val err = try {
                    // errorStream can be null, in which case the elvis yields "{}". A failed read
                    // also yields "{}", so JSON parsing below always gets text.
                    conn.errorStream?.bufferedReader(Charsets.UTF_8)?.readText()
                } catch (_: Exception) {
                    "{}"
                } ?: "{}"
                // Budget details sit in a nested "detail" object. Malformed JSON or a missing
                // "detail" gives null, and every field then falls back to its default.
                val detail = try {
                    JSONObject(err).optJSONObject("detail")
                } catch (_: Exception) {
                    null
                }
                // Defaults apply only when detail is null. With org.json, a detail object lacking
                // a key yields "" for optString and NaN for optDouble instead. reason alone also
                // falls back to "free_tier" when blank.
                throw PaymentRequiredException(
                    PaymentInfo(
                        message = detail?.optString("message") ?: "Budget aufgebraucht",
                        spentEur = detail?.optDouble("spent_eur") ?: 0.0,
                        freeBudgetEur = detail?.optDouble("free_budget_eur") ?: 1.0,
                        spentMonthEur = detail?.optDouble("spent_month_eur") ?: 0.0,
                        monthlyBudgetEur = detail?.optDouble("monthly_budget_eur") ?: 1.0,
                        reason = detail?.optString("reason")?.takeIf { it.isNotBlank() } ?: "free_tier",
                    )
                )
            }
            // Any status outside 200..299 throws, including redirects, e.g. a 404 gives "HTTP 404
            // for /api/x".
            if (code !in 200..299) throw ApiException("HTTP $code for $path")
            // On success the whole body is returned as one UTF-8 string.
            conn.inputStream.bufferedReader(Charsets.UTF_8).readText()
        } catch (e: PaymentRequiredException) {
            throw e
        } catch (e: ApiException) {
            throw e
        } catch (e: Exception) {
            // Everything else, such as IOException or a socket timeout, becomes ApiException with
            // the original as cause.
            throw ApiException("request failed: ${e.message}", e)
        } finally {
            // Runs after success and after every throw, releasing the connection.
            conn.disconnect()
        }
    }

    // ===== Briefings / runs ================================================

    /** All archived briefings. */
    suspend fun list(): List<BriefingMeta> = withContext(Dispatchers.IO) {
        Parse.briefingList(request("GET", "/api/briefings"))
    }

    suspend fun detail(id: String): BriefingDetail = withContext(Dispatchers.IO) {
        // id is inserted into the path as given.
        Parse.briefingDetail(request("GET", "/api/briefings/$id"))
    }

    suspend fun latest(): BriefingDetail = withContext(Dispatchers.IO) {
        Parse.briefingDetail(request("GET", "/api/briefings/latest"))
    }

    /** Triggers a briefing run. */
    suspend fun triggerRun() = withContext(Dispatchers.IO) {
        request("POST", "/api/run")
        // Unit makes the call return Unit instead of the response text, which is discarded.
        Unit
    }

    // ===== Chat ===========================================================

    suspend fun chat(message: String): ChatResult = withContext(Dispatchers.IO) {
        Parse.chatResult(request("POST", "/api/chat", Build.chatBody(message)))
    }

    suspend fun chatHistory(): List<ChatMsg> = withContext(Dispatchers.IO) {
        Parse.chatHistory(request("GET", "/api/chat/history"))
    }

    // ===== Tasks ==========================================================

    /** Tasks filtered by [status], "open" by default. */
    suspend fun tasks(status: String = "open"): List<Task> = withContext(Dispatchers.IO) {
        // status is appended to the query string as given, e.g. "/api/tasks?status=open".
        Parse.taskList(request("GET", "/api/tasks?status=$status"))
    }

    suspend fun completeTask(taskId: String) = withContext(Dispatchers.IO) {
        request("POST", "/api/tasks/$taskId/done")
        Unit
    }

    suspend fun reopenTask(taskId: String) = withContext(Dispatchers.IO) {
        // Reopening is an edit that posts {"status":"open"}; there is no dedicated reopen path.
        request("POST", "/api/tasks/$taskId/edit", JSONObject().put("status", "open").toString())
        Unit
    }

    suspend fun deleteTask(taskId: String) = withContext(Dispatchers.IO) {
        request("DELETE", "/api/tasks/$taskId")
        Unit
    }

    /** The task's reminders that have a due time (GET /api/tasks/{id} returns its reminders). */
    suspend fun taskReminders(taskId: String): List<Reminder> = withContext(Dispatchers.IO) {
        // If the response has no "reminders" array the result is an empty list. Reminders whose
        // dueAt is empty are filtered out afterwards.
        val arr = JSONObject(request("GET", "/api/tasks/$taskId")).optJSONArray("reminders")
            ?: return@withContext emptyList()
        (0 until arr.length())
            .map { Parse.reminder(arr.getJSONObject(it)) }
            .filter { it.dueAt.isNotEmpty() }
    }

    suspend fun updateReminder(reminderId: String, dueAt: String? = null, repeat: String? = null) {
        withContext(Dispatchers.IO, BriefingApiUpdateReminderClosure2(dueAt, repeat, this, reminderId))
    }

    suspend fun cancelReminder(reminderId: String) = withContext(Dispatchers.IO) {
        request("DELETE", "/api/reminders/$reminderId")
        Unit
    }

    // ===== Briefing-Konfiguration ========================================

    suspend fun briefingConfig(): BriefingConfig = withContext(Dispatchers.IO) {
        Parse.briefingConfig(request("GET", "/api/briefing-config"))
    }

    // ===== Reminders ===========================================================

    /** Upcoming reminders. */
    suspend fun upcomingReminders(): List<Reminder> = withContext(Dispatchers.IO) {
        Parse.reminderList(request("GET", "/api/reminders/upcoming"))
    }

    suspend fun ackReminder(reminderId: String, done: Boolean) = withContext(Dispatchers.IO) {
        // done is rendered as "true" or "false" in the query string, e.g. "?done=true".
        request("POST", "/api/reminders/$reminderId/ack?done=$done")
        Unit
    }

    suspend fun snoozeReminder(reminderId: String, minutes: Int) = withContext(Dispatchers.IO) {
        // minutes goes into the query as a plain integer, e.g. 15 gives "?minutes=15".
        request("POST", "/api/reminders/$reminderId/snooze?minutes=$minutes")
        Unit
    }

    // ===== Device actions ==========================

    /** Pending actions for the device. */
    suspend fun pendingDeviceActions(): List<DeviceAction> = withContext(Dispatchers.IO) {
        Parse.deviceActions(request("GET", "/api/device-actions"))
    }

    /** Marks a device action as done. */
    suspend fun completeDeviceAction(actionId: String) = withContext(Dispatchers.IO) {
        request("POST", "/api/device-actions/$actionId/done")
        Unit
    }

    // ===== Prefs ===============================================================

    suspend fun prefs(): Prefs = withContext(Dispatchers.IO) {
        Parse.prefs(request("GET", "/api/prefs"))
    }

    suspend fun savePrefs(assistantName: String, tone: String): Prefs = withContext(Dispatchers.IO) {
        // Returns the prefs as the server reports them after the PUT, not the values passed in.
        Parse.prefs(request("PUT", "/api/prefs", Build.prefsBody(assistantName, tone)))
    }

    suspend fun stats(): Stats = withContext(Dispatchers.IO) {
        Parse.stats(request("GET", "/api/stats"))
    }

    /** Reports the next alarm time through the prefs endpoint. */
    suspend fun reportNextAlarm(iso: String) = withContext(Dispatchers.IO) {
        // Uses the same PUT /api/prefs as savePrefs but with a different body, and the response is
        // dropped.
        request("PUT", "/api/prefs", Build.nextAlarmBody(iso))
        Unit
    }

    suspend fun appVersion(): AppVersionInfo = withContext(Dispatchers.IO) {
        Parse.appVersion(request("GET", "/api/app-version"))
    }

    suspend fun billingStatus(): BillingStatus = withContext(Dispatchers.IO) {
        // isNull is true for both missing keys and JSON null, mapping them to Kotlin null. The
        // numeric fallbacks 0.0 and 1.0 match those used for HTTP 402.
        val j = JSONObject(request("GET", "/api/billing/status"))
        BillingStatus(
            billing = j.optBoolean("billing", false),
            spentEur = j.optDouble("spent_eur", 0.0),
            freeBudgetEur = j.optDouble("free_budget_eur", 1.0),
            spentMonthEur = j.optDouble("spent_month_eur", 0.0),
            monthlyBudgetEur = j.optDouble("monthly_budget_eur", 1.0),
            overBudget = j.optBoolean("over_budget", false),
            subscribed = if (j.isNull("subscribed")) null else j.optBoolean("subscribed"),
            plan = if (j.isNull("plan")) null else j.optString("plan"),
            currentPeriodEnd = if (j.isNull("current_period_end")) null else j.optString("current_period_end"),
            blocked = j.optBoolean("blocked", false),
            reason = if (j.isNull("reason")) null else j.optString("reason"),
            trialEnds = if (j.isNull("trial_ends")) null else j.optString("trial_ends"),
        )
    }

    suspend fun billingCheckout(plan: String): String =
        withContext(Dispatchers.IO, BriefingApiBillingCheckoutClosure2(plan, this))

    suspend fun billingPortal(): String = withContext(Dispatchers.IO) {
        // Sends "{}" so the JSON content type is set. getString throws JSONException if
        // "portal_url" is absent, and that throw happens outside request, so it is not wrapped in
        // ApiException.
        JSONObject(request("POST", "/api/billing/portal", "{}")).getString("portal_url")
    }

    companion object {
        /** URL-encodes [value] as UTF-8. */
        fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")
    }
}
