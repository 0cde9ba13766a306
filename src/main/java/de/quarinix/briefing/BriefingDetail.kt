/*
 * Immutable record of id, title and markdown body, where totalUsd may be null.
 */
package de.quarinix.briefing

data class BriefingDetail(
    val id: String,
    val title: String,
    val totalUsd: Double?,
    val markdown: String,
)
