/*
 * Holds per-app VPN routing as a mode plus two package sets kept side by side, so switching mode
 * does not lose the other list. selected picks the set the current mode uses, and applyTo writes
 * that set into a VpnService.Builder.
 */
package store.stranici.dedvpn

import android.content.pm.PackageManager
import android.net.VpnService

data class Routing(
    val mode: RoutingMode = RoutingMode.EXCEPT,
    val excluded: Set<String> = getDefaultDirectApps(),
    val included: Set<String> = emptySet()
) {
    val selected: Set<String>
        get() = when (mode) {
            RoutingMode.ALL -> emptySet()
            RoutingMode.EXCEPT -> excluded
            RoutingMode.ONLY -> included
        }

    @Throws(PackageManager.NameNotFoundException::class)
    fun applyTo(builder: VpnService.Builder, ownPackage: String) {
        when (mode) {
            RoutingMode.ALL -> Unit
            // The own package is never excluded from the tunnel.
            RoutingMode.EXCEPT -> selected.filter { it != ownPackage }.forEach {
                // Apps that are not installed are skipped.
                try {
                    builder.addDisallowedApplication(it)
                } catch (e: PackageManager.NameNotFoundException) {
                }
            }
            RoutingMode.ONLY -> {
                // Counts only the packages the builder accepted; packages that are not installed
                // throw and are skipped.
                var allowed = 0
                selected.filter { it != ownPackage }.forEach {
                    try {
                        builder.addAllowedApplication(it)
                        allowed++
                    } catch (e: PackageManager.NameNotFoundException) {
                    }
                }
                // Throws IllegalStateException with this message when no selected app is
                // installed, instead of building a tunnel that covers only this app.
                check(allowed > 0) { "Выберите установленное приложение для VPN." }
                builder.addAllowedApplication(ownPackage)
            }
        }
    }
}
