package de.quarinix.briefing

import android.Manifest
import android.app.Application
import android.content.Context
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import de.quarinix.briefing.stub.Backend
import de.quarinix.briefing.stub.SignIn
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** Startet die Stand-ins von Backend (leer) und Anmeldung (ihm traut nur diese JVM) und den Test-WorkManager vor jedem Test. */
class AppRule : ExternalResource() {
    lateinit var backend: Backend
    lateinit var signIn: SignIn
    val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Effects run only when this scheduler is advanced, either by the idling pump below or by the
     * compose rule built on the same dispatcher.
     */
    private val effects = StandardTestDispatcher(TestCoroutineScheduler())

    /** Espresso fragt dies auf dem Hauptthread ab, wenn Compose auf Ruhe wartet; dabei laufen die fälligen Effekte. */
    private val effectPump = object : IdlingResource {
        override fun getName() = "compose-effekte $effects"
        // Always reports idle, but first flushes pending snapshot changes so recompositions get
        // scheduled, then runs every effect task due now on the calling main thread.
        override fun isIdleNow() = true.also { Snapshot.sendApplyNotifications(); effects.scheduler.runCurrent() }
        override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) {}
    }

    /** Compose-Regel, deren Effekte wie in der App auf dem Hauptthread weiterlaufen (sonst liefen sie nach einem Netzaufruf auf dem IO-Thread weiter und änderten dort die Views). */
    @OptIn(ExperimentalTestApi::class)
    fun composeRule() = createEmptyComposeRule(effects)

    override fun before() {
        backend = Backend.start(BuildConfig.DEFAULT_SERVER_URL)
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        signIn = SignIn.start(BuildConfig.DEFAULT_ISSUER_URL)
        HttpsURLConnection.setDefaultSSLSocketFactory(signIn.ssl.socketFactory)
        // SynchronousExecutor runs WorkManager's own bookkeeping inline, so enqueued work is
        // recorded before the call returns.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        IdlingRegistry.getInstance().register(effectPump)
    }

    override fun after() {
        // Each test brings a new pump with its own dispatcher. Unregistering keeps an old pump
        // from being polled in the next test.
        IdlingRegistry.getInstance().unregister(effectPump)
    }

    /** Startet die App wie der Launcher. */
    fun launch(onboarded: Boolean = true): ActivityScenario<MainActivity> {
        // Written before launch so MainActivity reads the flag when it starts.
        Settings(context).onboarded = onboarded
        return ActivityScenario.launch(MainActivity::class.java)
    }
}

/** Setzt Text ohne Fokus (ein fokussiertes Feld, das verschwindet, hält Compose in Robolectric auf Trab). */
fun SemanticsNodeInteraction.setText(text: String) =
    performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(text)) }

/** Wartet, bis [text] auf dem Bildschirm steht (Serverantworten kommen aus anderen Threads). */
fun ComposeTestRule.await(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
