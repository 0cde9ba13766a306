package de.quarinix.briefing

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import de.quarinix.briefing.ui.AlmoaApp
import de.quarinix.briefing.ui.AlmoaTheme

/** Start der App: plant Sync und Tages-Briefing, fragt nach Benachrichtigungen, zeigt die Oberfläche. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SyncWorker.schedulePeriodic(this)
        BriefingWorker.scheduleDaily(this)
        if (android.os.Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        // Tippen auf eine Briefing-Benachrichtigung öffnet dieses Briefing.
        val openBriefing = intent.getStringExtra("briefing_id")
        setContent { AlmoaTheme { AlmoaApp(openBriefing) } }
    }
}
