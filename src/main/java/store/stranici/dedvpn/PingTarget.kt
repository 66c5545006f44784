/*
 * Endpoints offered for latency checks, each with a display title and the URL to request.
 */
package store.stranici.dedvpn

enum class PingTarget(val title: String, val url: String) {
    GOOGLE("Google", "https://www.gstatic.com/generate_204"),
    YANDEX("Яндекс", "https://www.yandex.ru/internet/api/v0/ip"),
    CLOUDFLARE("Cloudflare", "https://cp.cloudflare.com/generate_204")
}
