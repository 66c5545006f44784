/*
 * Zero-argument function object that forwards to the activity's removeSubscription.
 */
package store.stranici.dedvpn

private class RemoveSubscriptionCallback(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.removeSubscription()
}
