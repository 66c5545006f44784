/*
 * Function object passing its string argument to the activity's copySubscription.
 */
package store.stranici.dedvpn

private class CopySubscriptionCallback(private val activity: MainActivity) : (String) -> Unit {
    override fun invoke(value: String) = activity.copySubscription(value)
}
