/*
 * Account row that signs in with the OAuth authorization-code flow through AppAuth. The button
 * fetches the service configuration, builds a code request and starts the browser intent through
 * an activity-result launcher. The returned response is stored in AuthManager, exchanged for
 * tokens, and the token result is stored too before loggedIn is read again. When signed in, the
 * row shows the stored email and a sign-out button.
 */
package de.quarinix.briefing.ui

import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

import de.quarinix.briefing.AuthManager
import de.quarinix.briefing.Settings

import kotlinx.coroutines.launch
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.ResponseTypeValues

// Konto-Karte: "Anmelden" (OIDC-Code-Flow über AppAuth), angemeldet die E-Mail und "Abmelden".
@Composable
fun SignInRow() {
    val context = LocalContext.current
    // Remembered so one AuthManager serves both the button and the launcher callback.
    val auth = remember { Settings(context).authManager() }
    val service = remember { AuthorizationService(context) }
    // The service holds a browser connection and is disposed when the row leaves composition.
    DisposableEffect(service) { onDispose { service.dispose() } }
    val scope = rememberCoroutineScope()
    var loggedIn by remember { mutableStateOf(auth.isLoggedIn()) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val data = result.data ?: return@rememberLauncherForActivityResult
        val response = AuthorizationResponse.fromIntent(data)
        // The response or error is stored first; the token exchange starts only when a response
        // was parsed.
        auth.updateWith(response, AuthorizationException.fromIntent(data))
        if (response != null) service.performTokenRequest(response.createTokenExchangeRequest()) { token, ex ->
            auth.updateWith(token, ex)
            loggedIn = auth.isLoggedIn()
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (loggedIn) {
            // A missing email shows as an empty text.
            Text(auth.getUserEmail() ?: "", Modifier.weight(1f))
            // Logout sets the flag directly without asking auth again.
            TextButton(onClick = { auth.logout(); loggedIn = false }) { Text("Abmelden") }
        } else {
            Button(onClick = {
                scope.launch {
                    try {
                        // Any exception while fetching the configuration or building the request,
                        // e.g. when offline, is logged and shown as a toast, and the launcher is
                        // not started.
                        val request = AuthorizationRequest.Builder(AuthManager.fetchServiceConfig(), AuthManager.CLIENT_ID,
                            ResponseTypeValues.CODE, Uri.parse(AuthManager.REDIRECT_URI)).setScopes(AuthManager.SCOPES).build()
                        launcher.launch(service.getAuthorizationRequestIntent(request))
                    } catch (e: Exception) {
                        Log.w("SignInRow", "login failed: ${e.message}")
                        Toast.makeText(context, "Anmeldung gerade nicht möglich — bist du online?", Toast.LENGTH_LONG).show()
                    }
                }
            }) { Text("Anmelden") }
        }
    }
}
