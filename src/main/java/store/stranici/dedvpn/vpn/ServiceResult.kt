/*
 * Holds a probe's status and delay. Statuses 200 to 399 count as reached, and label maps each
 * status to display text.
 */
package store.stranici.dedvpn.vpn

data class ServiceResult(
    val status: Int?,
    val delayMs: Long?,
) {
    val reached: Boolean
        get() = status in 200..399
    val label: String
        get() = when (status) {
            in 200..299 -> "Отвечает"
            in 300..399 -> "Перенаправление"
            // These codes are labelled as a restriction.
            401, 403, 429, 451 -> "Ограничение"
            null -> "Нет ответа"
            else -> "Ответ HTTP $status"
        }

    companion object {
        val noResponse = ServiceResult(status = null, delayMs = null)
    }
}
