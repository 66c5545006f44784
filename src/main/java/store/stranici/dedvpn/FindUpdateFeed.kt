/*
 * Delegates to checkForUpdate and returns its update feed unchanged.
 */
package store.stranici.dedvpn

import store.stranici.dedvpn.network.UpdateFeed
import store.stranici.dedvpn.network.checkForUpdate

internal fun findUpdateFeed(): UpdateFeed = checkForUpdate()
