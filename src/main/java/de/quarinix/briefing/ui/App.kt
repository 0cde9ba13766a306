/*
 * Compose screens of the app: a root that shows onboarding until it is finished, then switches
 * between chat, tasks and briefings tabs and a settings view, with a payment sheet and an update
 * dialog on top. The screens get the root's Settings and call settings.api() for server data
 * inside LaunchedEffect, mostly catching failures so the UI falls back to an empty list, null or a
 * snackbar. Reloads are driven by integer counters that the effects are keyed on: an action
 * increments the counter and the effect runs again. A payment-required result is passed upward
 * through onPaymentRequired, which sets the root's payment state and opens PaywallSheet.
 */
package de.quarinix.briefing.ui

import android.app.TimePickerDialog
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import de.quarinix.briefing.Alarms
import de.quarinix.briefing.AppVersionInfo
import de.quarinix.briefing.BillingStatus
import de.quarinix.briefing.BriefingDetail
import de.quarinix.briefing.BriefingMeta
import de.quarinix.briefing.BuildConfig
import de.quarinix.briefing.ChatMsg
import de.quarinix.briefing.Markdown
import de.quarinix.briefing.PaymentInfo
import de.quarinix.briefing.Reminder
import de.quarinix.briefing.Settings
import de.quarinix.briefing.Stats
import de.quarinix.briefing.SyncWorker
import de.quarinix.briefing.Task
import de.quarinix.briefing.TimeOptions
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

/** Wurzel: Onboarding, bis es erledigt ist, danach die drei Tabs; dazu Paywall und Update-Hinweis. */
@Composable
fun AlmoaApp(openBriefing: String?) {
    val context = LocalContext.current
    // Remembered, so one Settings object lives across recompositions and is handed to every screen
    // below.
    val settings = remember { Settings(context) }
    // Read from settings only once; after that only the onboarding callback switches it.
    var onboarded by remember { mutableStateOf(settings.onboarded) }
    // Non-null opens PaywallSheet; screens report a payment-required result through
    // onPaymentRequired, which sets it.
    var payment by remember { mutableStateOf<PaymentInfo?>(null) }
    val onPaymentRequired: (PaymentInfo) -> Unit = { payment = it }
    var update by remember { mutableStateOf<AppVersionInfo?>(null) }
    // Keyed on Unit, so it runs once per entry into composition; MainActivity's key(openBriefing)
    // makes a new briefing id run it again.
    LaunchedEffect(Unit) {
        try {
            // update is set only when requiresUpdate is true for this build's VERSION_CODE; if the
            // request throws, it stays null.
            settings.api().appVersion().takeIf { it.requiresUpdate(BuildConfig.VERSION_CODE) }?.let { update = it }
        } catch (_: Exception) { /* ohne Server kein Hinweis */ }
    }
    if (!onboarded) {
        OnboardingScreen(settings) { onboarded = true }
    } else {
        // Starts on BRIEFING when launched with a briefing id, otherwise on CHAT; being
        // remembered, it changes afterwards only by tapping a tab.
        var tab by remember { mutableStateOf(if (openBriefing != null) Tab.BRIEFING else Tab.CHAT) }
        var showSettings by remember { mutableStateOf(false) }
        val snackbar = remember { SnackbarHostState() }
        Scaffold(
            topBar = {
                Row(Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 20.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(wordmark(), style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
                    TextButton(onClick = { showSettings = !showSettings }) { Text(if (showSettings) "Zurück" else "Einstellungen") }
                }
            },
            bottomBar = {
                NavigationBar {
                    // Tapping any tab also closes settings, and a tab shows as selected only while
                    // settings is closed.
                    Tab.entries.forEach { t ->
                        NavigationBarItem(
                            selected = tab == t && !showSettings,
                            onClick = { tab = t; showSettings = false },
                            icon = { Icon(painterResource(t.icon), contentDescription = null) },
                            label = { Text(t.label) },
                        )
                    }
                }
            },
            snackbarHost = { SnackbarHost(snackbar) },
        ) { padding ->
            Box(Modifier.padding(padding)) {
                // Settings is drawn in place of the selected tab, which keeps its value while
                // settings is open.
                when {
                    showSettings -> SettingsScreen(settings, snackbar) { showSettings = false }
                    tab == Tab.CHAT -> ChatScreen(settings, snackbar, onPaymentRequired)
                    tab == Tab.TASKS -> TasksScreen(settings, snackbar, onPaymentRequired)
                    else -> BriefingScreen(settings, openBriefing)
                }
            }
        }
    }
    // Drawn after the onboarding/tabs branch so the sheet and the dialog sit above either;
    // dismissing sets the state back to null.
    payment?.let { PaywallSheet(settings, it) { payment = null } }
    // The download button clears the dialog, then opens downloadUrl with a view intent.
    update?.let { info ->
        AlertDialog(
            onDismissRequest = { update = null },
            title = { Text("Neue Version") },
            text = { Text("Es gibt eine neue Version von almoa.") },
            confirmButton = {
                TextButton(onClick = {
                    update = null
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.downloadUrl)))
                }) { Text("Herunterladen") }
            },
            dismissButton = { TextButton(onClick = { update = null }) { Text("Später") } },
        )
    }
}

/**
 * The tone chips store a key (bff, warm or professional) and start on warm.
 */
@Composable
fun OnboardingScreen(settings: Settings, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf("") }
    val tone = remember { mutableStateOf("warm") }
    val life = remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(wordmark(), style = MaterialTheme.typography.headlineSmall)
        Text("Schön, dass du da bist 💕", style = CaveatStyle)
        OutlinedTextField(name.value, { name.value = it }, label = { Text("Wie soll ich heißen?") }, modifier = Modifier.fillMaxWidth())
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf("bff" to "BFF 💕", "warm" to "Warm & direkt", "professional" to "Professionell").forEach { (key, label) ->
                FilterChip(selected = tone.value == key, onClick = { tone.value = key }, label = { Text(label) })
            }
        }
        OutlinedTextField(life.value, { life.value = it }, label = { Text("Erzähl mir von dir") }, modifier = Modifier.fillMaxWidth())
        // The launched block gets the state holders themselves, not their values, so it reads what
        // is in them when it runs.
        Button(onClick = { scope.launch(block = AppOnboardingScreenClosure1x4x1x1(settings, onDone, name, tone, life)) }) { Text("Los geht's") }
    }
}

/**
 * History is loaded once; a sent message is appended locally before any network call.
 */
@Composable
fun ChatScreen(settings: Settings, snackbar: SnackbarHostState, onPaymentRequired: (PaymentInfo) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val messages = remember { mutableStateOf<List<ChatMsg>>(emptyList()) }
    val sending = remember { mutableStateOf(false) }
    var text by remember { mutableStateOf("") }
    LaunchedEffect(Unit) {
        // If loading fails the list stays empty.
        try { messages.value = settings.api().chatHistory() } catch (_: Exception) { /* leerer Verlauf */ }
    }
    Column(Modifier.fillMaxSize()) {
        LazyColumn(Modifier.weight(1f).padding(horizontal = 16.dp)) {
            // Rows are built by index from the current list.
            items(messages.value.size) { AppChatScreenClosure3x1x1x1(messages)(this, it) }
        }
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(text, { text = it }, placeholder = { Text("Schreib mir …") }, modifier = Modifier.weight(1f))
            // Trims the text, clears the field, appends the user message and sets sending before
            // launching; the button stays disabled while sending is true or the text is blank, and
            // the launched block receives the same messages and sending states.
            Button(
                enabled = text.isNotBlank() && !sending.value,
                onClick = {
                    val msg = text.trim()
                    text = ""
                    messages.value = messages.value + ChatMsg("user", msg)
                    sending.value = true
                    scope.launch(block = AppChatScreenClosure3x2x2x1x1(settings, msg, ctx, onPaymentRequired, snackbar, messages, sending))
                },
            ) { Text("Senden") }
        }
    }
}

@Composable
fun SettingsScreen(settings: Settings, snackbar: SnackbarHostState, onDone: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf(settings.assistantName) }
    val tone = remember { mutableStateOf(settings.tone) }
    val loadingPortal = remember { mutableStateOf(false) }
    var billing by remember { mutableStateOf<BillingStatus?>(null) }
    LaunchedEffect(Unit) {
        // On failure billing becomes null and the spending lines are hidden.
        billing = try { settings.api().billingStatus() } catch (_: Exception) { null }
    }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 20.dp)) {
        item {
            Card(Modifier.fillMaxWidth().padding(vertical = 8.dp), colors = CardDefaults.cardColors(containerColor = Palette.WarmWhite)) {
                Column(Modifier.padding(16.dp)) {
                    Text("DEIN KONTO", style = MaterialTheme.typography.labelMedium)
                    SignInRow()
                    billing?.let {
                        // %.2f rounds to cents, e.g. 1.5 spent of 5 gives "1.50 € von 5.00 €
                        // verbraucht"; format uses the default locale, so the separator can be a
                        // comma.
                        Text("%.2f € von %.2f € verbraucht".format(it.spentEur, it.freeBudgetEur), style = MaterialTheme.typography.bodyMedium)
                        // subscribed is compared with true, so null counts as no subscription.
                        Text(if (it.subscribed == true) "Abo: ${it.plan}" else "Kein Abo", style = MaterialTheme.typography.bodySmall)
                    }
                    // The button launches with loadingPortal, and its label is drawn from the same
                    // state.
                    TextButton(onClick = { scope.launch(block = AppSettingsScreenClosure3x1x1x2x2x1x1(settings, context, snackbar, loadingPortal)) }) {
                        AppSettingsScreenClosure3x1x1x2x3(loadingPortal)(this)
                    }
                }
            }
        }
        // The profile section gets name and tone states seeded from settings, plus scope, snackbar
        // and onDone.
        item { AppSettingsScreenClosure3x1x2(name, tone, settings, scope, snackbar, onDone)(this) }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PaywallSheet(settings: Settings, info: PaymentInfo, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The reason "monthly_quota" selects the monthly figures and hides the subscribe button; any
    // other reason shows the free-budget figures and the checkout.
    val monthlyQuota = info.reason == "monthly_quota"
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(info.message, style = MaterialTheme.typography.titleLarge)
            Text(
                if (monthlyQuota) "%.2f € von %.2f € in diesem Monat".format(info.spentMonthEur, info.monthlyBudgetEur)
                else "%.2f € von %.2f € Gratis-Budget verbraucht".format(info.spentEur, info.freeBudgetEur),
                style = MaterialTheme.typography.bodyMedium,
            )
            if (!monthlyQuota) {
                Button(onClick = {
                    scope.launch {
                        try {
                            // onDismiss runs only after billingCheckout returns and openCustomTab
                            // has been called with its result.
                            openCustomTab(context, settings.api().billingCheckout("monthly"))
                            onDismiss()
                        } catch (_: Exception) { /* Sheet bleibt offen */ }
                    }
                }) { Text("Abo abschließen") }
            }
            TextButton(onClick = onDismiss) { AppPaywallSheetClosure1x1x3(monthlyQuota)(this) }
        }
    }
}

/** Aufgaben: offene mit Aktionen, darunter die überfälligen, bei denen nachgefragt wird. */
@Composable
fun TasksScreen(settings: Settings, snackbar: SnackbarHostState, onPaymentRequired: (PaymentInfo) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Incrementing refresh makes the loading effect below run again; action closures get this
    // state for that.
    val refresh = remember { mutableIntStateOf(0) }
    val statsState = remember { mutableStateOf<Stats?>(null) }
    val celebrating = remember { mutableStateOf<String?>(null) }
    val editing = remember { mutableStateOf<Task?>(null) }
    val doneDialog = remember { mutableStateOf<Task?>(null) }
    var tasks by remember { mutableStateOf<List<Task>>(emptyList()) }
    // Tasks and stats load in one try: if tasks load and stats fail, the new tasks are still shown
    // and the snackbar appears too.
    LaunchedEffect(refresh.intValue) {
        try {
            val api = settings.api()
            tasks = api.tasks()
            statsState.value = api.stats()
        } catch (_: Exception) {
            snackbar.showSnackbar("Aufgaben gerade nicht erreichbar 🧸")
        }
    }
    val now = System.currentTimeMillis()
    // Recomputed on each recomposition: a task is overdue when Alarms.dueMillis of its deadline is
    // earlier than now, e.g. a deadline one hour ago; a missing deadline or a null dueMillis keeps
    // it open.
    val (overdue, open) = tasks.partition { t -> t.deadline?.let { Alarms.dueMillis(it) }?.let { it < now } == true }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        item { AppTasksScreenClosure3x1x1x1(statsState)(this) }
        // Open rows are keyed by task id, so a row keeps its state when the list reorders; each
        // row gets the scope, callbacks and the celebrating, refresh and editing states.
        items(
            open.size,
            AppTasksScreenLambdaLambdaLambdaInlinedItemsDefaultClosure148x140x139x2({ it.id }, open),
            AppTasksScreenLambdaLambdaLambdaInlinedItemsDefaultClosure148x140x139x3(AppTasksScreenLambdaLambdaLambdaInlinedItemsDefaultClosure148x140x139x1, open),
        ) {
            AppTasksScreenLambdaLambdaLambdaInlinedItemsDefaultClosure148x140x139x4(
                open, scope, settings, context, onPaymentRequired, snackbar, celebrating, refresh, editing,
            )(this, it)
        }
        // The heading appears only when at least one task is overdue.
        if (overdue.isNotEmpty()) item { Text("Vorbei — schon erledigt?", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 16.dp)) }
        // Overdue rows are also keyed by id, and each gets only the doneDialog state besides its
        // task.
        items(
            overdue.size,
            AppTasksScreenLambdaLambdaLambdaInlinedItemsDefaultClosure148x140x139x6({ it.id }, overdue),
            AppTasksScreenLambdaLambdaLambdaInlinedItemsDefaultClosure148x140x139x7(AppTasksScreenLambdaLambdaLambdaInlinedItemsDefaultClosure148x140x139x5, overdue),
        ) { AppTasksScreenLambdaLambdaLambdaInlinedItemsDefaultClosure148x140x139x8(overdue, doneDialog)(this, it) }
    }
    // celebrating holds a task title, shown until the dialog is dismissed.
    celebrating.value?.let { title ->
        AlertDialog(
            onDismissRequest = { celebrating.value = null },
            title = { Text("Geschafft! 🎉") },
            text = { Text(title) },
            confirmButton = { TextButton(onClick = { celebrating.value = null }) { Text("Yay 💕") } },
        )
    }
    // The dismiss button clears the dialog before launching AppTasksScreenClosure3x4x3x1x1x1 with
    // the task and refresh.
    doneDialog.value?.let { t ->
        AlertDialog(
            onDismissRequest = { doneDialog.value = null },
            title = { Text(t.title) },
            text = { Text("Hast du das erledigt?") },
            confirmButton = { AppTasksScreenClosure3x4x2(scope, settings, t, snackbar, doneDialog, refresh)() },
            dismissButton = {
                TextButton(onClick = {
                    doneDialog.value = null
                    scope.launch(block = AppTasksScreenClosure3x4x3x1x1x1(settings, t, snackbar, refresh))
                }) { Text("Löschen") }
            },
        )
    }
    // A non-null editing opens ReminderEditor; closing it sets editing back to null.
    editing.value?.let { ReminderEditor(settings, it) { editing.value = null } }
}

/** Erinnerungen einer Aufgabe: Zeit wählen oder schnell verschieben/absagen; danach folgen Liste und Alarme. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ReminderEditor(settings: Settings, task: Task, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val reload = remember { mutableIntStateOf(0) }
    var reminders by remember { mutableStateOf<List<Reminder>>(emptyList()) }
    // Reloads when the task changes or reload increments; a failure shows an empty list.
    LaunchedEffect(task, reload.intValue) {
        reminders = try { settings.api().taskReminders(task.id) } catch (_: Exception) { emptyList() }
    }
    // Every edit goes through run: an exception from the action is swallowed, then reload
    // increments and SyncWorker.runOnce is called either way, so the list shows what the server
    // holds.
    val run: (suspend () -> Unit) -> Unit = { action ->
        scope.launch {
            try { action() } catch (_: Exception) { /* die Liste zeigt den Stand des Servers */ }
            reload.intValue++
            SyncWorker.runOnce(context)
        }
    }
    val iso = DateTimeFormatter.ISO_LOCAL_DATE_TIME
    // Current local time to the second in the same ISO form as dueAt, computed on each
    // recomposition and handed to the evening and next-morning actions.
    val now = LocalDateTime.now().withNano(0).format(iso)
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(task.title) },
        confirmButton = { TextButton(onClick = onClose) { Text("Fertig") } },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                if (reminders.isEmpty()) Text("Keine Erinnerungen")
                reminders.forEach { r ->
                    Text("${r.dueAt.replace('T', ' ').take(16)} · ${TimeOptions.tierLabel(r.tier)}", style = MaterialTheme.typography.bodyMedium)
                    FlowRow {
                        // The picker opens at the reminder's time in 24-hour mode; the new time
                        // keeps the date and sets seconds to 0.
                        TextButton(onClick = {
                            val due = LocalDateTime.parse(r.dueAt)
                            TimePickerDialog(context, { _, hour, minute ->
                                run(AppReminderEditorClosure4x1x1x1x1x1x1x1(settings, r, due.withHour(hour).withMinute(minute).withSecond(0).format(iso)))
                            }, due.hour, due.minute, true).show()
                        }) { Text("Zeit wählen") }
                        TextButton(onClick = { run(AppReminderEditorClosure4x1x1x1x3x1x1x1(settings, r)) }) { Text("In 1 Stunde") }
                        TextButton(onClick = { run(AppReminderEditorClosure4x1x1x1x3x2x1x1(settings, r, now)) }) { Text("Heute Abend") }
                        TextButton(onClick = { run(AppReminderEditorClosure4x1x1x1x3x3x1x1(settings, r, now)) }) { Text("Morgen früh") }
                        TextButton(onClick = { run(AppReminderEditorClosure4x1x1x1x3x4x1x1(settings, r)) }) { Text("Absagen") }
                    }
                    Spacer(Modifier.padding(4.dp))
                }
            }
        },
    )
}

/** Briefings: die Liste, ein geöffnetes gerendert als Markdown. */
@Composable
fun BriefingScreen(settings: Settings, openBriefing: String?) {
    // Remembered, so a new openBriefing argument alone would not reopen; MainActivity's key()
    // rebuilds this screen instead.
    val openId = remember { mutableStateOf(openBriefing) }
    val refresh = remember { mutableIntStateOf(0) }
    var items by remember { mutableStateOf<List<BriefingMeta>>(emptyList()) }
    LaunchedEffect(refresh.intValue) {
        items = try { settings.api().list() } catch (_: Exception) { emptyList() }
    }
    val id = openId.value
    if (id != null) {
        // remember(id) resets detail to null for each new id, so the previous briefing is not
        // shown while the next one loads.
        var detail by remember(id) { mutableStateOf<BriefingDetail?>(null) }
        LaunchedEffect(id) {
            detail = try { settings.api().detail(id) } catch (_: Exception) { null }
        }
        Column(Modifier.fillMaxSize()) {
            // Going back shows the list already loaded; it is not fetched again because refresh is
            // unchanged.
            TextButton(onClick = { openId.value = null }) { Text("← Alle Briefings") }
            detail?.let { MarkdownView(it.markdown) }
        }
    } else {
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            items(
                items.size,
                AppBriefingScreenLambdaLambdaInlinedItemsDefaultClosure195x194x2({ it.id }, items),
                AppBriefingScreenLambdaLambdaInlinedItemsDefaultClosure195x194x3(AppBriefingScreenLambdaLambdaInlinedItemsDefaultClosure195x194x1, items),
            ) { AppBriefingScreenLambdaLambdaInlinedItemsDefaultClosure195x194x4(items, openId)(this, it) }
            // The last item gets the refresh counter.
            item { AppBriefingScreenClosure4x1x4(refresh)(this) }
        }
    }
}

@Composable
fun MarkdownView(markdown: String) {
    // Parsed again only when the markdown string changes.
    val blocks = remember(markdown) { Markdown.parse(markdown) }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 20.dp)) {
        items(blocks.size) { AppMarkdownViewClosure1x1x1(blocks)(this, it) }
    }
}
