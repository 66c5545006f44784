/*
 * Zero-argument function object that forwards to the activity's dismissReleaseNotes.
 */
package store.stranici.dedvpn

private class DismissReleaseNotesCallback(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.dismissReleaseNotes()
}
