/*
 * Signs in with AppAuth through the settings account card. The test acts as the browser: it opens
 * the authorization URL itself and feeds the redirect back as the activity result. A browser
 * package is installed first, so AppAuth has an activity that can view http and https links.
 * signIn requires the redirect's state to match the request before it builds the response;
 * authorizationSent makes one real API call and returns the Authorization header app.backend
 * received.
 */
package de.quarinix.briefing

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import de.quarinix.briefing.ui.SignInRow
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Anmeldung über die Konto-Karte der Einstellungen; der Test spielt den Browser. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val compose = app.composeRule()
    private lateinit var activity: ComponentActivity
    private val auth get() = AuthManager(app.context)

    @Before
    fun showSignInRow() {
        // Registers an activity that handles VIEW for http and https, so AppAuth has a browser to
        // launch.
        val browser = ComponentName("org.browser", "org.browser.Main")
        shadowOf(app.context.packageManager).apply {
            installPackage(PackageInfo().apply { packageName = browser.packageName; signatures = arrayOf(Signature("00")) })
            addActivityIfNotPresent(browser)
            addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_BROWSABLE); addDataScheme("http"); addDataScheme("https")
            })
        }
        Settings(app.context).onboarded = true
        // setup takes the activity to resumed, so the compose rule can find its content.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        compose.onNodeWithText("Einstellungen").performClick()
    }

    /** Lässt Hauptschleife und Compose-Effekte laufen (AppAuth antwortet dort), bis [done] gilt. */
    private fun waitFor(done: () -> Boolean) {
        // Up to 500 rounds of idling Compose plus 10 ms sleep, at least about 5 s.
        repeat(500) { if (done()) return; compose.waitForIdle(); Thread.sleep(10) }
        throw AssertionError("timeout")
    }

    private fun signIn() {
        compose.onNodeWithText("Anmelden").performClick()
        waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        // The authorization URL is requested directly; with redirects off, the Location header
        // holds the redirect back to the app.
        val page = URL(started.getParcelableExtra("authIntent", Intent::class.java)!!.data.toString()).openConnection() as HttpURLConnection
        page.instanceFollowRedirects = false
        val redirect = Uri.parse(page.getHeaderField("Location"))
        val request = AuthorizationRequest.jsonDeserialize(started.getStringExtra("authRequest")!!)
        // The redirect must return the request's state.
        assertEquals(request.state, redirect.getQueryParameter("state"))
        val result = AuthorizationResponse.Builder(request).fromUri(redirect).build().toIntent()
        // Delivering AppAuth's response as the result of the started activity lets AppAuth
        // continue with the token exchange.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, result)
        waitFor { auth.isLoggedIn() }
    }

    /** Ein API-Aufruf über Settings.api(); liefert die gesendete Authorization-Kopfzeile. */
    private fun authorizationSent(): String? {
        // Runs on an IO coroutine while waitFor keeps the main thread and Compose effects moving.
        val call = CoroutineScope(Dispatchers.IO).launch { Settings(app.context).api().prefs() }
        waitFor { call.isCompleted }
        return app.backend.lastHeaders["Authorization"]
    }

    @Test
    fun signInShowsEmailAndApiCallsCarryBearer() {
        signIn()
        compose.onNodeWithText("mia@example.org").assertExists()
        compose.onNodeWithText("Abmelden").assertExists()
        assertEquals("Bearer at1", authorizationSent())
    }

    @Test
    fun expiredTokenIsRefreshed() {
        // With expiresIn 0, the first token is already expired, so the first API call refreshes it
        // to at2.
        app.signIn.expiresIn = 0
        signIn()
        assertEquals("Bearer at2", authorizationSent())
        assertEquals("at2", auth.getAuthState()?.accessToken)
    }

    @Test
    fun logoutClearsTokenAndCallsGoWithoutIt() {
        signIn()
        // After logout the row offers sign-in again, the stored state is gone, and calls carry no
        // Authorization header.
        compose.onNodeWithText("Abmelden").performClick()
        compose.onNodeWithText("Anmelden").assertExists()
        assertEquals(null, auth.getAuthState())
        assertEquals(null, authorizationSent())
    }
}
