/*
 * Pairs this device's Wireless Debugging service through getManager(). It cleans the code, picks a
 * port, and tries each candidate host under connLock until one pairs. It then saves the pairing in
 * prefs, stops pairing discovery and tries to auto-connect. Every failure path sets lastError and
 * success clears it. The shell relaunch runs only when auto-connect returns true.
 */
package jp.dordenex.methings.device

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Pair with the phone's own Wireless Debugging using the 6-digit pairing code and the matching
 * pairing port (explicit, or the one found by discovery). After pairing it auto-connects and, when
 * connected, collapses the system UI and relaunches methings.
 */
suspend fun LocalAdbController.pair(
  pairingCode: String,
  port: Int?,
  hostOverride: String?,
): Result<String> =
  withContext(Dispatchers.IO) {
    // Non-digits are stripped first, so "123 456" or "123-456" both become "123456" and pass the
    // length check.
    val code = pairingCode.replace(Regex("[^0-9]"), "")
    if (code.length != 6) {
      val msg = "6-digit pairing code required"
      lastError = msg
      return@withContext Result.failure(IllegalArgumentException(msg))
    }
    // An explicit port of 0 or less falls back to discoveredPairingPort; if that is also
    // non-positive, the next check fails the call.
    val p = port?.takeIf { it > 0 } ?: discoveredPairingPort.get()
    if (p <= 0) {
      val msg = "Pairing port not found. Keep the \"Pair device with pairing code\" dialog open and reply via the notification."
      lastError = msg
      return@withContext Result.failure(IllegalArgumentException(msg))
    }
    // Try the explicitly passed host first, then the last discovered pairing host, and finally
    // the phone's own loopback.
    val candidates = LinkedHashSet<String>()
    if (!hostOverride.isNullOrBlank()) candidates.add(hostOverride)
    discoveredPairingHost?.takeIf { it.isNotBlank() }?.let { candidates.add(it) }
    candidates.add("127.0.0.1")
    val connected =
      synchronized(connLock) {
        var ok = false
        var lastErr: Exception? = null
        // The first host whose pair returns true wins. A false return moves on without recording
        // anything, so lastErr holds only the latest thrown exception.
        for (h in candidates) {
          try {
            if (getManager().pair(h, p, code)) { ok = true; break }
          } catch (e: Exception) {
            lastErr = e
          }
        }
        if (!ok) {
          val msg = lastErr?.message
            ?: "Pairing failed on port $p (keep Android's pairing dialog open!)"
          lastError = msg
          // When every host returned false without throwing, the failure carries an
          // IllegalStateException with the fallback message.
          return@withContext Result.failure(lastErr ?: IllegalStateException(msg))
        }
        // Prefs are written and discovery stopped before connecting, so a failed or throwing
        // autoConnect still leaves the device marked paired and enabled; the block's value is
        // autoConnect's result, or false on exception.
        prefs.edit().putBoolean("paired", true).putBoolean("enabled", true).apply()
        stopPairingDiscovery()
        lastError = null
        // Best-effort: connect now so the result reflects it.
        runCatching { getManager().autoConnect(context, 6000) }.getOrDefault(false)
      }
    // Collapse any lingering system UI and bring methings back to the foreground.
    if (connected) {
      // Any exception from the shell step is swallowed, and the call still returns success.
      runCatching {
        val pkg = context.packageName
        execShell(
          "cmd statusbar collapse 2>/dev/null || true; " +
            "am start -n $pkg/jp.dordenex.methings.ui.MainActivity"
        , 6000)
      }
    }
    // Success is returned whether or not autoConnect worked; only the message differs.
    val out = if (connected) "Paired & connected to Wireless ADB!" else "Paired! Tap Connect once Wireless Debugging is ON."
    Result.success(out)
  }
