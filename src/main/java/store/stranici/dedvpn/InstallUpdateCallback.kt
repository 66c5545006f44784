/*
 * Zero-argument function object that forwards to the activity's installUpdate.
 */
package store.stranici.dedvpn

private class InstallUpdateCallback(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.installUpdate()
}
