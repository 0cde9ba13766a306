/*
 * Runs the app's task, reminder and briefing screens under Robolectric against the backend held by
 * AppRule. Each test seeds that backend directly, opens a tab by clicking its label and waits for
 * the expected text. It then checks both what the UI shows and what the backend state now holds.
 * Launch intents are read back through the Application shadow.
 */
package de.quarinix.briefing

import android.app.Application
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.provider.AlarmClock
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry.getInstrumentation
import java.time.LocalDate
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TasksAndBriefingTest {
    /**
     * JUnit applies rules with lower order values first and around those with higher values, so
     * AppRule wraps the Compose rule that is built from it.
     */
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val compose = app.composeRule()
    /**
     * A getter, so the Robolectric shadow is looked up fresh from the current context on each use.
     */
    private val shadowApp get() = shadowOf(app.context as Application)

    /**
     * Returns the ActivityScenario from launch after clicking the tab label, so callers can still
     * reach the running activity.
     */
    private fun openTab(tab: String) = app.launch().also { compose.onNodeWithText(tab).performClick() }

    @Test
    fun tasksShowStatsCompleteSetAlarmAndDeleteOverdue() {
        val b = app.backend
        // Seeds three open tasks and one done task. The done task's done_at is today, so the
        // backend's streak loop counts one day ("1 Tag"), and the open count is 3.
        val walk = b.addTask("Spazieren", deadline = "2099-05-01T18:30:00")
        b.addTask("Blumen gießen")
        val tax = b.addTask("Steuer", deadline = "2020-01-01T10:00:00")
        b.addTask("Altes", status = "done")
        openTab("Aufgaben")
        compose.await("☀️ 1 Tag")
        compose.onNodeWithText("3").assertExists()
        // The first alarm button is expected to belong to "Spazieren": the intent must carry hour
        // 18 and minute 30 from its deadline.
        compose.onAllNodesWithText("Wecker ⏰")[0].performClick()
        compose.await("Wecker gestellt ⏰")
        val alarm = shadowApp.nextStartedActivity
        assertEquals(listOf(AlarmClock.ACTION_SET_ALARM, 18, 30, "Spazieren"),
            listOf(alarm.action, alarm.getIntExtra(AlarmClock.EXTRA_HOUR, 0), alarm.getIntExtra(AlarmClock.EXTRA_MINUTES, 0), alarm.getStringExtra(AlarmClock.EXTRA_MESSAGE)))
        compose.mainClock.advanceTimeBy(5_000)
        // With checking on, Robolectric's startActivity throws ActivityNotFoundException when
        // nothing resolves the intent. The second click must surface that as the message awaited
        // below.
        shadowApp.checkActivities(true) // keine Wecker-App
        compose.onAllNodesWithText("Wecker ⏰")[0].performClick()
        compose.await("Keine Wecker-App gefunden", substring = true)
        compose.mainClock.advanceTimeBy(5_000)
        // Marking the task done updates the backend at once, but the row stays visible until "Yay
        // 💕" is tapped. The wait allows up to 10 s for it to disappear.
        compose.onAllNodesWithText("Erledigt ✓")[0].performClick()
        compose.await("Geschafft! 🎉")
        assertEquals("done", b.tasks.first { it.getString("id") == walk }.getString("status"))
        compose.onNodeWithText("Spazieren").assertExists()
        compose.onNodeWithText("Yay 💕").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Spazieren").fetchSemanticsNodes().isEmpty() }
        // "Steuer" has a 2020 deadline. Deleting it in the backend also drops any reminders tied
        // to its id.
        compose.onNodeWithText("Steuer").performClick()
        compose.onNodeWithText("Löschen").performClick()
        compose.await("Weg damit — kein Stress 🧸")
        assertTrue(b.tasks.none { it.getString("id") == tax })
    }

    @Test
    fun reminderEditorChoicesReachTheServer() {
        val b = app.backend
        b.addReminder(b.addTask("Yoga"), "2099-05-01T07:00:00", tier = "prep")
        // Reads the backend value on every call. single() throws if the task does not have exactly
        // one reminder.
        fun due() = b.reminders.single().getString("due_at")
        openTab("Aufgaben")
        compose.await("Yoga")
        compose.onNodeWithText("Erinnerungen").performClick()
        compose.await("2099-05-01 07:00 · Vorbereitung")
        compose.onNodeWithText("Zeit wählen").performClick()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(8, 30) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        compose.await("2099-05-01 08:30 · Vorbereitung")
        compose.onNodeWithText("In 1 Stunde").performClick()
        compose.waitUntil(10_000) { !due().startsWith("2099") }
        // A lower bound of 58 minutes leaves slack for the time between the click and this check.
        assertTrue(LocalDateTime.parse(due()).isAfter(LocalDateTime.now().plusMinutes(58)))
        compose.onNodeWithText("Heute Abend").performClick()
        compose.waitUntil(10_000) { due().endsWith("T19:00:00") }
        compose.onNodeWithText("Morgen früh").performClick()
        // The exact string is built from LocalDate.toString() for tomorrow plus a fixed 09:00:00.
        compose.waitUntil(10_000) { due() == "${LocalDate.now().plusDays(1)}T09:00:00" }
        compose.onNodeWithText("Absagen").performClick()
        compose.await("Keine Erinnerungen")
        assertEquals(0, b.reminders.size)
    }

    @Test
    fun briefingListOpensRenderedMarkdownAndRefreshes() {
        val b = app.backend
        // Uses a heading, subheading, bullet with bold, rule and paragraph. The checks below
        // expect a "•" bullet and the text without asterisks.
        val id = b.addBriefing("Dein Morgen", "# Guten Morgen\n## Wetter\n- Sonne, **21 Grad**\n---\nSchönen Tag")
        val running = openTab("Briefing")
        compose.await("Dein Morgen")
        // Added after the list loaded, so it can appear only through the refresh button.
        val evening = b.addBriefing("Abendausgabe", "# Abend")
        compose.onNodeWithText("🔄 Aktualisieren").performClick()
        compose.await("Abendausgabe")
        compose.onNodeWithText("Dein Morgen").performClick()
        compose.await("Guten Morgen")
        listOf("Wetter", "•", "Sonne, 21 Grad", "Schönen Tag").forEach { compose.onNodeWithText(it).assertExists() }
        // Tipp auf die Benachrichtigung, während die App schon läuft: der Intent kommt in onNewIntent an
        compose.onNodeWithText("Chat").performClick()
        // The extra names the evening briefing, so its heading "Abend" must show even though the
        // Chat tab is open.
        running.onActivity { getInstrumentation().callActivityOnNewIntent(it, Intent(app.context, MainActivity::class.java).putExtra("briefing_id", evening)) }
        compose.await("Abend")
        // wie der Tipp auf die Briefing-Benachrichtigung
        ActivityScenario.launch<MainActivity>(Intent(app.context, MainActivity::class.java).putExtra("briefing_id", id))
        compose.await("Guten Morgen")
    }
}
