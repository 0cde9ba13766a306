package de.quarinix.briefing

/** Eine Chat-Nachricht. */
data class ChatMsg(val role: String, val content: String, val markers: List<String> = emptyList())
