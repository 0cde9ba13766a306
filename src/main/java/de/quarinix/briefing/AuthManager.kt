package de.quarinix.briefing

import android.content.Context
import android.net.Uri
import android.util.Base64
import android.util.Log
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.TokenResponse
import org.json.JSONObject

/**
 * Verwaltet den OIDC-Login (AppAuth) und haelt den AuthState (Tokens,
 * Refresh) in den SharedPreferences fest.
 */
class AuthManager(private val context: Context) {
    /**
     * All auth data sits in one private preferences file opened through the application context,
     * with the serialized AuthState under the single key PREF_AUTH_STATE.
     */
    private val prefs =
        context.applicationContext.getSharedPreferences("auth", Context.MODE_PRIVATE)

    /** Gespeicherter OAuth-/OIDC-Zustand aus einem erfolgreichen Login,
     * null solange man nicht eingeloggt ist (oder nach logout/Fehler). */
    fun getAuthState(): AuthState? =
        prefs.getString(PREF_AUTH_STATE, null)?.let {
            // If the stored JSON cannot be parsed, the result is null, so callers see the user as
            // logged out, but the stored string stays in place until it is overwritten.
            try {
                AuthState.jsonDeserialize(it)
            } catch (e: Exception) {
                null
            }
        }

    fun setAuthState(value: AuthState?) {
        // Passing null removes the key, so the next getAuthState returns null. Either way the
        // change is saved asynchronously by apply().
        prefs.edit().apply {
            if (value == null) remove(PREF_AUTH_STATE) else putString(PREF_AUTH_STATE, value.jsonSerializeString())
        }.apply()
    }

    /**
     * This is false in three cases: nothing is stored, the stored state cannot be parsed, or the
     * state is not authorized.
     */
    fun isLoggedIn(): Boolean = getAuthState()?.isAuthorized == true

    /**
     * Liest die E-Mail (claim "email") aus dem id_token des Logins.
     * Dekodiert nur den JWT-Payload, ohne Signatur-Pruefung.
     */
    fun getUserEmail(): String? {
        return try {
            val idToken = getAuthState()?.idToken ?: return null
            // A JWT has the form header.payload.signature, so index 1 is the Base64url-encoded
            // payload. A token with no dot yields null.
            val payload = idToken.split(".").getOrNull(1) ?: return null
            // Rounds the length up to a multiple of four. For example, a 10-character payload
            // becomes (13)/4*4 = 12, gaining two '=' characters, while a 12-character one stays
            // unchanged.
            val padded = payload.padEnd((payload.length + 3) / 4 * 4, '=')
            val json = String(Base64.decode(padded, Base64.URL_SAFE or Base64.NO_WRAP), Charsets.UTF_8)
            // optString returns an empty string for a missing claim, and takeIf turns that into
            // null.
            JSONObject(json).optString("email").takeIf { it.isNotBlank() }
        } catch (e: Exception) {
            null
        }
    }

    fun updateWith(response: AuthorizationResponse?, ex: AuthorizationException?) {
        // Loads the stored state or starts a new one, merges the authorization result into it and
        // persists it. Call order matters because each call builds on the last saved state.
        val state = getAuthState() ?: AuthState()
        state.update(response, ex)
        setAuthState(state)
    }

    fun updateWith(response: TokenResponse?, ex: AuthorizationException?) {
        val state = getAuthState() ?: AuthState()
        state.update(response, ex)
        setAuthState(state)
    }

    fun logout() {
        setAuthState(null)
    }

    /**
     * Liefert ein frisches Access-Token (aktualisiert es per Refresh-Token,
     * falls abgelaufen), oder null wenn man nicht (mehr) eingeloggt ist
     * bzw. die Erneuerung fehlschlaegt.
     */
    suspend fun freshAccessToken(): String? = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher because reading preferences and parsing JSON happen before any
        // network work.
        val state = getAuthState() ?: return@withContext null
        if (!state.isAuthorized) return@withContext null
        // If the token is still valid, it is returned from storage without a network call.
        if (!state.needsTokenRefresh) return@withContext state.accessToken
        // Turns the AppAuth callback into a suspension. Each branch below resumes the continuation
        // exactly once.
        suspendCoroutine { cont ->
            val service = AuthorizationService(context.applicationContext)
            state.performActionWithFreshTokens(service) { accessToken, _, ex ->
                service.dispose()
                if (ex != null) {
                    Log.w(TAG, "token refresh failed: ${ex.message}")
                    cont.resume(null)
                } else {
                    // The refresh updates the state object in place, so it must be saved here for
                    // the new tokens to persist. On failure nothing is written.
                    setAuthState(state)
                    cont.resume(accessToken)
                }
            }
        }
    }

    companion object {
        private const val PREF_AUTH_STATE = "auth_state"
        private const val TAG = "AuthManager"

        const val ISSUER_URL = BuildConfig.DEFAULT_ISSUER_URL
        const val CLIENT_ID = "YOUR_CLIENT_ID"
        const val REDIRECT_URI = "de.quarinix.briefing:/oauth2redirect"
        val SCOPES = listOf("openid", "profile", "email", "offline_access")

        @Volatile
        private var cachedConfig: AuthorizationServiceConfiguration? = null

        /** Laedt (und cached) die OIDC-Discovery-Konfiguration aus dem Issuer. */
        suspend fun fetchServiceConfig(): AuthorizationServiceConfiguration {
            // Concurrent first callers can each start a discovery fetch, and the last one to
            // finish sets the cache.
            cachedConfig?.let { return it }
            return suspendCoroutine { cont ->
                AuthorizationServiceConfiguration.fetchFromIssuer(
                    Uri.parse(ISSUER_URL),
                ) { config, ex ->
                    if (ex != null) {
                        // Failures reach the caller as exceptions and nothing is cached, so a
                        // later call fetches again.
                        cont.resumeWithException(ex)
                    } else if (config != null) {
                        cachedConfig = config
                        cont.resume(config)
                    } else {
                        cont.resumeWithException(Exception("null OIDC config"))
                    }
                }
            }
        }
    }
}
