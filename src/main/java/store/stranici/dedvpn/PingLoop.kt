/*
 * Repeatedly runs pingOnOpen, then waits until the next automatic ping is due.
 */
package store.stranici.dedvpn

import android.os.SystemClock
import kotlinx.coroutines.delay

internal suspend fun MainActivity.pingLoop() {
    while (true) {
        pingOnOpen()
        val elapsed = lastAutomaticPingAt?.let { SystemClock.elapsedRealtime() - it }
        // Automatic pings repeat every 30 minutes, but never sooner than 30 seconds apart
        val remaining = elapsed?.let { PING_REFRESH_INTERVAL - it }
        // E.g. 1,790,000 ms elapsed leaves 10,000, raised to 30,000; with no profiles it waits 30
        // minutes.
        val delayMs = if (profiles.isEmpty()) PING_REFRESH_INTERVAL else remaining?.coerceAtLeast(30_000L) ?: 30_000L
        delay(delayMs)
    }
}
