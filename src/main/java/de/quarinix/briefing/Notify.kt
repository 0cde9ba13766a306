/*
 * Builds and posts the app's notifications: reminders with three reply buttons, a completion
 * message, a prompt to set an alarm, and new-briefing notices. Every post first goes through
 * manager, which creates its channel with high importance. Notification ids are the hashCode of
 * the reminder, action or briefing id, so posting again for the same id replaces the earlier
 * notification and cancelReminder can remove a reminder by its id. The completion message uses one
 * fixed id.
 */
package de.quarinix.briefing

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat

/** Alle Benachrichtigungen der App; die Kanäle werden bei Bedarf angelegt. */
object Notify {
    private const val CH_REMINDERS = "reminders"
    private const val CH_BRIEFING = "briefing"
    private const val CELEBRATION_ID = 1

    /**
     * Creating a channel that already exists does not reset settings the user changed, so this
     * runs before every notify to make sure the channel exists on first use.
     */
    private fun manager(context: Context, channel: String, name: String): NotificationManager {
        val nm = context.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(channel, name, NotificationManager.IMPORTANCE_HIGH))
        return nm
    }

    /**
     * FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same request
     * code, so a repost carries the current data.
     */
    private fun flags() = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT

    /** Erinnerung mit den Antworten Okay (ack), Erledigt (done) und Später (snooze). */
    fun postReminder(context: Context, r: Reminder) {
        val builder = NotificationCompat.Builder(context, CH_REMINDERS)
            .setSmallIcon(R.drawable.ic_nav_tasks)
            .setContentTitle(r.taskTitle.ifBlank { TimeOptions.tierLabel(r.tier) })
            .setContentText(r.message)
            .setAutoCancel(true)
        listOf("ack" to "Okay", "done" to "Erledigt", "snooze" to "Später").forEach { (action, label) ->
            val intent = Intent(context, ReminderActionReceiver::class.java)
                .setAction("de.quarinix.briefing.REMINDER_$action")
                .putExtra("reminder_id", r.id)
                .putExtra("action", action)
            // The request code differs per reminder and action, e.g. "r1ack" and "r1done" hash
            // differently, so each button keeps its own PendingIntent.
            val pi = PendingIntent.getBroadcast(context, (r.id + action).hashCode(), intent, flags())
            builder.addAction(0, label, pi)
        }
        // The id is r.id.hashCode(), the same value cancelReminder cancels.
        manager(context, CH_REMINDERS, "Erinnerungen").notify(r.id.hashCode(), builder.build())
    }

    fun cancelReminder(context: Context, reminderId: String) {
        context.getSystemService(NotificationManager::class.java).cancel(reminderId.hashCode())
    }

    fun postCelebration(context: Context) {
        val n = NotificationCompat.Builder(context, CH_REMINDERS)
            .setSmallIcon(R.drawable.ic_nav_tasks)
            .setContentTitle("Geschafft! 🎉")
            .setContentText("Stark gemacht 💕")
            .setAutoCancel(true)
            .build()
        // With the fixed id 1, a second celebration replaces the first instead of stacking.
        manager(context, CH_REMINDERS, "Erinnerungen").notify(CELEBRATION_ID, n)
    }

    /** Geräteaktion "wecker": Tippen öffnet [WeckerActivity], die den Wecker stellt. */
    fun postWeckerAction(context: Context, action: DeviceAction) {
        val intent = Intent(context, WeckerActivity::class.java)
            .putExtra("action_id", action.id)
            .putExtra("time", action.time)
            .putExtra("label", action.label)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The text shows the time as HH:mm when Wecker.parseHourMinute returns a pair, e.g. (7, 5)
        // gives "07:05", and otherwise the raw time string; trim removes the trailing space when
        // the label is empty.
        val n = NotificationCompat.Builder(context, CH_REMINDERS)
            .setSmallIcon(R.drawable.ic_nav_chat)
            .setContentTitle("Wecker stellen ⏰")
            .setContentText("${Wecker.parseHourMinute(action.time)?.let { "%02d:%02d".format(it.first, it.second) } ?: action.time} ${action.label}".trim())
            .setContentIntent(PendingIntent.getActivity(context, action.id.hashCode(), intent, flags()))
            .setAutoCancel(true)
            .build()
        manager(context, CH_REMINDERS, "Erinnerungen").notify(action.id.hashCode(), n)
    }

    /** Neues Briefing: Tippen öffnet die App auf diesem Briefing (Extra `briefing_id`; läuft sie schon, über onNewIntent). */
    fun postBriefing(context: Context, id: String, title: String, summary: String) {
        // A launcher intent limited to this package; CLEAR_TOP with SINGLE_TOP lets a running
        // MainActivity get the extra through onNewIntent instead of starting a new one.
        val intent = Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(context.packageName)
            .putExtra("briefing_id", id)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val n = NotificationCompat.Builder(context, CH_BRIEFING)
            .setSmallIcon(R.drawable.ic_nav_briefing)
            .setContentTitle(title)
            .setContentText(summary)
            .setStyle(NotificationCompat.BigTextStyle().bigText(summary))
            .setContentIntent(PendingIntent.getActivity(context, id.hashCode(), intent, flags()))
            .setAutoCancel(true)
            .build()
        // Reposting the same briefing id replaces its notification.
        manager(context, CH_BRIEFING, "Briefing").notify(id.hashCode(), n)
    }
}
