/*
 * Passes a profile's name and raw text straight to importProfile.
 */
package store.stranici.dedvpn

import store.stranici.dedvpn.profile.importProfile

internal fun importProfileText(name: String, rawText: String) = importProfile(name, rawText)
