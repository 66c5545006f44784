/*
 * Null clears the import failure; otherwise saves only when idle and auto-import is wanted.
 */
package store.stranici.dedvpn

private fun MainActivity.importAccount(accountUrl: String?, wantsAutomaticImport: Boolean) {
    if (accountUrl == null) accountImportFailure = null else if (!loading && !saving && wantsAutomaticImport) saveAccountSubscription(accountUrl)
}
