/*
 * Schedules background sync and the daily briefing each time the activity is created, asks for the
 * notification permission on Android 13 and later, and shows the Compose UI. The briefing to open
 * comes from the `briefing_id` extra of the launching intent or of a later intent delivered to
 * onNewIntent, and both write into one observable state that the content reads.
 */
package de.quarinix.briefing

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import de.quarinix.briefing.ui.AlmoaApp
import de.quarinix.briefing.ui.AlmoaTheme

/** Start der App: plant Sync und Tages-Briefing, fragt nach Benachrichtigungen, zeigt die Oberfläche. */
class MainActivity : ComponentActivity() {
    /**
     * Compose state, so a change made in onNewIntent recomposes the content set in onCreate; null
     * means no briefing was requested.
     */
    private var openBriefing by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SyncWorker.schedulePeriodic(this)
        BriefingWorker.scheduleDaily(this)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        // Tippen auf eine Briefing-Benachrichtigung öffnet dieses Briefing (läuft die App schon: onNewIntent).
        openBriefing = intent.getStringExtra("briefing_id")
        // key(openBriefing) drops all state remembered inside AlmoaApp whenever the id changes, so
        // the tab and the open briefing are rebuilt for the new id.
        setContent { AlmoaTheme { key(openBriefing) { AlmoaApp(openBriefing) } } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An intent without the extra leaves the current value as it is instead of clearing it.
        intent.getStringExtra("briefing_id")?.let { openBriefing = it }
    }
}
