/*
 * Holds a chat reply with its action count and optional markers.
 */
package de.quarinix.briefing

data class ChatResult(val reply: String, val actionCount: Int, val markers: List<String> = emptyList())
