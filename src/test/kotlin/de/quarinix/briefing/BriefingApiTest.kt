/*
 * Calls BriefingApi's endpoint groups against app.backend and checks the parsed results, then
 * checks error mapping and the auth headers sent. The first test runs through briefings, tasks and
 * reminders, chat with device actions, preferences, app version and billing in one sequence, where
 * each step relies on server state left by the ones before. A payment-required answer must carry
 * the server's detail in PaymentRequiredException, and the other failures tried, a missing
 * briefing and an unreachable host, must surface as ApiException.
 */
package de.quarinix.briefing

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BriefingApiTest {
    @get:Rule val app = AppRule()
    /**
     * A fresh client without tokens on every access.
     */
    private val api get() = BriefingApi(BuildConfig.DEFAULT_SERVER_URL)

    @Test
    fun everyEndpointGroupAnswersAndParses() = runBlocking {
        val b = app.backend
        // triggerRun makes the backend produce one briefing, which list then returns as its single
        // entry.
        api.triggerRun()
        val meta = api.list().single()
        assertEquals(listOf("Wetter", "Termine"), api.briefingConfig().topics)
        assertTrue(api.detail(meta.id).markdown.contains("## Wetter"))
        assertEquals(meta.id, api.latest().id)

        val t = b.addTask("Steuer", kind = "appointment", deadline = "2030-01-02T10:00:00")
        val r = b.addReminder(t, "2030-01-02T09:00:00", tier = "prep")
        assertEquals("Steuer", api.tasks().single().title)
        assertEquals("Steuer", api.upcomingReminders().single().taskTitle)
        api.updateReminder(r, "2030-01-02T08:00:00", "daily")
        assertEquals("daily", api.taskReminders(t).single().repeat)
        api.snoozeReminder(r, 60)
        api.ackReminder(r, false)
        // After the snooze and the ack, the reminder is no longer upcoming.
        assertEquals(emptyList<Reminder>(), api.upcomingReminders())
        api.cancelReminder(r)
        assertEquals(emptyList<Reminder>(), api.taskReminders(t))
        api.completeTask(t)
        assertEquals(Stats(0, 1, 1), api.stats())
        api.reopenTask(t)
        api.deleteTask(t)
        assertEquals(emptyList<Task>(), api.tasks())

        val result = api.chat("Weck mich um 06:45")
        // The alarm request yields one device action, which then appears as pending with the 06:45
        // time.
        assertEquals(1, result.actionCount)
        assertEquals(listOf("user", "assistant"), api.chatHistory().map { it.role })
        val action = api.pendingDeviceActions().single()
        assertTrue(action.time.endsWith("T06:45:00"))
        api.completeDeviceAction(action.id)
        assertEquals(emptyList<DeviceAction>(), api.pendingDeviceActions())

        assertEquals(Prefs("Mia", "bff"), api.savePrefs("Mia", "bff"))
        api.reportNextAlarm("2030-01-01T07:00:00")
        assertEquals(Prefs("Mia", "bff"), api.prefs())
        assertEquals("2030-01-01T07:00:00", b.prefs.getString("device_next_alarm"))

        b.minVersionCode = 9
        // A server minimum of 9 must require an update for this build's version code.
        assertTrue(api.appVersion().requiresUpdate(BuildConfig.VERSION_CODE))
        assertEquals(de.quarinix.briefing.stub.Backend.CHAT_COST_EUR, api.billingStatus().spentEur, 1e-9)
        assertEquals(false, api.billingStatus().subscribed)
        assertTrue(api.billingCheckout("monthly").endsWith("/checkout/monthly"))
        assertTrue(api.billingPortal().endsWith("/portal"))
        // encode is form encoding: a space becomes + and & becomes %26.
        assertEquals("a+b%26c", BriefingApi.encode("a b&c"))
    }

    @Test
    fun paymentRequiredCarriesTheServersDetail() = runBlocking {
        app.backend.spentEur = 1.5
        try {
            api.chat("Hallo")
            fail()
        } catch (e: PaymentRequiredException) {
            // The exception carries the server's message and amounts unchanged, including the 1.5
            // spent.
            assertEquals(PaymentInfo("Freies Budget aufgebraucht", 1.5, 1.0, 0.0, 5.0, "free_tier"), e.info)
        }
    }

    @Test
    fun otherFailuresBecomeApiException() = runBlocking {
        // One call asks for a briefing id that does not exist, and one goes to an unreachable
        // local port.
        for (call in listOf<suspend () -> Unit>({ api.detail("fehlt") }, { BriefingApi("http://localhost:1").list() })) {
            try {
                call()
                fail()
            } catch (e: ApiException) {
            }
        }
    }

    @Test
    fun sendsBearerElseLegacyToken() = runBlocking {
        // A non-null access token wins and is sent as Bearer; without it, the legacy token goes as
        // X-Api-Token; a blank legacy token sends no auth header at all.
        BriefingApi(BuildConfig.DEFAULT_SERVER_URL, "abc", "alt").list()
        assertEquals(mapOf("Authorization" to "Bearer abc"), app.backend.lastHeaders)
        BriefingApi(BuildConfig.DEFAULT_SERVER_URL, null, "alt").list()
        assertEquals(mapOf("X-Api-Token" to "alt"), app.backend.lastHeaders)
        BriefingApi(BuildConfig.DEFAULT_SERVER_URL, null, " ").list()
        assertEquals(emptyMap<String, String>(), app.backend.lastHeaders)
    }
}
