/*
 * Keeps user settings in the "settings" preferences file: save writes them, and load rebuilds them
 * with defaults for missing or unknown values. load also maps the older appearance and accent keys
 * to a theme. save deletes those keys, so that mapping applies only until the first save.
 */
package store.stranici.dedvpn

import android.content.Context

data class Settings(
    val theme: ThemePreset = seasonalTheme(),
    val target: PingTarget = PingTarget.GOOGLE,
    val routing: Routing = Routing(),
    val automaticTheme: Boolean = true
) {
    fun save(context: Context) = context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
        .remove("appearance")
        .remove("accent")
        .putString("theme", if (automaticTheme) null else theme.name)
        .putString("target", target.name)
        .putString("routing", routing.mode.name)
        .putStringSet("excluded", routing.excluded)
        .putStringSet("included", routing.included)
        .apply()

    companion object {
        fun load(context: Context): Settings {
            val preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
            // An unknown theme name falls through to the older keys. Appearance is checked before
            // accent, so appearance LIGHT with accent AMBER gives BIRCH, and any other stored
            // appearance with no matching accent gives OCEAN.
            val savedTheme = preferences.getString("theme", null)?.let { name -> ThemePreset.entries.firstOrNull { it.name == name } } ?: when {
                preferences.getString("appearance", null) == "LIGHT" -> ThemePreset.BIRCH
                preferences.getString("appearance", null) == "SYSTEM" -> ThemePreset.SYSTEM
                preferences.getString("accent", null) == "AMBER" -> ThemePreset.AMBER
                preferences.getString("accent", null) == "TEAL" -> ThemePreset.OCEAN
                preferences.getString("accent", null) == "BLUE" -> ThemePreset.NEON
                preferences.contains("appearance") -> ThemePreset.OCEAN
                else -> null
            }
            return Settings(
                theme = savedTheme ?: seasonalTheme(),
                target = PingTarget.entries.firstOrNull { it.name == preferences.getString("target", null) } ?: PingTarget.GOOGLE,
                routing = Routing(
                    mode = RoutingMode.entries.firstOrNull { it.name == preferences.getString("routing", null) } ?: RoutingMode.EXCEPT,
                    excluded = preferences.getStringSet("excluded", null)?.toSet() ?: getDefaultDirectApps(),
                    included = preferences.getStringSet("included", emptySet())?.toSet() ?: emptySet()
                ),
                automaticTheme = savedTheme == null
            )
        }
    }
}
