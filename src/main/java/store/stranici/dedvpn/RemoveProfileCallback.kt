/*
 * Function object passing its string argument to the activity's removeProfile.
 */
package store.stranici.dedvpn

private class RemoveProfileCallback(private val activity: MainActivity) : (String) -> Unit {
    override fun invoke(value: String) = activity.removeProfile(value)
}
