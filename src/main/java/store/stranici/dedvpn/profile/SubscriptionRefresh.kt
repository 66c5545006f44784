/*
 * Decides when and how the saved subscription is refreshed. refreshSavedSubscription runs one
 * refresh at a time through a shared mutex and skips when nothing is due. It first tries to move a
 * subscription from a retired host to the account's URL on the new host, otherwise downloads the
 * saved URL, and then stores the result. scheduleSubscriptionRefresh keeps a single persisted job
 * whose extras record the planned refresh time, so repeated calls with an unchanged time leave it
 * alone.
 */
package store.stranici.dedvpn.profile

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.PersistableBundle
import java.net.URI
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import store.stranici.dedvpn.account.savedAccountSubscriptionUrl
import store.stranici.dedvpn.network.httpsUrl

private const val JOB_ID = 61031
private const val NEW_SUBSCRIPTION_HOST = "panel.example"
private const val SCHEDULED_AT = "subscriptionRefreshAt"

private val oldSubscriptionHosts = setOf("legacy-a.example", "legacy-b.example")

private val managedSubscriptionHosts = oldSubscriptionHosts + NEW_SUBSCRIPTION_HOST

/**
 * Held for the whole refresh so that concurrent callers cannot download and store the same
 * subscription twice.
 */
private val subscriptionRefreshLock = Mutex()

// On managed hosts the path and query identify a subscription regardless of which host serves it.
fun subscriptionIdentity(url: String): String {
    // When httpsUrl yields null, the input string is its own identity.
    val uri = url.httpsUrl()?.let(::URI) ?: return url
    val path = uri.rawPath ?: ""
    if (uri.host.lowercase() !in managedSubscriptionHosts || path.isBlank() || path == "/") return url
    // For example, a path /sub/abc with query t=1 on any managed host gives /sub/abc?t=1, and any
    // fragment is dropped.
    return path + (uri.rawQuery?.let { "?$it" } ?: "")
}

suspend fun refreshSavedSubscription(
    context: Context,
    expectedUrl: String? = null,
    force: Boolean = false,
): RefreshedSubscription? = subscriptionRefreshLock.withLock {
    withContext(Dispatchers.IO) {
        val library = ProfileStore.library(context)
        val subscription = library.subscription ?: return@withContext null
        // A caller that holds an older URL gets null if the saved subscription was replaced in the
        // meantime.
        if (expectedUrl != null && subscription.url != expectedUrl) return@withContext null
        if (!force && !subscription.refreshDue()) return@withContext null
        // A failed migration, other than cancellation, becomes null so that the saved URL is still
        // tried.
        val migrated = try {
            downloadMigratedSubscription(context, subscription.url, library.profiles)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        // Checked after each blocking download so that a cancelled caller does not go on to write
        // the store.
        ensureActive()
        val download = migrated ?: downloadSubscription(context, subscription.url)
        ensureActive()
        val refreshedLibrary = ProfileStore.refreshSubscription(
            context,
            subscription,
            download,
        ) ?: return@withContext null
        RefreshedSubscription(download, refreshedLibrary)
    }
}

// A subscription saved on a retired host is replaced by the account's one on the new host
// when both share path and query and the new one still contains a saved subscription profile.
private fun downloadMigratedSubscription(
    context: Context,
    savedUrl: String,
    savedProfiles: List<ServerProfile>,
): SubscriptionDownload? {
    val savedUri = savedUrl.httpsUrl()?.let(::URI) ?: return null
    if (savedUri.host.lowercase() !in oldSubscriptionHosts) return null
    val migrationPath = savedUri.rawPath ?: return null
    if (migrationPath.isBlank() || migrationPath == "/") return null
    val currentUrl = savedAccountSubscriptionUrl(context) ?: return null
    val currentUri = URI(currentUrl)
    if (
        !currentUri.host.equals(NEW_SUBSCRIPTION_HOST, ignoreCase = true) ||
        currentUri.rawPath != migrationPath ||
        currentUri.rawQuery != savedUri.rawQuery ||
        currentUri.rawFragment != null
    ) {
        return null
    }
    val subscriptionProfileIds = savedProfiles
        .filter { it.fromSubscription }
        .mapTo(mutableSetOf()) { it.id }
    val download = downloadSubscription(context, currentUrl)
    // The download is adopted only if a profile id that earlier came from the subscription appears
    // again, so an unrelated subscription with the same path is rejected.
    return download.takeIf { migrated ->
        migrated.profiles.any { it.id in subscriptionProfileIds }
    }
}

fun scheduleSubscriptionRefresh(
    context: Context,
    subscription: Subscription?,
    reschedule: Boolean = false,
) {
    val scheduler = context.getSystemService(JobScheduler::class.java)
    val interval = subscription ?: run {
        scheduler.cancel(JOB_ID)
        return
    }
    // A refreshHours value of zero means automatic refresh is off, so any pending job is removed.
    if (interval.refreshHours == 0) {
        scheduler.cancel(JOB_ID)
        return
    }
    val scheduledAt = interval.nextRefreshAt
    // getLong returns 0 when the key is absent, so a job without the extra is always replaced.
    if (!reschedule && scheduler.getPendingJob(JOB_ID)?.extras?.getLong(SCHEDULED_AT) == scheduledAt) return
    val now = System.currentTimeMillis()
    // An overdue refresh gets no delay. For example, a nextRefreshAt one hour ahead gives a
    // minimum latency of 3,600,000 ms.
    val delay = if (interval.refreshDue(now)) 0L else scheduledAt - now
    val job = JobInfo.Builder(
        JOB_ID,
        ComponentName(context, SubscriptionRefreshService::class.java),
    )
        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
        .setMinimumLatency(delay)
        .setBackoffCriteria(15L * 60_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
        .setPersisted(true)
        .setExtras(PersistableBundle().apply { putLong(SCHEDULED_AT, scheduledAt) })
        .build()
    // Because JOB_ID is fixed, scheduling replaces the pending job instead of adding a second one.
    scheduler.schedule(job)
}
