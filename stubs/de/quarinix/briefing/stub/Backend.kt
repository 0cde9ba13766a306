/*
 * Serves the app's HTTP API from memory: a JDK HttpServer on localhost routes each request by
 * method and path to lists of JSON objects that tests fill through the add functions and read back
 * directly. handle() is synchronized, records the auth headers, answers 503 while failing is set,
 * and turns thrown Http exceptions into their status codes. start() reuses the running server but
 * clears all state each time.
 */
package de.quarinix.briefing.stub

/*
 * Stand-in des Briefing-Backends (der echte Server ist hier nicht zu haben).
 * Ein schlichter JDK-HTTP-Server auf der Loopback-Adresse mit Zustand im Speicher; er bedient genau die
 * Endpunkte, die BriefingApi ruft, und arbeitet wirklich auf seinem Zustand. Was er nicht tut: keine
 * Assistentin (die Antwort gibt die Nachricht wieder; eine Uhrzeit HH:MM legt eine Wecker-Aktion an),
 * keine Zahlungen (das Konto ist unbezahlt; nur der Aufruf eines Tests, markPaid, ändert das).
 */

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import org.json.JSONArray
import org.json.JSONObject

class Backend private constructor(val port: Int) {
    val baseUrl = "http://localhost:$port"
    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0)
    private var nextId = 1
    private fun newId(prefix: String) = prefix + nextId++

    val briefings = mutableListOf<JSONObject>()
    val tasks = mutableListOf<JSONObject>()
    val reminders = mutableListOf<JSONObject>()
    val deviceActions = mutableListOf<JSONObject>()
    val chat = mutableListOf<JSONObject>()
    val prefs = JSONObject().put("assistant_name", "").put("tone", "warm")
    val config = JSONObject().put("topics", JSONArray(listOf("Wetter", "Termine")))
        .put("sources", JSONArray(listOf("Tagesschau"))).put("time", "07:15").put("style", "kurz")
    var minVersionCode = 0
    var freeBudgetEur = 1.0
    var monthlyBudgetEur = 5.0
    var spentEur = 0.0
    var spentMonthEur = 0.0
    private var plan: String? = null

    /** Kopfzeilen der letzten Anfrage (Authorization, X-Api-Token). */
    var lastHeaders: Map<String, String> = emptyMap()

    /** Antwortet mit 503 auf alles, solange gesetzt. */
    var failing = false

    // ---- Befüllen (Tests und der Startlauf) ----

    fun addTask(title: String, kind: String = "todo", deadline: String? = null, status: String = "open"): String {
        val id = newId("t")
        tasks += JSONObject().put("id", id).put("title", title).put("notes", "").put("kind", kind)
            .put("deadline", deadline ?: JSONObject.NULL).put("importance", "normal").put("status", status)
            .put("created_at", LocalDateTime.now().withNano(0).toString()).put("repeat", "")
            .put("done_at", if (status == "done") LocalDate.now().toString() else JSONObject.NULL)
        return id
    }

    fun addReminder(taskId: String, dueAt: String, tier: String = "nudge", message: String = ""): String {
        val id = newId("r")
        reminders += JSONObject().put("id", id).put("task_id", taskId).put("due_at", dueAt).put("tier", tier)
            .put("message", message).put("repeat", "").put("status", "pending")
        return id
    }

    fun addBriefing(title: String, markdown: String, totalUsd: Double = 0.02): String {
        val id = newId("b")
        briefings += JSONObject().put("id", id).put("title", title).put("total_usd", totalUsd).put("markdown", markdown)
        return id
    }

    fun addWeckerAction(time: String, label: String): String {
        val id = newId("a")
        deviceActions += JSONObject().put("id", id).put("kind", "wecker").put("status", "pending")
            .put("payload", JSONObject().put("time", time).put("label", label))
        return id
    }

    /** Nur für Tests: markiert das Konto als bezahlt. */
    fun markPaid(plan: String) {
        this.plan = plan
    }

    fun reset() {
        listOf(briefings, tasks, reminders, deviceActions, chat).forEach { it.clear() }
        prefs.put("assistant_name", "").put("tone", "warm").remove("device_next_alarm")
        minVersionCode = 0; freeBudgetEur = 1.0; monthlyBudgetEur = 5.0; spentEur = 0.0; spentMonthEur = 0.0
        plan = null; failing = false; lastHeaders = emptyMap()
    }

    // ---- HTTP ----

    private class Http(val code: Int, val body: Any) : Exception()

    private fun task(id: String) = tasks.find { it.getString("id") == id } ?: throw Http(404, JSONObject().put("detail", "no task"))
    private fun reminder(id: String) = reminders.find { it.getString("id") == id } ?: throw Http(404, JSONObject().put("detail", "no reminder"))
    private fun briefing(id: String) = briefings.find { it.getString("id") == id } ?: throw Http(404, JSONObject().put("detail", "no briefing"))
    private fun meta(b: JSONObject) = JSONObject().put("id", b["id"]).put("title", b["title"]).put("total_usd", b["total_usd"])

    private fun withTitle(r: JSONObject): JSONObject {
        val t = tasks.find { it.getString("id") == r.getString("task_id") }
        return JSONObject(r.toString()).put("task_title", t?.getString("title") ?: "").put("importance", t?.getString("importance") ?: "normal")
    }

    private fun stats(): JSONObject {
        val days = tasks.mapNotNull { t -> t.optString("done_at").takeIf { !t.isNull("done_at") } }.map(LocalDate::parse).toSet()
        var day = LocalDate.now()
        if (day !in days) day = day.minusDays(1)
        var streak = 0
        while (day in days) { streak++; day = day.minusDays(1) }
        return JSONObject().put("open", tasks.count { it.getString("status") == "open" })
            .put("done", tasks.count { it.getString("status") == "done" }).put("streak_days", streak)
    }

    private fun billing(): JSONObject = JSONObject().put("billing", true).put("spent_eur", spentEur)
        .put("free_budget_eur", freeBudgetEur).put("spent_month_eur", spentMonthEur).put("monthly_budget_eur", monthlyBudgetEur)
        .put("over_budget", blockedReason() != null).put("subscribed", plan != null).put("plan", plan ?: JSONObject.NULL)
        .put("current_period_end", JSONObject.NULL).put("blocked", blockedReason() != null).put("reason", blockedReason() ?: JSONObject.NULL)

    private fun blockedReason(): String? = when {
        plan == null && spentEur >= freeBudgetEur -> "free_tier"
        plan != null && spentMonthEur >= monthlyBudgetEur -> "monthly_quota"
        else -> null
    }

    private fun chatMessage(message: String): JSONObject {
        blockedReason()?.let { reason ->
            val text = if (reason == "monthly_quota") "Monatskontingent aufgebraucht" else "Freies Budget aufgebraucht"
            throw Http(402, JSONObject().put("detail", JSONObject().put("message", text).put("spent_eur", spentEur)
                .put("free_budget_eur", freeBudgetEur).put("spent_month_eur", spentMonthEur)
                .put("monthly_budget_eur", monthlyBudgetEur).put("reason", reason)))
        }
        spentEur += CHAT_COST_EUR; spentMonthEur += CHAT_COST_EUR
        chat += JSONObject().put("role", "user").put("content", message)
        val actions = JSONArray()
        Regex("\\b([01]?\\d|2[0-3]):([0-5]\\d)\\b").find(message)?.let { m ->
            val time = LocalTime.of(m.groupValues[1].toInt(), m.groupValues[2].toInt())
            val at = LocalDate.now().atTime(time).let { if (it.isAfter(LocalDateTime.now())) it else it.plusDays(1) }
            val id = addWeckerAction(at.toString() + ":00", message)
            actions.put(JSONObject().put("type", "wecker").put("id", id))
        }
        val reply = "Du hast geschrieben: „$message“"
        val markers = JSONArray(if (actions.length() > 0) listOf("⏰ Wecker") else emptyList<String>())
        chat += JSONObject().put("role", "assistant").put("content", reply).put("markers", markers)
        return JSONObject().put("reply", reply).put("actions", actions).put("markers", markers)
    }

    private fun route(method: String, path: String, query: Map<String, String>, body: JSONObject): Any {
        val p = path.trimEnd('/').split('/').drop(1) // ["api", ...]
        fun at(i: Int) = p.getOrNull(i)
        return when {
            method == "GET" && path == "/api/briefings" -> JSONArray(briefings.map(::meta))
            method == "GET" && path == "/api/briefings/latest" -> briefings.lastOrNull() ?: throw Http(404, JSONObject())
            method == "GET" && at(1) == "briefings" && p.size == 3 -> briefing(p[2])
            method == "POST" && path == "/api/run" -> {
                val topics = (0 until config.getJSONArray("topics").length()).map { config.getJSONArray("topics").getString(it) }
                val sources = (0 until config.getJSONArray("sources").length()).map { config.getJSONArray("sources").getString(it) }
                val md = "# Briefing ${LocalDate.now()}\n\n" + topics.joinToString("\n") { "## $it\n- Aus: ${sources.joinToString()}" }
                JSONObject().put("id", addBriefing("Briefing ${LocalDate.now()}", md))
            }
            method == "GET" && path == "/api/briefing-config" -> config
            method == "POST" && path == "/api/chat" -> chatMessage(body.getString("message"))
            method == "GET" && path == "/api/chat/history" -> JSONArray(chat)
            method == "GET" && path == "/api/tasks" -> JSONArray(tasks.filter { it.getString("status") == (query["status"] ?: "open") })
            method == "GET" && at(1) == "tasks" && p.size == 3 ->
                JSONObject(task(p[2]).toString()).put("reminders", JSONArray(reminders.filter { it.getString("task_id") == p[2] }))
            method == "POST" && at(1) == "tasks" && at(3) == "done" ->
                task(p[2]).put("status", "done").put("done_at", LocalDate.now().toString())
            method == "POST" && at(1) == "tasks" && at(3) == "edit" -> task(p[2]).apply {
                body.optString("status").takeIf { it.isNotEmpty() }?.let { put("status", it); if (it == "open") put("done_at", JSONObject.NULL) }
            }
            method == "DELETE" && at(1) == "tasks" -> {
                tasks.remove(task(p[2])); reminders.removeAll { it.getString("task_id") == p[2] }; JSONObject()
            }
            method == "GET" && path == "/api/reminders/upcoming" ->
                JSONArray(reminders.filter { it.getString("status") in setOf("pending", "sent") && it.optString("due_at").isNotEmpty() }.map(::withTitle))
            method == "POST" && at(1) == "reminders" && at(3) == "ack" -> reminder(p[2]).apply {
                put("status", if (query["done"] == "true") "done" else "acked")
                if (query["done"] == "true") tasks.find { it.getString("id") == getString("task_id") }
                    ?.put("status", "done")?.put("done_at", LocalDate.now().toString())
            }
            method == "POST" && at(1) == "reminders" && at(3) == "snooze" -> reminder(p[2]).apply {
                put("due_at", LocalDateTime.now().withNano(0).plusMinutes(query["minutes"]!!.toLong()).toString()).put("status", "pending")
            }
            method == "POST" && at(1) == "reminders" && at(3) == "edit" -> reminder(p[2]).apply {
                if (body.has("due_at")) put("due_at", body.getString("due_at")).put("status", "pending")
                if (body.has("repeat")) put("repeat", body.getString("repeat"))
            }
            method == "DELETE" && at(1) == "reminders" -> { reminders.remove(reminder(p[2])); JSONObject() }
            method == "GET" && path == "/api/device-actions" -> JSONArray(deviceActions.filter { it.getString("status") == "pending" })
            method == "POST" && at(1) == "device-actions" && at(3) == "done" ->
                (deviceActions.find { it.getString("id") == p[2] } ?: throw Http(404, JSONObject())).put("status", "done")
            method == "GET" && path == "/api/prefs" -> prefs
            method == "PUT" && path == "/api/prefs" -> {
                listOf("assistant_name", "tone", "device_next_alarm").forEach { if (body.has(it)) prefs.put(it, body.get(it)) }
                prefs
            }
            method == "GET" && path == "/api/stats" -> stats()
            method == "GET" && path == "/api/app-version" ->
                JSONObject().put("min_version_code", minVersionCode).put("download_url", "$baseUrl/download/almoa.apk")
            method == "GET" && path == "/api/billing/status" -> billing()
            method == "POST" && path == "/api/billing/checkout" ->
                JSONObject().put("redirect_url", "$baseUrl/checkout/${body.getString("plan")}")
            method == "POST" && path == "/api/billing/portal" -> JSONObject().put("portal_url", "$baseUrl/portal")
            method == "GET" && (path.startsWith("/checkout/") || path == "/portal" || path.startsWith("/download/")) ->
                "Stand-in: ${path.substringAfter('/')} (keine Zahlungen, kein Download)"
            else -> throw Http(404, JSONObject().put("detail", "unknown $method $path"))
        }
    }

    @Synchronized
    private fun handle(ex: HttpExchange) {
        lastHeaders = listOf("Authorization", "X-Api-Token").mapNotNull { h -> ex.requestHeaders.getFirst(h)?.let { h to it } }.toMap()
        val uri: URI = ex.requestURI
        val query = uri.rawQuery?.split('&')?.associate { it.substringBefore('=') to it.substringAfter('=', "") } ?: emptyMap()
        val raw = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val (code, out) = try {
            if (failing) throw Http(503, JSONObject().put("detail", "unavailable"))
            200 to route(ex.requestMethod, uri.path, query, if (raw.isBlank()) JSONObject() else JSONObject(raw))
        } catch (e: Http) {
            e.code to e.body
        }
        val bytes = out.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", if (out is String) "text/plain; charset=utf-8" else "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        const val CHAT_COST_EUR = 0.05
        private var running: Backend? = null

        /** Startet den Stand-in (einmal je JVM) auf dem Port der gegebenen Adresse; der Zustand wird geleert. */
        @Synchronized
        fun start(url: String): Backend {
            val backend = running ?: Backend(URI(url).port).also {
                it.server.createContext("/") { ex -> it.handle(ex) }
                it.server.start()
                running = it
            }
            backend.reset()
            return backend
        }
    }
}
