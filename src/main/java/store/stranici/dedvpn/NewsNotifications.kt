/*
 * Turns subscription data and an update feed into system notifications, each kind under a fixed
 * id: 21 for announcements, 22 for app updates, 23 for a near subscription expiry. service and app
 * only choose title, text and an identity string, then hand off to publish. publish checks
 * permission and channel state, posts the notification and stores a SHA-256 marker of identity and
 * text in the "news" preferences. Calling either entry point again with unchanged data posts
 * nothing, while any change in text or identity posts again and replaces the notification with the
 * same id.
 */
package store.stranici.dedvpn

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import store.stranici.dedvpn.network.UpdateFeed
import store.stranici.dedvpn.profile.Subscription
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Action set on the intent that opens MainActivity from any of these notifications.
 */
const val OPEN_NEWS = "store.stranici.dedvpn.OPEN_NEWS"

object NewsNotifications {
    fun service(context: Context, value: Subscription?) {
        val expiry = value?.expiresAt?.let { it - Instant.now().epochSecond }
        // Posts only when expiry is between 1 and 259200 seconds (3 days) ahead, so dates already
        // past or further away post nothing; for example, expiresAt two days ahead gives 172800,
        // which is inside the range.
        if (value != null && expiry != null && expiry in 1L..3L * 24 * 60 * 60) {
            val date = Instant.ofEpochSecond(value.expiresAt).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("d MMMM", Locale.forLanguageTag("ru")))
            publish(context, 23, "service_news", "Новости VPN", "Подписка скоро закончится", "Доступ к DED VPN до $date.", value.expiresAt.toString())
        }
        // A blank announcement counts as absent, so a URL alone still leads to the generic text in
        // the next branch.
        val text = value?.announcement?.takeIf(String::isNotBlank)
        when {
            text != null -> publish(context, 21, "service_news", "Новости VPN", "Новости DED VPN", text, value?.announcementUrl.orEmpty())
            value?.announcementUrl != null -> publish(context, 21, "service_news", "Новости VPN", "Новости DED VPN", "Появилось новое объявление о VPN.", value.announcementUrl.orEmpty())
        }
    }

    fun app(context: Context, feed: UpdateFeed) {
        val update = feed.update
        val notice = feed.notice
        if (update == null && notice == null) return
        val title = if (update == null) "Новости приложения" else "Доступна версия ${update.version}"
        val text = listOfNotNull(update?.notes?.takeIf(String::isNotBlank), notice).joinToString("\n").ifBlank { "Откройте DED VPN, чтобы установить обновление." }
        publish(context, 22, "app_news", "Обновления приложения", title, text, update?.code?.toString().orEmpty())
    }

    private fun publish(context: Context, id: Int, channelId: String, channelName: String, title: String, text: String, identity: String) {
        // From API 33 posting needs the runtime permission; without it the call returns quietly
        // and stores no marker, so the same news is posted once permission is granted.
        if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        val manager = context.getSystemService(NotificationManager::class.java)
        if (!manager.areNotificationsEnabled()) return
        // Creating an existing channel again keeps the importance the user chose, and the next
        // check reads that importance.
        manager.createNotificationChannel(NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT))
        if (manager.getNotificationChannel(channelId).importance == NotificationManager.IMPORTANCE_NONE) return
        val preferences = context.getSharedPreferences("news", Context.MODE_PRIVATE)
        // A hash of the shown content, so the same news is not posted twice.
        val marker = MessageDigest.getInstance("SHA-256").digest("$identity\n$text".encodeToByteArray()).joinToString("") { "%02x".format(it) }
        // Expiry and announcements share the service_news channel but keep separate markers, so
        // one does not suppress the other.
        if (preferences.getString(if (id == 23) "subscription_expiry" else channelId, null) == marker) return
        val intent = Intent(context, MainActivity::class.java).setAction(OPEN_NEWS)
        // Using the notification id as the request code keeps the pending intents of the three ids
        // distinct.
        val pending = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_IMMUTABLE)
        val notification = Notification.Builder(context, channelId).setContentTitle(title).setContentText(text).setSmallIcon(android.R.drawable.ic_dialog_info).setStyle(Notification.BigTextStyle().bigText(text)).setContentIntent(pending).setAutoCancel(true).build()
        manager.notify(id, notification)
        // The marker is written only after notify, so every early return above leaves it
        // unchanged.
        preferences.edit().putString(if (id == 23) "subscription_expiry" else channelId, marker).apply()
    }
}
