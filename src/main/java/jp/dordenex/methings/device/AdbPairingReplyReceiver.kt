/*
 * Handles a typed reply from an ADB pairing notification: it reads the code, host and port from
 * the intent, pairs through the app's local ADB controller on an IO coroutine, and then posts a
 * success or failure notification.
 */
package jp.dordenex.methings.device

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput
import jp.dordenex.methings.MethingsApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AdbPairingReplyReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "jp.dordenex.methings.v2.ADB_PAIR_REPLY") return
        val results = RemoteInput.getResultsFromIntent(intent) ?: return
        // A missing reply field becomes an empty code rather than stopping the receiver.
        val code = results.getCharSequence("adb_pair_code")?.toString()?.trim().orEmpty()
        val host = intent.getStringExtra("adb_pair_host")
        // A missing or non-positive port is passed to pair as null.
        val port = intent.getIntExtra("adb_pair_port", 0).takeIf { it > 0 }
        val app = context.applicationContext as? MethingsApp ?: return
        val controller = app.toolRegistry.localAdbController
        // goAsync keeps the broadcast open while pairing runs, and finish in finally releases it
        // even if pair throws.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val result = controller.pair(port, code, host)
                if (result.isSuccess) {
                    // A null success value falls back to the default text.
                    controller.showPairingResultNotification(true, result.getOrNull() ?: "Connected!")
                } else {
                    val err = result.exceptionOrNull()?.message ?: "Pairing failed"
                    controller.showPairingResultNotification(false, err)
                }
            } finally {
                pending.finish()
            }
        }
    }
}
