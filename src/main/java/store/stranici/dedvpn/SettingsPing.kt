/*
 * Waits for the old ping job, then pings again if the target is unchanged.
 */
package store.stranici.dedvpn

import kotlinx.coroutines.Job

internal suspend fun MainActivity.restartPingIfTargetUnchanged(oldPing: Job?, next: Settings) {
    oldPing?.join()
    if (settings.target == next.target) ping(null)
}
