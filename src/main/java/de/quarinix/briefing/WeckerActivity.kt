/*
 * Sets an alarm from the intent's extras through Wecker.set. Only if that succeeds and an action
 * id came along, it queues a DeviceActionDoneWorker carrying that id. It then finishes right away.
 */
package de.quarinix.briefing

import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

class WeckerActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val actionId = intent.getStringExtra("action_id")
        val time = intent.getStringExtra("time") ?: ""
        val label = intent.getStringExtra("label") ?: ""
        // A missing time or label reaches this call as an empty string, so Wecker.set never
        // receives null here.
        val ok = Wecker.set(this, time, label)
        Log.i("WeckerActivity", "set alarm time=$time label=$label ok=$ok actionId=$actionId")
        // Aktion nur als erledigt melden, wenn der Wecker wirklich gesetzt wurde.
        if (ok && actionId != null) {
            WorkManager.getInstance(this).enqueue(
                OneTimeWorkRequest.Builder(DeviceActionDoneWorker::class.java)
                    .setInputData(Data.Builder().putString("action_id", actionId).build())
                    .build()
            )
        }
        // Runs on every path, including a failed set or an absent action id.
        finish()
    }
}
