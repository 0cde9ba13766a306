package de.quarinix.briefing

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import de.quarinix.briefing.stub.Backend
import org.junit.rules.ExternalResource

/** Startet den Backend-Stand-in (leer) und den Test-WorkManager vor jedem Test. */
class AppRule : ExternalResource() {
    lateinit var backend: Backend
    val context: Context get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        backend = Backend.start(BuildConfig.DEFAULT_SERVER_URL)
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }
}
