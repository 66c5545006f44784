/*
 * Zero-argument function object that forwards to the activity's loadApps.
 */
package store.stranici.dedvpn

private class LoadAppsCallback(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.loadApps()
}
