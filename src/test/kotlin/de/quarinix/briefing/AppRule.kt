package de.quarinix.briefing

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import de.quarinix.briefing.stub.Backend
import de.quarinix.briefing.stub.SignIn
import javax.net.ssl.HttpsURLConnection
import org.junit.rules.ExternalResource

/** Startet die Stand-ins von Backend (leer) und Anmeldung (ihm traut nur diese JVM) und den Test-WorkManager vor jedem Test. */
class AppRule : ExternalResource() {
    lateinit var backend: Backend
    lateinit var signIn: SignIn
    val context: Context get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        backend = Backend.start(BuildConfig.DEFAULT_SERVER_URL)
        signIn = SignIn.start(BuildConfig.DEFAULT_ISSUER_URL)
        HttpsURLConnection.setDefaultSSLSocketFactory(signIn.ssl.socketFactory)
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }
}
