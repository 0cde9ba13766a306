/*
 * Immutable record with the same fields as BriefingDetail except markdown; totalUsd may be null.
 */
package de.quarinix.briefing

data class BriefingMeta(
    val id: String,
    val title: String,
    val totalUsd: Double?,
)
