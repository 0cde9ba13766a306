/*
 * Shared UI pieces: annotated turns Markdown spans into styled text, ChatBubble, StatPill and
 * TaskCard lay out a message, a figure and an open task, and openCustomTab hands a URL to the
 * browser. The composables keep no state of their own. Each one takes plain data, and TaskCard
 * also takes four callbacks, so the caller decides what its done, alarm, split and reminder
 * buttons do.
 */
package de.quarinix.briefing.ui

import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

import de.quarinix.briefing.ChatMsg
import de.quarinix.briefing.MdSpan
import de.quarinix.briefing.Task

/** Markdown-Stücke als Text; fette Stücke in Fettdruck. */
fun annotated(spans: List<MdSpan>): AnnotatedString = buildAnnotatedString {
    // Spans are appended in list order; bold ones get weight W800, heavier than FontWeight.Bold
    // (W700), and the rest keep the surrounding style.
    spans.forEach { span ->
        if (span.bold) withStyle(SpanStyle(fontWeight = FontWeight.W800)) { append(span.text) } else append(span.text)
    }
}

/** Eine Chat-Blase: eigene Nachrichten rechts, die der Assistentin links. */
@Composable
fun ChatBubble(msg: ChatMsg) {
    // Only the exact role "user" counts as one's own message; any other role is drawn on the left
    // in the assistant's colour.
    val mine = msg.role == "user"
    // Inside the full-width Box, the alignment pushes the bubble, which is at most 300 dp wide, to
    // the right or the left edge.
    Box(Modifier.fillMaxWidth().padding(vertical = 4.dp), contentAlignment = if (mine) Alignment.CenterEnd else Alignment.CenterStart) {
        Column(
            Modifier.widthIn(max = 300.dp)
                .background(if (mine) Palette.Blush else Palette.WarmWhite, MaterialTheme.shapes.medium)
                .padding(horizontal = 14.dp, vertical = 10.dp),
        ) {
            Text(msg.content, style = MaterialTheme.typography.bodyMedium)
            // Each marker gets its own small line below the content.
            msg.markers.forEach { Text(it, style = MaterialTheme.typography.labelSmall) }
        }
    }
}

/** Kleine Kennzahl mit Beschriftung. */
@Composable
fun StatPill(label: String, value: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, style = MaterialTheme.typography.titleMedium)
        Text(label, style = MaterialTheme.typography.labelSmall)
    }
}

/** Eine offene Aufgabe mit ihren Aktionen. */
@Composable
fun TaskCard(task: Task, onDone: () -> Unit, onAlarm: () -> Unit, onSplit: () -> Unit, onReminders: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp),
        shape = MaterialTheme.shapes.medium,
        colors = CardDefaults.cardColors(containerColor = Palette.WarmWhite),
    ) {
        Column(Modifier.padding(start = 16.dp, top = 12.dp, end = 8.dp)) {
            Text(task.title, style = MaterialTheme.typography.titleMedium)
            // A null deadline and blank notes are left out, so the card shrinks instead of showing
            // empty rows.
            task.deadline?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            if (task.notes.isNotBlank()) Text(task.notes, style = MaterialTheme.typography.bodyMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                TextButton(onClick = onDone) { Text("Erledigt ✓") }
                TextButton(onClick = onAlarm) { Text("Wecker ⏰") }
                TextButton(onClick = onSplit) { Text("Zerlegen") }
                TextButton(onClick = onReminders) { Text("Erinnerungen") }
            }
        }
    }
}

/** Öffnet [url] in einem Custom Tab. */
fun openCustomTab(context: Context, url: String) {
    // Uri.parse does not check the string, so the URL opens as given, with the default Custom Tab
    // settings.
    CustomTabsIntent.Builder().build().launchUrl(context, Uri.parse(url))
}
