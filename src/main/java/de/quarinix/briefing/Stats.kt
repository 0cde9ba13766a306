package de.quarinix.briefing

/** Aufgabenstatistik: offene, erledigte und Serie in Tagen. */
data class Stats(
    val open: Int,
    val done: Int,
    val streakDays: Int
)
