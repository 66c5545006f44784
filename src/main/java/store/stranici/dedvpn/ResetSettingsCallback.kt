/*
 * Zero-argument function object that forwards to the activity's resetSettings.
 */
package store.stranici.dedvpn

private class ResetSettingsCallback(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.resetSettings()
}
