/*
 * Tests background work without UI. SyncWorker schedules reminder alarms, shows overdue reminders,
 * reports the next alarm clock and mirrors appointments into the calendar. AckWorker sends the
 * answers from reminder buttons, BriefingWorker posts briefing notifications on a daily schedule,
 * and the wecker notification goes through WeckerActivity and DeviceActionDoneWorker. Each test
 * seeds app.backend, starts the worker or receiver from its own entry point, then reads
 * Robolectric shadows of AlarmManager, NotificationManager and the queue of started activities.
 * Work started through WorkManager finishes on other threads, so finished polls for it, while
 * syncNow runs inline under runBlocking.
 */
package de.quarinix.briefing

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.AlarmClock
import android.provider.CalendarContract.Events
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/** Hintergrundarbeit: Worker und Receiver von ihrem eigenen Start an, gegen den Stand-in. */
@RunWith(RobolectricTestRunner::class)
class BackgroundJobsTest {
    @get:Rule val app = AppRule()
    private val ctx get() = app.context
    private val nm get() = ctx.getSystemService(NotificationManager::class.java)
    /**
     * Body text of every notification currently shown; cancelAll empties it, so later checks see
     * only new posts.
     */
    private val shownTexts get() = shadowOf(nm).allNotifications.map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }

    /**
     * Turns a local ISO date-time into epoch millis in the device zone, the unit used by
     * AlarmManager trigger times and calendar DTSTART.
     */
    private fun millis(iso: String) = LocalDateTime.parse(iso).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /** Wartet, bis [n] Arbeiten des Workers fertig sind (CoroutineWorker laufen auf Dispatchers.Default). */
    private fun finished(worker: Class<*>, n: Int = 1): List<WorkInfo> {
        var infos = emptyList<WorkInfo>()
        // Polls up to 400 times with 25 ms pauses, roughly 10 s in all. WorkManager tags every
        // work with its worker's class name, so each enqueue of that worker counts toward n.
        repeat(400) {
            infos = WorkManager.getInstance(ctx).getWorkInfosByTag(worker.name).get()
            if (infos.size >= n && infos.all { it.state.isFinished }) return infos
            Thread.sleep(25)
        }
        // On timeout, the message lists state and attempt count of each work from the last poll.
        throw AssertionError("${worker.simpleName}: ${infos.map { "${it.state}/${it.runAttemptCount}" }}")
    }

    @Test
    fun syncSchedulesFiresOverdueOnceDropsRemovedAndReportsAlarmClockOnChange() {
        val b = app.backend
        val t = b.addTask("Wasser")
        // Two future reminders and one in the past; the past one is expected as a notification,
        // not as an alarm.
        val keep = b.addReminder(t, "2030-01-01T08:00:00")
        val dropped = b.addReminder(t, "2030-01-02T08:00:00")
        val overdue = b.addReminder(t, "2020-01-01T08:00:00", message = "Trink was")
        val am = ctx.getSystemService(AlarmManager::class.java)
        val clockPi = PendingIntent.getBroadcast(ctx, 0, Intent("clock"), PendingIntent.FLAG_IMMUTABLE)
        // A separate alarm clock at 06:30 gives the sync a device next alarm to report.
        am.setAlarmClock(AlarmManager.AlarmClockInfo(millis("2030-01-01T06:30:00"), null), clockPi)
        // Alarm clocks are left out, so only the reminder alarms the sync scheduled remain.
        fun alarms() = shadowOf(am).scheduledAlarms.filter { it.alarmClockInfo == null }
        // Each reminder alarm is identified by the reminder_id extra of its saved PendingIntent.
        fun alarmIds() = alarms().map { shadowOf(it.operation).savedIntent.getStringExtra("reminder_id") }.toSet()

        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        SyncWorker.runOnce(ctx)
        assertEquals(WorkInfo.State.SUCCEEDED, finished(SyncWorker::class.java).single().state)
        assertEquals(setOf(keep, dropped), alarmIds())
        // The earliest trigger is the kept reminder's 08:00 on 2030-01-01.
        assertEquals(millis("2030-01-01T08:00:00"), alarms().minOf { it.triggerAtMs })
        assertTrue(alarms().all { it.windowLengthMs == ShadowAlarmManager.WINDOW_EXACT })
        assertEquals(listOf("Trink was"), shownTexts)
        // The fired key joins reminder id and due time with @; the second run below posts nothing,
        // so a recorded key stops a repeat.
        assertTrue("$overdue@2020-01-01T08:00:00" in ReminderStore(ctx).firedKeys)
        // Both sides are parsed, so 06:30 and 06:30:00 compare equal.
        assertEquals(LocalDateTime.parse("2030-01-01T06:30"), LocalDateTime.parse(b.prefs.getString("device_next_alarm")))

        // Zweiter Lauf: Server ließ eine fallen, exakt nicht mehr erlaubt, Weckzeit unverändert.
        b.reminders.removeIf { it.getString("id") == dropped }
        // Cleared so that the check below shows an unchanged alarm clock is not reported again.
        b.prefs.remove("device_next_alarm")
        nm.cancelAll()
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        runBlocking { SyncWorker.syncNow(ctx) }
        assertEquals(setOf(keep), alarmIds())
        // Without exact-alarm permission, the remaining alarm is scheduled with a window rather
        // than exact.
        assertTrue(alarms().single().windowLengthMs != ShadowAlarmManager.WINDOW_EXACT)
        assertEquals(emptyList<String>(), shownTexts)
        assertFalse(b.prefs.has("device_next_alarm"))
    }

    @Test
    fun reminderButtonsReachTheServerThenResyncElseRetryAndFail() {
        val b = app.backend
        val t = b.addTask("Wasser")
        // Reminders due 2030-01-01, 02 and 03 at 08:00; it runs 1 to 3 and fills in the day digit.
        val ids = (1..3).map { b.addReminder(t, "2030-01-0${it}T08:00:00") }
        // Fetched through the app's own API, so the Reminder objects match what the notification
        // code gets.
        val reminders = runBlocking { Settings(ctx).api().upcomingReminders() }
        // Posts the reminder, fires the action at index button, then drains the main looper so the
        // receiver runs and enqueues AckWorker.
        fun press(r: Reminder, button: Int) {
            Notify.postReminder(ctx, r)
            // Picking the one notification that has actions skips others without buttons, such as
            // the confirmation left after "done".
            shadowOf(nm).allNotifications.single { it.actions != null }.actions[button].actionIntent.send()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Reminder i gets button i (0 Okay, 1 Erledigt, 2 Später), which gives the statuses acked,
        // done and pending; each press waits for i + 1 finished AckWorkers.
        reminders.forEachIndexed { i, r -> press(r, i); finished(AckWorker::class.java, i + 1) }
        assertEquals(listOf("acked", "done", "pending"), b.reminders.map { it.getString("status") })
        val snoozed = b.reminders[2].getString("due_at")
        // The snooze moved the third reminder to a time less than 121 minutes from now.
        assertTrue(LocalDateTime.parse(snoozed).isBefore(LocalDateTime.now().plusMinutes(121)))
        // After the resync, the local store holds only the snoozed reminder, with its new due
        // time.
        assertEquals(listOf(ids[2] to snoozed), ReminderStore(ctx).load().map { it.id to it.dueAt })

        // Server weg: fünfmal wiederholen, dann aufgeben (WorkManager wartet sonst die Backoff-Zeit ab).
        b.failing = true
        val answer = workDataOf("reminder_id" to ids[0], "action" to "ack")
        // doWork is called directly with attempt counts 0 through 5; counts 0 to 4 must yield
        // retry, and 5 must yield failure.
        val results = (0..5).map { runBlocking { TestListenableWorkerBuilder<AckWorker>(ctx, answer, runAttemptCount = it).build().doWork() } }
        assertEquals(List(5) { ListenableWorker.Result.retry() } + ListenableWorker.Result.failure(), results)
    }

    @Test
    fun newBriefingNotifiedOnceAsPlainTextOpensTheAppAndDailyRunsAt0715() {
        val id = app.backend.addBriefing("Guten Morgen", "# Guten Morgen\n## Wetter\nSonnig.\n\n## Termine\nZahnarzt um 9")
        BriefingWorker.runOnce(ctx)
        finished(BriefingWorker::class.java)
        val n = shadowOf(nm).allNotifications.single()
        assertEquals("Guten Morgen", n.extras.getString(Notification.EXTRA_TITLE))
        // Headings are dropped and the paragraphs are joined by a space, so "Sonnig." and
        // "Zahnarzt um 9" become one line.
        assertEquals(listOf("Sonnig. Zahnarzt um 9"), shownTexts)
        // Tapping opens the app the way the launcher does, restricted to this package, and carries
        // the briefing id.
        val open = shadowOf(n.contentIntent).savedIntent
        assertEquals(Intent.ACTION_MAIN, open.action)
        assertTrue(open.hasCategory(Intent.CATEGORY_LAUNCHER))
        assertEquals(ctx.packageName, open.`package`)
        assertEquals(id, open.getStringExtra("briefing_id"))

        nm.cancelAll()
        // A second run over the same briefing posts nothing.
        BriefingWorker.runOnce(ctx)
        finished(BriefingWorker::class.java, 2)
        assertEquals(emptyList<String>(), shownTexts)

        BriefingWorker.scheduleDaily(ctx)
        val daily = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("daily-briefing").get().single()
        // %tR formats the millis as 24-hour HH:MM in the default zone, so the next run is at 07:15
        // local time.
        assertEquals("07:15", "%tR".format(daily.nextScheduleTimeMillis))
        // The first delay is positive and at most one day, which means the next 07:15 after now.
        assertTrue(daily.initialDelayMillis in 1..24 * 3600_000L)
    }

    @Test
    fun weckerNotificationSetsTheClockThenReportsDoneUnreadableTimeDoesNothing() {
        val b = app.backend
        val good = b.addWeckerAction("2030-01-02T06:45:00", "Yoga")
        val bad = b.addWeckerAction("morgen früh", "Kaffee")
        runBlocking { SyncWorker.syncNow(ctx) }
        val host = shadowOf(ctx as Application)
        // For each notification: tap it, check that it starts WeckerActivity, create that activity
        // with the intent, and take what it starts in turn; the unreadable time starts nothing,
        // and mapNotNull drops that null.
        val sent = shadowOf(nm).allNotifications.mapNotNull { n ->
            n.contentIntent.send()
            val start = host.nextStartedActivity
            assertEquals(WeckerActivity::class.java.name, start.component?.className)
            Robolectric.buildActivity(WeckerActivity::class.java, start).create()
            host.nextStartedActivity
        }
        val alarm = sent.single()
        assertEquals(AlarmClock.ACTION_SET_ALARM, alarm.action)
        // Defaults of -1 make a missing hour or minute extra fail the check.
        assertEquals(listOf(6, 45), listOf(alarm.getIntExtra(AlarmClock.EXTRA_HOUR, -1), alarm.getIntExtra(AlarmClock.EXTRA_MINUTES, -1)))
        assertEquals("Yoga", alarm.getStringExtra(AlarmClock.EXTRA_MESSAGE))
        assertEquals(WorkInfo.State.SUCCEEDED, finished(DeviceActionDoneWorker::class.java).single().state)
        // The action with the unreadable time stays pending on the server.
        assertEquals(mapOf(good to "done", bad to "pending"), b.deviceActions.associate { it.getString("id") to it.getString("status") })
        assertNull(host.nextStartedActivity)
    }

    @Test
    fun openAppointmentMirroredOnceOnlyWithCalendarPermission() {
        val calendar = Robolectric.buildContentProvider(Calendar::class.java).create("com.android.calendar").get()
        // Only the appointment kind is mirrored; the plain task with a deadline never becomes an
        // event.
        app.backend.addTask("Zahnarzt", kind = "appointment", deadline = "2030-03-04T10:30:00")
        app.backend.addTask("Einkaufen", deadline = "2030-03-04T12:00:00")
        runBlocking { SyncWorker.syncNow(ctx) }
        // Without calendar permission, sync writes no event.
        assertEquals(0, calendar.events.size)

        shadowOf(ctx as Application).grantPermissions(Manifest.permission.WRITE_CALENDAR)
        // Two syncs with permission still leave one event, so a repeat sync inserts no duplicate.
        runBlocking { repeat(2) { SyncWorker.syncNow(ctx) } }
        val event = calendar.events.single()
        assertEquals("Zahnarzt", event.getAsString(Events.TITLE))
        assertEquals(millis("2030-03-04T10:30:00"), event.getAsLong(Events.DTSTART))
        // The event goes into the calendar the provider's query returned.
        assertEquals(7L, event.getAsLong(Events.CALENDAR_ID))
    }

    /** Steht für den Kalender des Geräts: ein sichtbarer primärer Kalender (ID 7), Events werden gesammelt. */
    class Calendar : ContentProvider() {
        val events = mutableListOf<ContentValues>()
        override fun onCreate() = true
        /**
         * Every query, whatever its URI or selection, answers with the single row 7, 1 in the
         * requested columns.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(p).apply { addRow(arrayOf(7L, 1)) }
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            events += values!!
            // The returned URI ends in the 1-based event count, e.g. /1 after the first insert.
            return ContentUris.withAppendedId(uri, events.size.toLong())
        }
        override fun getType(uri: Uri): String? = null
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    }
}
