package de.quarinix.briefing

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

object TimeOptions {
    private val ISO = DateTimeFormatter.ISO_LOCAL_DATE_TIME

    private fun parse(nowIso: String): LocalDateTime = LocalDateTime.parse(nowIso)

    /** nowIso + 1 Stunde, Sekunden auf 0 ("In 1 Stunde"). */
    fun plusOneHour(nowIso: String): String =
        parse(nowIso).plusHours(1).withSecond(0).format(ISO)

    /** Morgen 09:00 ("Morgen früh" — Morgen = nowIso Datum + 1 Tag). */
    fun tomorrowMorning(nowIso: String): String =
        parse(nowIso).plusDays(1).withHour(9).withMinute(0).withSecond(0)
            .format(ISO)

    /**
     * Heute 19:00, oder Fallback Morgen 19:00 wenn 19:00 bereits vorbei ist.
     */
    fun evening(nowIso: String): String {
        val now = parse(nowIso)
        val todayEvening = now.withHour(19).withMinute(0).withSecond(0)
        val target = if (todayEvening.isAfter(now)) todayEvening else todayEvening.plusDays(1)
        return target.format(ISO)
    }

    /** tier → deutsche Anzeige ("Stups"/"Vorbereitung"/"Aufwärmen"/...); Unbekanntes bleibt unverändert. */
    fun tierLabel(tier: String): String = when (tier) {
        "checkin" -> "Check-in"
        "nudge" -> "Stups"
        "prep" -> "Vorbereitung"
        "warmup" -> "Aufwärmen"
        "nag" -> "Dranbleiben"
        else -> tier
    }
}
