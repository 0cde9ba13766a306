/*
 * Renders a settings block inside a lazy list item: a name field, a row of three tone chips, save
 * and cancel buttons, and a closing notice. Name and tone live in MutableState owned by the
 * caller, so edits recompose at once but persist nothing until Save. Save first writes both values
 * to Settings, then sends them to the server in a coroutine on the given scope, shows a snackbar
 * for success or failure, and only then calls onDone.
 */
package de.quarinix.briefing.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import de.quarinix.briefing.Settings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Einstellungen: Name der Assistentin und Ton, lokal gespeichert und an den Server gesendet.
internal class AppSettingsScreenClosure3x1x2(
    private val name: MutableState<String>,
    private val tone: MutableState<String>,
    private val settings: Settings,
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
    private val onDone: () -> Unit,
) {

    @Composable
    operator fun invoke(item: LazyItemScope) {
        Text(
            "DEINE ASSISTENTIN",
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.padding(top = 8.dp, bottom = 8.dp),
        )
        // Every keystroke goes straight into the shared name state, with no trimming or empty
        // check, so an empty name reaches Settings and the server unchanged.
        OutlinedTextField(
            value = name.value,
            onValueChange = { name.value = it },
            label = { Text("Name") },
            shape = MaterialTheme.shapes.small,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(10.dp))
        Text("Ton", style = MaterialTheme.typography.titleMedium)
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each pair is a stored key and its label. A chip is selected when tone equals its
            // key, so a tone outside these three leaves no chip selected. Tapping the second chip
            // stores "warm".
            listOf(
                "bff" to "BFF 💕",
                "warm" to "Warm & direkt",
                "professional" to "Professionell",
            ).forEach { (key, label) ->
                FilterChip(
                    selected = tone.value == key,
                    onClick = { tone.value = key },
                    label = { AppSettingsScreenClosure3x1x2x2x1x2(label)() },
                    shape = RoundedCornerShape(999.dp),
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = Palette.Cocoa,
                        selectedLabelColor = Palette.Cream,
                    ),
                    border = FilterChipDefaults.filterChipBorder(
                        enabled = true, selected = tone.value == key,
                        borderColor = Palette.Blush, borderWidth = 2.dp,
                    ),
                )
            }
        }
        Spacer(Modifier.height(20.dp))
        // Erst lokal übernehmen, dann an den Server senden; bei Fehler bleibt die lokale Einstellung.
        val save: () -> Unit = {
            settings.assistantName = name.value
            settings.tone = tone.value
            scope.launch {
                // The request reads name.value and tone.value again when the coroutine runs, not
                // the values that were just written to Settings.
                try {
                    settings.api().savePrefs(name.value, tone.value)
                    snackbar.showSnackbar("Gespeichert 💕")
                } catch (e: Exception) {
                    // Any Exception from the request lands here, and the values already written to
                    // Settings stay in place.
                    snackbar.showSnackbar("Lokal gespeichert — Server gerade nicht erreichbar 🧸")
                }
                // showSnackbar suspends until the snackbar is dismissed, so onDone waits for it on
                // both paths.
                onDone()
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Button(
                onClick = save,
            ) { Text("Speichern") }
            // Cancel leaves Settings untouched, but the edited states keep their values unless the
            // caller resets them.
            TextButton(onClick = onDone) { Text("Abbrechen") }
        }
        Spacer(Modifier.height(24.dp))
        Text(
            "almoa ist eine KI — und sagt dir das auch.",
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(24.dp))
    }
}
