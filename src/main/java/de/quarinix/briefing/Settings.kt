package de.quarinix.briefing

import android.content.Context
import android.content.SharedPreferences

/** Schlanker SharedPreferences-Wrapper an einer Stelle. */
class Settings(val context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("briefing", Context.MODE_PRIVATE)

    /** Fest eingebaut, nicht konfigurierbar. */
    val serverUrl: String = BuildConfig.DEFAULT_SERVER_URL

    /** Anzeigename des Assistenten; leer = Standardname. */
    var assistantName: String
        get() = prefs.getString("assistant_name", "")!!
        set(value) { prefs.edit().putString("assistant_name", value.trim()).apply() }

    /** Ton; Standard ist "warm". */
    var tone: String
        get() = prefs.getString("tone", "warm")!!
        set(value) { prefs.edit().putString("tone", value).apply() }

    var onboarded: Boolean
        get() = prefs.getBoolean("onboarded", false)
        set(value) { prefs.edit().putBoolean("onboarded", value).apply() }

    /** ID des zuletzt benachrichtigten Briefings. */
    var lastNotifiedId: String
        get() = prefs.getString("last_notified_id", "")!!
        set(value) { prefs.edit().putString("last_notified_id", value).apply() }

    /**
     * Returns a new AuthManager on every call; api() builds its own the same way.
     */
    fun authManager(): AuthManager = AuthManager(context)

    /**
     * API-Client mit frischem Access-Token, falls angemeldet; sonst oder bei
     * einem Fehler beim Holen des Tokens ohne Token.
     */
    suspend fun api(): BriefingApi {
        val auth = AuthManager(context)
        val token = if (auth.isLoggedIn()) {
            // Any error while fetching the token falls back to null, so the client is still built
            // and calls go out without a token instead of failing.
            try { auth.freshAccessToken() } catch (e: Exception) { null }
        } else null
        return BriefingApi(serverUrl, token)
    }
}
