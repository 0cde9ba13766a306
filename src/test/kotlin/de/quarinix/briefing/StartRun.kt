/*
 * Launches MainActivity against app.backend seeded with an appointment task and its reminder, a
 * briefing and a chat greeting, waits for the first screen and prints every text on it. The system
 * property onboarded picks the chat screen when it is "true" and onboarding otherwise.
 */
package de.quarinix.briefing

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Startlauf (README): MainActivity in Robolectric gegen den befüllten Stand-in; druckt, was der erste Bildschirm zeigt. */
@RunWith(RobolectricTestRunner::class)
class StartRun {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val compose = app.composeRule()

    @Test
    fun start() {
        val b = app.backend
        b.addReminder(b.addTask("Zahnarzt", "appointment", "2030-01-02T10:00:00"), "2030-01-02T09:00:00")
        b.addBriefing("Dein Morgen", "# Guten Morgen\n- Sonne, 21 Grad")
        b.chat += JSONObject().put("role", "assistant").put("content", "Hallo, ich bin almoa 💕")
        val onboarded = System.getProperty("onboarded") == "true"
        app.launch(onboarded)
        compose.await(if (onboarded) "Hallo, ich bin almoa 💕" else "Los geht's")
        // Walks each root's semantics tree level by level: generateSequence yields the children of
        // the previous level until a level is empty, flatten joins the levels, and every node's
        // Text values are collected.
        val texts = compose.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
            generateSequence(listOf(root)) { nodes -> nodes.flatMap { it.children }.takeIf { it.isNotEmpty() } }.flatten()
        }.flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }
        println("Erster Bildschirm:\n" + texts.joinToString("\n") { "  $it" })
    }
}
