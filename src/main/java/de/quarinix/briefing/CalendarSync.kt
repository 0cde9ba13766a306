/*
 * Mirrors open appointment tasks with a deadline into the device calendar. syncAppointments needs
 * write-calendar permission and a visible calendar, and filters tasks through selectUnsynced
 * against the IDs read by syncedIds. It inserts one event for each remaining task, and each
 * successful insert stores the task ID with its event ID in private preferences so later runs skip
 * that task.
 */
package de.quarinix.briefing

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CalendarContract
import android.util.Log
import androidx.core.content.ContextCompat
import java.util.TimeZone

/**
 * Spiegelt Termine mit Uhrzeit in den Geräte-Kalender-Provider: dieselbe DTSTART-Zeit wie der
 * Alarm (`Alarms.dueMillis`); die Sync-Zuordnung Aufgaben-ID → Event-ID liegt lokal in SharedPrefs.
 */
object CalendarSync {

  /**
   * syncedIds treats every key in this preferences file as a synced task ID.
   */
  private const val PREFS = "calendar_sync"
  private const val HOUR_MILLIS = 60L * 60 * 1000
  private const val TAG = "CalendarSync"

  fun hasPermission(context: Context): Boolean =
      ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) ==
          PackageManager.PERMISSION_GRANTED

  /** Reine Auswahl-Logik: offene Termine mit Uhrzeit, die noch nicht synchronisiert sind. */
  fun selectUnsynced(tasks: List<Task>, syncedIds: Set<String>): List<Task> =
      tasks.filter {
        // A task whose ID is already stored is dropped even if its title or deadline has changed
        // since.
        it.kind == "appointment" && it.deadline != null && it.status == "open" && it.id !in syncedIds
      }

  /** Bereits synchronisierte Aufgaben-IDs. */
  fun syncedIds(context: Context): Set<String> =
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).all.keys.toSet()

  /** Legt für alle noch nicht synchronisierten offenen Termine ein Kalender-Event an. */
  fun syncAppointments(context: Context, tasks: List<Task>) {
    if (!hasPermission(context)) {
      Log.i(TAG, "no calendar permission — skipping")
      return
    }
    // Without a visible calendar nothing is marked, so the tasks are tried again on the next call.
    val calendarId = primaryCalendarId(context) ?: return
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    for (task in selectUnsynced(tasks, syncedIds(context))) {
      // The assertion relies on selectUnsynced keeping only tasks with a deadline; a null from
      // dueMillis leaves the task unsynced.
      val start = Alarms.dueMillis(task.deadline!!) ?: continue
      val values =
          ContentValues().apply {
            put(CalendarContract.Events.CALENDAR_ID, calendarId)
            put(CalendarContract.Events.TITLE, task.title)
            put(CalendarContract.Events.DESCRIPTION, "Aus almoa 💕")
            put(CalendarContract.Events.DTSTART, start)
            // Events get a fixed one-hour length, so a 9:00 start ends at 10:00.
            put(CalendarContract.Events.DTEND, start + HOUR_MILLIS)
            put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
          }
      try {
        val uri = context.contentResolver.insert(CalendarContract.Events.CONTENT_URI, values)
        if (uri != null) {
          // Only a non-null URI marks the task as synced; a failed insert is tried again on a
          // later call.
          prefs.edit().putString(task.id, uri.lastPathSegment).apply()
          Log.i(TAG, "calendar event for ${task.title}")
        }
      } catch (e: Exception) {
        Log.w(TAG, "calendar insert failed for ${task.id}", e)
      }
    }
  }

  /** Primärer sichtbarer Kalender, sonst der erste sichtbare. */
  private fun primaryCalendarId(context: Context): Long? {
    val projection =
        arrayOf(CalendarContract.Calendars._ID, CalendarContract.Calendars.IS_PRIMARY)
    return try {
      context.contentResolver
          .query(CalendarContract.Calendars.CONTENT_URI, projection,
              "${CalendarContract.Calendars.VISIBLE} = 1", null, null)
          ?.use { cursor ->
            var fallback: Long? = null
            // The first row flagged primary wins; otherwise the first visible row read is
            // returned, and no rows give null.
            while (cursor.moveToNext()) {
              val id = cursor.getLong(0)
              if (fallback == null) fallback = id
              if (cursor.getInt(1) == 1) return@use id
            }
            fallback
          }
    } catch (e: Exception) {
      // A failed query yields null, which makes syncAppointments skip the whole run.
      Log.w(TAG, "calendar query failed", e)
      null
    }
  }
}
