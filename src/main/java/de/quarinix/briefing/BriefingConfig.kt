/*
 * Immutable value grouping topic and source lists with time and style strings; equality compares
 * all four fields.
 */
package de.quarinix.briefing

data class BriefingConfig(
    val topics: List<String>,
    val sources: List<String>,
    val time: String,
    val style: String,
)
