package de.quarinix.briefing

/** Eine Geräteaktion aus dem Backend. */
data class DeviceAction(val id: String, val kind: String, val time: String, val label: String)
