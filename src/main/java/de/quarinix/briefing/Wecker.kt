package de.quarinix.briefing

import android.content.Context
import android.content.Intent
import android.provider.AlarmClock
import android.util.Log

object Wecker {
    /**
     * Parst die reine Uhrzeit aus einem ISO-Datum ("2026-07-02T07:30:00").
     * Null bei leerer/ungültiger Eingabe.
     */
    fun parseHourMinute(isoDateTime: String): Pair<Int, Int>? = try {
        val timePart = isoDateTime.substringAfter('T')
        val hour = timePart.substring(0, 2).toInt()
        val minute = timePart.substring(3, 5).toInt()
        if (hour in 0..23 && minute in 0..59) hour to minute else null
    } catch (_: Exception) {
        null
    }

    /**
     * Uhrzeit direkt am Geraete-Wecker setzen (SET_ALARM, ohne Oberflaeche).
     * Gibt false zurueck, wenn die Zeit unlesbar ist oder keine Wecker-App verfuegbar ist.
     */
    fun set(context: Context, isoDateTime: String, label: String): Boolean {
        val hm = parseHourMinute(isoDateTime)
        if (hm == null) {
            Log.w("Wecker", "unparseable time: '$isoDateTime'")
            return false
        }
        val (hour, minute) = hm
        val intent = Intent(AlarmClock.ACTION_SET_ALARM).apply {
            putExtra(AlarmClock.EXTRA_HOUR, hour)
            putExtra(AlarmClock.EXTRA_MINUTES, minute)
            putExtra(AlarmClock.EXTRA_MESSAGE, label)
            putExtra(AlarmClock.EXTRA_SKIP_UI, true)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return try {
            context.startActivity(intent)
            Log.i("Wecker", "SET_ALARM sent: $hour:$minute '$label'")
            true
        } catch (e: Exception) {
            Log.w("Wecker", "no clock app available", e)
            false
        }
    }
}
