package de.quarinix.briefing

import android.app.Application
import androidx.work.Configuration

/** Die App selbst: WorkManager wird bei Bedarf initialisiert, auch wenn androidx.startup nicht läuft. */
class App : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()
}
