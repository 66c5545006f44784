/*
 * Lists services to probe over HTTPS. The path defaults to root, but Google uses generate_204.
 */
package store.stranici.dedvpn.vpn

enum class WebService(val title: String, val host: String, val path: String = "/") {
    YOUTUBE("YouTube", "www.youtube.com"),
    GOOGLE("Google", "www.google.com", "/generate_204"),
    INSTAGRAM("Instagram", "www.instagram.com"),
    TELEGRAM("Telegram", "web.telegram.org"),
    TIKTOK("TikTok", "www.tiktok.com"),
}
