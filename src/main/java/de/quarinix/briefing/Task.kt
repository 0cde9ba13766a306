/*
 * Holds one task record as plain values; dates, status and repeat are strings, and optional fields
 * default to empty, null or zero.
 */
package de.quarinix.briefing

data class Task(
    val id: String,
    val title: String,
    val notes: String,
    val kind: String,
    val deadline: String?,
    val importance: String,
    val status: String,
    val createdAt: String = "",
    val nextDue: String? = null,
    val repeat: String = "",
    val reminderCount: Int = 0,
)
