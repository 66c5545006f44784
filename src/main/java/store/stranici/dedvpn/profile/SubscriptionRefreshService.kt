/*
 * Runs the scheduled subscription refresh as a JobScheduler job: onStartJob launches a coroutine
 * on the service's main-thread scope, reports the result with jobFinished and then plans the next
 * run, while onStopJob and onDestroy cancel that work.
 */
package store.stranici.dedvpn.profile

import android.app.job.JobParameters
import android.app.job.JobService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException
import store.stranici.dedvpn.NewsNotifications

class SubscriptionRefreshService : JobService() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var running: Job? = null

    override fun onStartJob(params: JobParameters): Boolean {
        running = scope.launch {
            val currentSubscription = try {
                val context = applicationContext
                val refreshed = refreshSavedSubscription(context)
                refreshed?.let { NewsNotifications.service(context, it.library.subscription) }
                // When nothing was refreshed, such as a refresh not yet due, the stored
                // subscription is read instead so the next run can still be scheduled.
                refreshed?.library?.subscription
                    ?: withContext(Dispatchers.IO) { ProfileStore.library(context).subscription }
            } catch (e: CancellationException) {
                // Rethrown so that cancellation from onStopJob or onDestroy ends the coroutine
                // instead of counting as a failed refresh.
                throw e
            } catch (e: Exception) {
                // Passing true asks JobScheduler to retry with the backoff set at scheduling, and
                // no new schedule is made.
                jobFinished(params, true)
                return@launch
            }
            jobFinished(params, false)
            // reschedule = true forces a new job even when the stored time equals the finished
            // job's extras.
            scheduleSubscriptionRefresh(applicationContext, currentSubscription, reschedule = true)
        }
        // True keeps the job open until jobFinished is called from the coroutine.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        running?.cancel()
        running = null
        return true
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
