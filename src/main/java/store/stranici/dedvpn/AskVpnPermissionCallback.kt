/*
 * Function object passing its string argument to the activity's askVpnPermission.
 */
package store.stranici.dedvpn

private class AskVpnPermissionCallback(private val activity: MainActivity) : (String) -> Unit {
    override fun invoke(value: String) = activity.askVpnPermission(value)
}
