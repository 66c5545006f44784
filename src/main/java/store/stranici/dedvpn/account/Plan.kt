/*
 * Plan with its display price text, numeric amount, duration and featured flag.
 */
package store.stranici.dedvpn.account

data class Plan(val id: String, val title: String, val price: String, val amount: String, val days: Int, val featured: Boolean)
