/*
 * Pairs each navigation tab with its display label and drawable resource id; declaration order
 * sets each tab's ordinal.
 */
package de.quarinix.briefing.ui

import androidx.annotation.DrawableRes
import de.quarinix.briefing.R

/** Tabs der Hauptnavigation. */
enum class Tab(val label: String, @DrawableRes val icon: Int) {
    CHAT("Chat", R.drawable.ic_nav_chat),
    TASKS("Aufgaben", R.drawable.ic_nav_tasks),
    BRIEFING("Briefing", R.drawable.ic_nav_briefing),
}
