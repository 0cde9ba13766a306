/*
 * Drives MainActivity end to end with Compose tests against app.backend: onboarding, chat and its
 * alarm handoff to WeckerActivity, the paywall, settings with the billing portal, and the update
 * dialog. AppRule must apply first (order 0), because the compose rule is built from it and its
 * backend, WorkManager and effect pump must exist before launch. Each test seeds backend state,
 * calls app.launch, then waits with await for text that depends on server answers. Activities the
 * app opens are read from Robolectric's queue of started intents rather than actually shown.
 */
package de.quarinix.briefing

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.work.WorkManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppFrameTest {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val compose = app.composeRule()
    /**
     * Takes and removes the oldest intent the app asked to start, or null when none is queued;
     * callers that need one first poll with peekNextStartedActivity, which does not consume it.
     */
    private fun started(): Intent? = shadowOf(app.context as Application).nextStartedActivity

    @Test
    fun startShowsOnboardingFirstThenTabsAndEnqueuesWork() {
        // Even with onboarding still open, both unique works must already be enqueued, each
        // exactly once.
        app.launch(onboarded = false)
        compose.onNodeWithText("Los geht's").assertExists()
        val wm = WorkManager.getInstance(app.context)
        listOf("reminder-sync", "daily-briefing").forEach { assertEquals(1, wm.getWorkInfosForUniqueWork(it).get().size) }
        // A second launch with the default onboarded = true replaces onboarding with the four
        // tabs.
        app.launch()
        listOf("Chat", "Aufgaben", "Briefing", "Einstellungen").forEach { compose.onNodeWithText(it).assertExists() }
    }

    @Test
    fun onboardingSavesPrefsSendsAboutMeAndShowsTabs() {
        app.launch(onboarded = false)
        compose.onNodeWithText("Wie soll ich heißen?").setText("Mia")
        // This chip is expected to store tone "bff" on the server, as asserted below.
        compose.onNodeWithText("BFF 💕").performClick()
        compose.onNodeWithText("Erzähl mir von dir").setText("Ich laufe gern")
        compose.onNodeWithText("Los geht's").performClick()
        // A tab label appearing means onboarding finished and its server calls returned.
        compose.await("Aufgaben")
        assertEquals("Mia/bff", app.backend.prefs.let { it.getString("assistant_name") + "/" + it.getString("tone") })
        // The about-me text goes to the server as the first chat message.
        assertEquals("Ich laufe gern", app.backend.chat.first().getString("content"))
        // The flag is also kept locally, so the next start skips onboarding.
        assertTrue(Settings(app.context).onboarded)
    }

    @Test
    fun chatShowsHistorySendsAndHandsAlarmToWecker() {
        // History is seeded before launch, so the chat screen has to load it from the server.
        app.backend.chat += JSONObject().put("role", "assistant").put("content", "Guten Morgen!")
        app.launch()
        compose.await("Guten Morgen!")
        compose.onNodeWithText("Schreib mir …").performTextInput("Weck mich um 06:45")
        compose.onNodeWithText("Senden").performClick()
        compose.await("Du hast geschrieben", substring = true)
        compose.onNodeWithText("Weck mich um 06:45").assertExists()
        // The alarm handoff starts only after the reply arrives, so the queue is polled without
        // consuming before started() takes the intent.
        compose.waitUntil(10_000) { shadowOf(app.context as Application).peekNextStartedActivity() != null }
        val wecker = started()!!
        assertEquals(WeckerActivity::class.java.name, wecker.component?.className)
        // Only the time part is checked, so the assertion holds whatever date is chosen.
        assertTrue(wecker.getStringExtra("time")!!.endsWith("T06:45:00"))
    }

    @Test
    fun paywallOpensOnPaymentRequiredAndChecksOut() {
        // With 1.0 already spent, the next chat request is answered as payment required, which
        // opens the paywall.
        app.backend.spentEur = 1.0
        app.launch()
        compose.onNodeWithText("Schreib mir …").performTextInput("Hallo")
        compose.onNodeWithText("Senden").performClick()
        compose.await("Freies Budget aufgebraucht")
        compose.onNodeWithText("1.00 € von 1.00 € Gratis-Budget verbraucht").assertExists()
        compose.onNodeWithText("Abo abschließen").performClick()
        compose.waitUntil(10_000) { shadowOf(app.context as Application).peekNextStartedActivity() != null }
        // Subscribing sends an intent whose data is the backend's monthly checkout URL.
        assertEquals("${app.backend.baseUrl}/checkout/monthly", started()!!.dataString)
    }

    @Test
    fun paywallForMonthlyQuotaOnlyAcknowledges() {
        // With the monthly plan paid and 5.0 spent this month, the paywall offers only the
        // acknowledge button.
        app.backend.markPaid("monthly")
        app.backend.spentMonthEur = 5.0
        app.launch()
        compose.onNodeWithText("Schreib mir …").performTextInput("Hallo")
        compose.onNodeWithText("Senden").performClick()
        compose.await("Alles klar 💕")
        compose.onAllNodesWithText("Abo abschließen").assertCountEquals(0)
    }

    @Test
    fun settingsSaveNameAndToneAndOpenPortal() {
        app.launch()
        compose.onNodeWithText("Einstellungen").performClick()
        // Waits until the settings screen shows its subscription state before editing.
        compose.await("Kein Abo")
        compose.onNodeWithText("Name").performTextInput("Lea")
        compose.onNodeWithText("Professionell").performClick()
        compose.onNodeWithText("Speichern").performClick()
        compose.await("Gespeichert 💕")
        // Moves the Compose clock 5 s forward so time-based UI from the save settles before the
        // checks.
        compose.mainClock.advanceTimeBy(5_000)
        assertEquals("Lea", app.backend.prefs.getString("assistant_name"))
        // The save is written to local Settings as well as to the server.
        assertEquals("Lea/professional", Settings(app.context).let { it.assistantName + "/" + it.tone })
        compose.onNodeWithText("Einstellungen").performClick()
        // While the backend fails, the portal button shows an error instead of opening anything.
        app.backend.failing = true
        compose.onNodeWithText("Abo verwalten").performClick()
        compose.await("Portal gerade nicht erreichbar", substring = true)
        compose.mainClock.advanceTimeBy(5_000)
        // Once the backend answers again, the same button must open the portal.
        app.backend.failing = false
        compose.onNodeWithText("Abo verwalten").performClick()
        compose.waitUntil(10_000) { shadowOf(app.context as Application).peekNextStartedActivity() != null }
        assertEquals("${app.backend.baseUrl}/portal", started()!!.dataString)
    }

    @Test
    fun updateDialogOnlyWhenServerRequiresNewerVersion() {
        // A minimum equal to this build's version code is not newer, so no dialog may appear; one
        // higher must show it.
        app.backend.minVersionCode = BuildConfig.VERSION_CODE
        app.launch()
        compose.await("Chat")
        compose.onAllNodesWithText("Neue Version").assertCountEquals(0)
        app.backend.minVersionCode = BuildConfig.VERSION_CODE + 1
        app.launch()
        compose.await("Neue Version")
        compose.onNodeWithText("Herunterladen").performClick()
        assertEquals("${app.backend.baseUrl}/download/almoa.apk", started()!!.dataString)
    }
}
