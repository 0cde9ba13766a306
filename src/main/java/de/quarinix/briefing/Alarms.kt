package de.quarinix.briefing

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * Verdrahtung der Erinnerungen mit `AlarmManager`: ein Pending-Intent pro Erinnerung,
 * Abgleich über [cancelAll]/[schedule].
 *
 * Wo exakte Weckzeiten nicht erlaubt sind, fällt das Verdrahten auf `AlarmManager.set`
 * zurück.
 */
object Alarms {

  fun canScheduleExact(context: Context): Boolean {
    val am = context.getSystemService(AlarmManager::class.java)
    return am.canScheduleExactAlarms()
  }

  /** Nächster nativer Weckzeitpunkt (`AlarmManager.getNextAlarmClock`) als ISO-Zeit, `""` wenn keiner anliegt. */
  fun nextAlarmClockIso(context: Context): String {
    val clock = context.getSystemService(AlarmManager::class.java).nextAlarmClock ?: return ""
    // Dropping nanos keeps the string free of fractional seconds, e.g. "…T07:30" or "…T07:30:15".
    return Instant.ofEpochMilli(clock.triggerTime)
      .atZone(ZoneId.systemDefault())
      .toLocalDateTime()
      .withNano(0)
      .toString()
  }

  /** Millisekunden eines ISO-Zeitstempels (in Systemzeitzone), null wenn unparsbar. */
  fun dueMillis(dueAtIso: String): Long? = try {
    // Local time without offset. In a DST gap java.time shifts it forward, and in an overlap it
    // takes the earlier offset.
    LocalDateTime.parse(dueAtIso).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
  } catch (_: Exception) {
    null
  }

  /**
   * Reine Terminwahl: nur zukünftige, noch nicht ausgelöste Erinnerungen mit parsbarem
   * Zeitstempel. Vergangenes wird nie zurück-verdrahtet.
   */
  fun selectSchedulable(
    reminders: List<Reminder>,
    firedKeys: Set<String>,
    nowMillis: Long,
  ): List<Reminder> =
    reminders.filter { r ->
      ReminderStore.firedKey(r) !in firedKeys &&
        (dueMillis(r.dueAt) ?: 0L) > nowMillis
    }

  /**
   * Reine Terminwahl: verpasste Erinnerungen - noch nicht ausgelöst, Fälligkeit liegt in
   * der Vergangenheit. Unparsbare Zeiten zählen als nicht überfällig.
   */
  fun selectOverdue(
    reminders: List<Reminder>,
    firedKeys: Set<String>,
    nowMillis: Long,
  ): List<Reminder> =
    reminders.filter { r ->
      ReminderStore.firedKey(r) !in firedKeys &&
        (dueMillis(r.dueAt) ?: Long.MAX_VALUE) <= nowMillis
    }

  /** Verdrahtet [reminders]; bereits ausgelöste ([firedKeys]) und vergangene werden übersprungen. */
  fun schedule(
    context: Context,
    reminders: List<Reminder>,
    firedKeys: Set<String>,
  ) {
    val am = context.getSystemService(AlarmManager::class.java)
    val exact = canScheduleExact(context)
    // One timestamp for the whole run, so every reminder is judged against the same now.
    val now = System.currentTimeMillis()
    for (r in selectSchedulable(reminders, firedKeys, now)) {
      // Unreachable for unparsable times, since selectSchedulable already drops them (0 is never
      // after now). This only unwraps the nullable value.
      val triggerAt = dueMillis(r.dueAt) ?: continue
      val pi = pendingIntent(context, r)
      if (exact) {
        // Allow-while-idle fires even in Doze. The plain set below may be deferred and batched by
        // the system.
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
      } else {
        am.set(AlarmManager.RTC_WAKEUP, triggerAt, pi)
      }
    }
  }

  /** Nimmt alle (vermutlich bestehenden) Verdrahtungen von [reminders] zurück. */
  fun cancelAll(context: Context, reminders: List<Reminder>) {
    val am = context.getSystemService(AlarmManager::class.java)
    reminders.forEach { am.cancel(pendingIntent(context, it)) }
  }

  private fun pendingIntent(context: Context, r: Reminder): PendingIntent =
    PendingIntent.getBroadcast(
      context,
      r.id.hashCode(), // stabile Identität je Erinnerung
      Intent(context, AlarmReceiver::class.java)
        .setAction("de.quarinix.briefing.REMINDER")
        .putExtra("reminder_id", r.id),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
}
