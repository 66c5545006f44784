/*
 * Function object passing its string argument to the activity's choose.
 */
package store.stranici.dedvpn

private class ChooseCallback(private val activity: MainActivity) : (String) -> Unit {
    override fun invoke(value: String) = activity.choose(value)
}
