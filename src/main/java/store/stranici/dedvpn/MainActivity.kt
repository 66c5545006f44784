/*
 * Private constants: the ping refresh interval, the removed-subscription key, and the Telegram
 * return host and path.
 */
package store.stranici.dedvpn

private const val PING_REFRESH_INTERVAL = 1800000L
private const val REMOVED_ACCOUNT_SUBSCRIPTION = "removedAccountSubscription"
private const val TELEGRAM_RETURN_HOST = "shop.example"
private const val TELEGRAM_RETURN_PATH = "/android/telegram/return"
