/*
 * Function object passing a Settings value to the activity's saveSettings.
 */
package store.stranici.dedvpn

private class SaveSettingsCallback(private val activity: MainActivity) : (Settings) -> Unit {
    override fun invoke(value: Settings) = activity.saveSettings(value)
}
