/*
 * Lists connection phases, each with a title and a running flag. Only OFF and ERROR are not
 * running.
 */
package store.stranici.dedvpn.vpn

enum class VpnPhase(val title: String, val running: Boolean) {
    OFF("VPN отключён", false),
    STARTING("Подключаем VPN", true),
    WAITING("Ожидаем интернет", true),
    SWITCHING("Переподключаем VPN", true),
    CHECKING("Проверяем туннель", true),
    ON("VPN подключён", true),
    UNVERIFIED("Связь не подтверждена", true),
    STOPPING("Отключаем VPN", true),
    ERROR("Подключение не удалось", false),
}
