/*
 * Zero-argument function object that forwards to the activity's openSupport.
 */
package store.stranici.dedvpn

private class OpenSupportCallback(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.openSupport()
}
