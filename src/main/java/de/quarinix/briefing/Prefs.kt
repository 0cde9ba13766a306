package de.quarinix.briefing

/** Assistant personalisation. */
data class Prefs(
  val assistantName: String,
  val tone: String,
)
