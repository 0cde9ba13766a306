/*
 * Runs as a WorkManager job that asks the briefing API for its latest entry and posts a
 * notification only when that entry's id differs from the id stored in Settings. The companion
 * queues either one immediate run or a unique 24-hour periodic run, whose first run waits until
 * the next requested local clock time. API failures ask for a retry, and any other exception fails
 * the run at once.
 */
package de.quarinix.briefing

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.Calendar
import java.util.concurrent.TimeUnit

/** Fetches the latest briefing (manually or daily) and notifies once per new briefing. */
class BriefingWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val settings = Settings(applicationContext)
        return try {
            Log.i(TAG, "checking for new briefing at ${settings.serverUrl}")
            val detail = settings.api().latest()
            // Comparing ids first means a repeated fetch of the same briefing posts nothing, and
            // lastNotifiedId is written only after the post succeeds.
            if (detail.id != settings.lastNotifiedId) {
                // Joins every non-blank line that does not start with "#", so headings are dropped
                // and the body becomes one space-separated line.
                val summary = detail.markdown.lineSequence()
                    .filter { it.isNotBlank() && !it.startsWith("#") }
                    .joinToString(" ")
                Notify.postBriefing(applicationContext, detail.id, detail.title, summary)
                settings.lastNotifiedId = detail.id
                Log.i(TAG, "notified about ${detail.id}")
            } else {
                Log.i(TAG, "no new briefing (latest=${detail.id})")
            }
            Result.success()
        } catch (e: ApiException) {
            Log.w(TAG, "fetch failed (attempt $runAttemptCount)", e)
            // runAttemptCount starts at 0, so attempts 0, 1 and 2 retry and the fourth run returns
            // failure.
            if (runAttemptCount < 3) Result.retry() else Result.failure()
        } catch (e: Exception) {
            Log.e(TAG, "unexpected worker error", e)
            Result.failure()
        }
    }

    companion object {
        private const val TAG = "BriefingWorker"

        /** Milliseconds from [nowMillis] until the next [hour]:[minute] (DST-safe via Calendar). */
        fun nextDelayMillis(nowMillis: Long, hour: Int, minute: Int): Long {
            val cal = Calendar.getInstance().apply { timeInMillis = nowMillis }
            cal.set(Calendar.HOUR_OF_DAY, hour)
            cal.set(Calendar.MINUTE, minute)
            cal.set(Calendar.SECOND, 0)
            cal.set(Calendar.MILLISECOND, 0)
            // At 08:00 with 07:15 requested, today's 07:15 has passed, so a day is added and the
            // delay is 23h15m. An exact match also moves to the next day.
            if (cal.timeInMillis <= nowMillis) cal.add(Calendar.DAY_OF_YEAR, 1)
            return cal.timeInMillis - nowMillis
        }

        /** One immediate check. */
        fun runOnce(context: Context) {
            WorkManager.getInstance(context).enqueue(
                OneTimeWorkRequest.Builder(BriefingWorker::class.java).build()
            )
        }

        /** Schedule the daily check for [hour]:[minute] local time; existing work is kept. */
        fun scheduleDaily(context: Context, hour: Int = 7, minute: Int = 15) {
            val request = PeriodicWorkRequest.Builder(BriefingWorker::class.java, 24, TimeUnit.HOURS)
                .setInitialDelay(nextDelayMillis(System.currentTimeMillis(), hour, minute),
                    TimeUnit.MILLISECONDS)
                .build()
            // KEEP leaves an already queued "daily-briefing" unchanged, so a different hour or
            // minute takes no effect while that work exists.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "daily-briefing", ExistingPeriodicWorkPolicy.KEEP, request,
            )
        }
    }
}
