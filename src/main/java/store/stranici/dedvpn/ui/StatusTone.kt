/*
 * Lists the four tones a status can take: good, caution, bad, neutral.
 */
package store.stranici.dedvpn.ui

enum class StatusTone { GOOD, CAUTION, BAD, NEUTRAL }
