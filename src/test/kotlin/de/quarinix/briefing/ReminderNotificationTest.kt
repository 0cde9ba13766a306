/*
 * Calls AlarmReceiver and ReminderActionReceiver directly with the application context, without
 * AppRule or a server. The alarm test shows that a reminder is posted once per alarm. The answer
 * test shows that "done" replaces the notification with a confirmation and enqueues one AckWorker.
 */
package de.quarinix.briefing

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReminderNotificationTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val nm = ctx.getSystemService(NotificationManager::class.java)
    private val reminder = Reminder("r1", "t1", "2030-01-01T08:00:00", "nudge", "Zeit fürs Wasser", "Wasser trinken", "normal")

    @Test
    fun alarmPostsReminderOnce() {
        // The receiver looks up the reminder by id in the store, so it has to be saved first.
        ReminderStore(ctx).save(listOf(reminder))
        val alarm = Intent(ctx, AlarmReceiver::class.java).putExtra("reminder_id", "r1")
        AlarmReceiver().onReceive(ctx, alarm)
        val posted = shadowOf(nm).allNotifications.single()
        assertEquals(listOf("Okay", "Erledigt", "Später"), posted.actions.map { it.title.toString() })
        nm.cancelAll()
        // The same alarm again posts nothing, even after the first notification was cleared.
        AlarmReceiver().onReceive(ctx, alarm)
        assertEquals(0, shadowOf(nm).allNotifications.size)
    }

    @Test
    fun doneAnswerRemovesNotificationAndReportsIt() {
        // Sets up the test WorkManager that the done answer enqueues AckWorker on.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx)
        Notify.postReminder(ctx, reminder)
        ReminderActionReceiver().onReceive(ctx, Intent().putExtra("reminder_id", "r1").putExtra("action", "done"))
        val left = shadowOf(nm).allNotifications
        // The reminder notification is replaced by a single confirmation with this title.
        assertEquals(listOf("Geschafft! 🎉"), left.map { it.extras.getString("android.title") })
        assertEquals(1, WorkManager.getInstance(ctx).getWorkInfosByTag(AckWorker::class.java.name).get().size)
    }
}
