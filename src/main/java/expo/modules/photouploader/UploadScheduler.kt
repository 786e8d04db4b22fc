package expo.modules.photouploader

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.Operation
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

object UploadScheduler {
  private const val NAME = "photo-upload"

  // An enqueued run due further out than this is replaced rather than kept.
  private val OWN_WAIT_LIMIT_MS = TimeUnit.SECONDS.toMillis(90)

  // Never block the caller: the liveness question is asked here and answered on the single
  // background thread that enqueues, so checks never pile up blocking on a manager future.
  private val checks = Executors.newSingleThreadExecutor()
  private val checking = AtomicBoolean(false)

  // Keep the live worker, or top up the queue when it has gone. The check runs off the
  // caller and threads do not stack waiting for it.
  fun kick(context: Context, onDone: () -> Unit = {}) {
    val store = UploadStore.get(context)
    if (store.runActive) return onDone()
    // Only one check is in flight at a time; overlapping kicks return at once instead of queueing
    // behind it.
    if (!checking.compareAndSet(false, true)) return onDone()

    val manager = WorkManager.getInstance(context)
    val future = manager.getWorkInfosForUniqueWork(NAME)
    future.addListener({
      try {
        // Re-read runActive, since a run may have started while the lookup was pending.
        if (!store.runActive) enqueueAfterCheck(manager, future)
      } finally {
        // Cleared before onDone, so a callback that kicks again is not turned away.
        checking.set(false)
        onDone()
      }
    }, checks)
  }

  // Runs on the check thread, so reading the status future here is instant.
  private fun enqueueAfterCheck(manager: WorkManager, infos: ListenableFuture<List<WorkInfo>>) {
    val infoList = try {
      infos.get()
    } catch (e: Exception) {
      null
    }
    val now = System.currentTimeMillis()
    val policy = when {
      // On a failed lookup, do not run two workers against one store.
      infoList == null -> ExistingWorkPolicy.APPEND_OR_REPLACE
      // Appending queues behind the running worker instead of cancelling it.
      infoList.any { it.state == WorkInfo.State.RUNNING } ->
        ExistingWorkPolicy.APPEND_OR_REPLACE
      // A retried or far-off scheduled run should not occupy the unique name.
      infoList.any {
        // For example, a run due in 120 s gives 120000 > 90000, so it is replaced by an immediate
        // one.
        it.state == WorkInfo.State.ENQUEUED &&
          (it.runAttemptCount > 0 || it.nextScheduleTimeMillis - now > OWN_WAIT_LIMIT_MS)
      } -> ExistingWorkPolicy.REPLACE
      else -> ExistingWorkPolicy.KEEP
    }
    manager.enqueueUniqueWork(NAME, policy, request(0L))
  }

  // Hard stop: cancel any live run, then immediately start a fresh one.
  fun restart(context: Context): Operation =
    WorkManager.getInstance(context)
      .enqueueUniqueWork(NAME, ExistingWorkPolicy.REPLACE, request(0L))

  // The worker's backoff: a run scheduled later.
  fun retryLater(context: Context, delaySeconds: Long): Operation =
    WorkManager.getInstance(context)
      .enqueueUniqueWork(NAME, ExistingWorkPolicy.APPEND_OR_REPLACE, request(delaySeconds))

  // Hands off to a new run one second out.
  fun continueInNewRun(context: Context): Operation = retryLater(context, delaySeconds = 1)

  fun cancel(context: Context): Operation =
    WorkManager.getInstance(context).cancelUniqueWork(NAME)

  private fun request(delaySeconds: Long): OneTimeWorkRequest {
    val builder = OneTimeWorkRequest.Builder(PhotoUploadWorker::class.java)
      .setConstraints(
        Constraints.Builder()
          .setRequiredNetworkType(NetworkType.CONNECTED)
          .build()
      )
      .setBackoffCriteria(BackoffPolicy.LINEAR, 10000L, TimeUnit.MILLISECONDS)
    // WorkManager rejects an initial delay on expedited work, so only immediate requests are
    // expedited.
    if (delaySeconds > 0) {
      builder.setInitialDelay(delaySeconds, TimeUnit.SECONDS)
    } else {
      // A denied expedited slot degrades into a normal job instead of failing.
      builder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
    }
    return builder.build()
  }
}
