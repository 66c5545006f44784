/*
 * A ping is either still running or finished with an optional millisecond time.
 */
package store.stranici.dedvpn.ui

sealed interface PingResult {
    data object Running : PingResult
    data class Finished(val milliseconds: Long?) : PingResult
}
