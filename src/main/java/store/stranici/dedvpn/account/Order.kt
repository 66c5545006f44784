/*
 * Pairs an order id with the plan that was ordered.
 */
package store.stranici.dedvpn.account

data class Order(val id: String, val plan: Plan)
