/*
 * Keeps a most-recent-first list of up to six profile ids on MainActivity and saves it as a
 * comma-joined preference.
 */
package store.stranici.dedvpn

import kotlinx.coroutines.flow.FlowCollector

internal class RecentProfilesCollector(private val activity: MainActivity) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        value ?: return
        // Example: list [a,b,c] and value b give [b,a,c]; duplicates move to the front instead of
        // repeating.
        activity.recentProfiles = (listOf(value) + activity.recentProfiles.filterNot { it == value }).take(6)
        activity.preferences.edit().putString("recentProfiles", activity.recentProfiles.joinToString(",")).apply()
    }
}
