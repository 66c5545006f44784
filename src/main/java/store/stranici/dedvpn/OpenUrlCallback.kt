/*
 * Function object passing a URL string to the activity's openUrl.
 */
package store.stranici.dedvpn

private class OpenUrlCallback(private val activity: MainActivity) : (String) -> Unit {
    override fun invoke(url: String) = activity.openUrl(url)
}
