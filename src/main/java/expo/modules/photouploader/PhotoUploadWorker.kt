package expo.modules.photouploader

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONObject

/**
 * Uploads the signed-in account's queued photos in [MAX_IN_FLIGHT] parallel
 * lanes, each lane taking one job at a time and never the same job as another
 * lane.
 *
 * A photo that stalls on its own is set aside for [SET_ASIDE_MS] and parked
 * for the rest of the run after [MAX_SET_ASIDE] stalls. A wait that concerns
 * every lane pauses the batch: the worker records the wait, then retries with
 * a growing delay, going on early once the server has answered again, for as
 * long as the run stays within its time limits. After that the retry is left
 * to [UploadScheduler].
 */
internal class PhotoUploadWorker(context: Context, params: WorkerParameters) :
  CoroutineWorker(context, params) {
  private val store = UploadStore.get(context)
  /**
   * Counts photos attached in this run. It is not reset on a retry, so the notification's progress
   * spans the whole run.
   */
  private val done = AtomicInteger(0)
  private val claimLock = Mutex()
  /**
   * pending, inFlight, setAside, stallCounts and parked are read and changed only under claimLock.
   */
  private val pending = ArrayDeque<String>()
  private val inFlight = LinkedHashSet<String>()
  /**
   * -1 marks that no snapshot of the store's jobs has been taken yet.
   */
  private var snapshotVersion = -1L

  /** Whether the worker runs as a foreground service; without one the run is held to [ORDINARY_JOB_RUN_MS]. */
  private var inForeground = false

  /** When this run began; bounds both the run's total time and its time as an ordinary job. */
  private val startedAt = System.currentTimeMillis()

  /** Photos set aside after stalling, with when, so they go back to the queue after [SET_ASIDE_MS]. */
  private val setAside = LinkedHashMap<String, Long>()

  /**
   * Lanes run in parallel, so single-photo waits in a row are counted across
   * them rather than per lane.
   */
  private val stallStreak = AtomicInteger(0)

  /** How often each photo has stalled on its own during this run; at [MAX_SET_ASIDE] it is parked. */
  private val stallCounts = LinkedHashMap<String, Int>()

  /** Photos given up on during this run, so later claims pass them over. */
  private val parked = LinkedHashSet<String>()

  /** The latest wait that concerned a single photo. */
  @Volatile private var lastStall: Outcome.Wait? = null

  /** When the notification was last published. */
  @Volatile private var notifiedAt = 0L

  /** The outcome that stopped every lane, if any. */
  @Volatile private var halt: Outcome? = null

  override suspend fun doWork(): Result {
    val session = store.session()
    // Success rather than retry: with no session nothing can upload until sign-in, and the wait
    // records why.
    if (session == null) {
      setWait("signed_out", "Signed out")
      return Result.success()
    }
    val accountId = session.getString("accountId")
    try {
      // If this throws, inForeground stays false and the run is held to ORDINARY_JOB_RUN_MS.
      setForeground(foregroundInfo(store.jobCount(accountId)))
      inForeground = true
    } catch (e: Throwable) {
      Log.w(TAG, "Uploading without a foreground service", e)
    }
    store.beginRun()
    store.updateStatus { it.put("uploading", true) }
    UploadEvents.changed()

    try {
      while (true) {
        coroutineScope {
          repeat(MAX_IN_FLIGHT) { launch(Dispatchers.IO) { lane(session, accountId) } }
        }
        var waitUntil = 0L
        var waitBegan = 0L
        var retry = false
        // Photos still set aside or parked mean the batch is waiting: the last
        // single-photo wait then stands for the whole batch.
        val observedBatchWait = lastStall
        // This runs only after every lane has returned, so the sets are no longer changing.
        if (halt == null && (setAside.isNotEmpty() || parked.isNotEmpty()) && observedBatchWait != null) {
          halt = observedBatchWait
        }
        when (val stopped = halt) {
          null -> {
            if (isStopped) break
            // Without a foreground service the work goes on in a new run.
            if (pastOrdinaryJobLimit()) {
              UploadScheduler.continueInNewRun(applicationContext)
              break
            }
            // If the store cannot end the run at this snapshot, go round again.
            if (!store.endRun(snapshotVersion)) continue
          }
          is Outcome.Wait -> {
            // Failures grow with each batch-wide wait and set the length of the next retry delay.
            val failures = store.status().optInt("failures") + 1
            store.updateStatus { it.put("failures", failures) }
            setWait(stopped.reason, stopped.message)
            val now = System.currentTimeMillis()
            // Retry within this run only while it is under MAX_RUN_MS, something
            // went through within MAX_WAITING_MS and the ordinary-job limit
            // hasn't been reached; otherwise the scheduler takes over.
            val quietSince = maxOf(startedAt, store.status().optLong("lastSuccessAt"))
            if (!isStopped &&
              now - startedAt <= MAX_RUN_MS &&
              now - quietSince <= MAX_WAITING_MS &&
              !pastOrdinaryJobLimit()
            ) {
              retry = true
              waitBegan = now
              // For example, the third failure in a row waits 20 s.
              waitUntil = now + retryDelaySeconds(failures) * 1000
            }
          }
          // Signed out: handled once the loop has ended.
          else -> {}
        }
        if (!retry) break
        // Wait out the retry delay, or less if the server answers in the meantime.
        while (!isStopped && !waitOver(
            System.currentTimeMillis(),
            waitBegan,
            waitUntil,
            answeredAt
          )
        ) {
          // Polls once a second. A server answer after waitBegan ends the wait early.
          delay(WAIT_POLL_MS)
        }
        if (isStopped) break
        // Start the retry afresh: clear the stop, the stall streak and this
        // run's queue state.
        halt = null
        lastStall = null
        stallStreak.set(0)
        // The lanes have all returned, but the queue state is still cleared under the same lock
        // that guards it in claim.
        claimLock.withLock {
          setAside.clear()
          stallCounts.clear()
          parked.clear()
          pending.clear()
          snapshotVersion = -1L
        }
      }
      val terminal = halt
      if (terminal is Outcome.SignedOut) {
        // A changed token means the session was renewed during the run, so the uploads go on in a
        // new run instead of reporting a refusal.
        val advanced =
          store.session()?.optString("uploadToken") != session.optString("uploadToken")
        if (advanced) {
          UploadScheduler.continueInNewRun(applicationContext)
        } else {
          setWait("signed_out", "The upload token was refused")
        }
        return Result.success()
      }
      if (terminal is Outcome.Wait) {
        UploadScheduler.retryLater(
          applicationContext,
          retryDelaySeconds(store.status().optInt("failures").coerceAtLeast(1))
        )
        return Result.success()
      }
      clearWaitIfDone(accountId)
      return Result.success()
    } catch (e: CancellationException) {
      throw e
    } catch (e: Throwable) {
      setWait("server_error", "The uploader hit an error: ${e.message}")
      UploadScheduler.retryLater(
        applicationContext,
        retryDelaySeconds(store.status().optInt("failures") + 1)
      )
      return Result.success()
    } finally {
      // Runs on every exit, including cancellation and the early returns above.
      store.abandonRun()
      store.updateStatus { it.put("uploading", false) }
      UploadEvents.changed()
    }
  }

  private fun pastOrdinaryJobLimit() =
    !inForeground && System.currentTimeMillis() - startedAt > ORDINARY_JOB_RUN_MS

  /** Once the account has no jobs left, drop any wait that isn't a sign-out. */
  private fun clearWaitIfDone(accountId: String) {
    // A sign-out wait stays until the session changes, even with no jobs left.
    if (store.jobCount(accountId) <= 0 && store.status().optString("waitReason") != "signed_out") {
      WaitingUploadsNotice.dismiss(applicationContext)
      store.updateStatus {
        it.remove("waitReason")
        it.remove("waitMessage")
        it.put("failures", 0)
      }
    }
  }

  suspend fun lane(session: JSONObject, accountId: String) {
    while (true) {
      val job = claim(accountId) ?: return
      val uploadId = job.getString("uploadId")
      stepped(uploadId, job.optJSONObject("progress"))
      // Set when this photo stalls on its own, so it is set aside or parked below.
      var stalled = false
      try {
        // A failure to build or run the upload is a wait for this photo only.
        val outcome =
          try {
            try {
              PhotoUpload(session, job) { progress ->
                store.saveProgress(uploadId, progress)
                stepped(uploadId, progress)
              }.run()
            } catch (e: CancellationException) {
              throw e
            } catch (e: Throwable) {
              Outcome.Wait("server_error", "The photo couldn't be sent: ${e.message}", true)
            }
          } finally {
            // The photo is no longer being sent.
            SendingUploads.leave(uploadId)
          }
        when (outcome) {
          is Outcome.Attached -> {
            store.finish(job, outcome.receipt())
            done.incrementAndGet()
            stallStreak.set(0)
            store.updateStatus { status ->
              status.put("lastSuccessAt", System.currentTimeMillis())
              status.remove("waitReason")
              status.remove("waitMessage")
              status.put("failures", 0)
            }
            WaitingUploadsNotice.photoWentThrough(applicationContext)
          }
          is Outcome.HandedBack -> store.finish(
            job,
            JSONObject()
              .put("kind", "handed_back")
              .put("code", outcome.code)
              .put("error", outcome.error ?: JSONObject.NULL)
          )
          is Outcome.SignedOut -> stopCalls(outcome)
          is Outcome.Wait -> {
            // Single-photo waits add to the shared streak; other waits stop
            // every lane at once.
            val zeroByteStall =
              if (outcome.thisPhotoOnly) stallStreak.incrementAndGet() else 0
            if (outcome.thisPhotoOnly) {
              stalled = true
              lastStall = outcome
            }
            // Only the first stop is recorded, so a later wait does not replace a sign-out already
            // set.
            if (stopsEveryLane(outcome, zeroByteStall) && halt == null) {
              stopCalls(outcome)
            }
          }
        }
      } finally {
        // Released on every path, so a leaked entry can't lock a photo out of
        // the rest of the run.
        claimLock.withLock {
          inFlight.remove(uploadId)
          if (stalled) {
            val count = (stallCounts[uploadId] ?: 0) + 1
            stallCounts[uploadId] = count
            // A photo that keeps stalling is parked for the rest of the run.
            if (count >= MAX_SET_ASIDE) parked.add(uploadId) else setAside[uploadId] = System.currentTimeMillis()
          }
        }
      }
      UploadEvents.changed()
      updateNotification()
    }
  }

  private fun stopCalls(outcome: Outcome) {
    halt = outcome
    SendingUploads.stopCalls()
  }

  /**
   * Report the step this upload has reached; the callback tells whether its
   * calls may go on.
   */
  private fun stepped(uploadId: String, progress: JSONObject?) {
    // A missing or empty step is reported as "prepare". Calls go on only while nothing has halted
    // the run and no sign-out is stored; other stored waits are this worker's own earlier ones.
    SendingUploads.stepped(uploadId, progress?.optString("step")?.ifEmpty { null } ?: "prepare") {
      halt == null && store.status().optString("waitReason") != "signed_out"
    }
  }

  /** The next job to upload: a queued one, or one set aside earlier in this run. Null once nothing is left or something has set a stop. */
  private suspend fun claim(accountId: String): JSONObject? {
    while (true) {
      claimLock.withLock {
        if (halt != null || isStopped || pastOrdinaryJobLimit()) return null
        // Rescan the store's jobs only when its version has moved since the last snapshot.
        val version = store.version
        // Photos set aside long enough go back to the front of the queue, in
        // the order they were set aside.
        val savedBefore = System.currentTimeMillis() - SET_ASIDE_MS
        // Reversing before addFirst keeps the set-aside order at the front. If A then B were set
        // aside, B is pushed first and then A, so pending starts A, B.
        val saved = setAside.filterValues { it <= savedBefore }.keys.reversed()
        saved.forEach { setAside.remove(it) }
        for (id in saved) pending.addFirst(id)
        // Rescan only once pending is drained. Skipping in-flight, set-aside and parked ids keeps
        // two lanes from taking the same job.
        if (pending.isEmpty() && version != snapshotVersion) {
          snapshotVersion = version
          for (id in store.jobIds(accountId)) {
            if (id !in inFlight && id !in setAside && id !in parked) pending.add(id)
          }
        }
        while (pending.isNotEmpty()) {
          val id = pending.removeFirst()
          val row = store.job(id) ?: continue // taken by another lane since
          inFlight.add(id)
          return row
        }
        // A lane only ends when nothing is in flight or set aside. Otherwise it polls, since a
        // running job may stall and a set-aside one comes back after SET_ASIDE_MS.
        if (inFlight.isEmpty() && setAside.isEmpty()) return null
      }
      // Sleep outside the lock so other lanes can claim and release meanwhile.
      delay(IDLE_LANE_POLL_MS)
    }
  }

  private suspend fun updateNotification() {
    if (!inForeground) return
    // Publish at most once per NOTIFICATION_INTERVAL_MS.
    val publishedAt = System.currentTimeMillis()
    if (publishedAt - notifiedAt < NOTIFICATION_INTERVAL_MS) return
    notifiedAt = publishedAt
    // When nothing remains, the last notification is left as it is.
    val remaining = claimLock.withLock { pending.size + inFlight.size }
    if (remaining == 0) return
    try {
      setForeground(foregroundInfo(remaining))
    } catch (e: Throwable) {
      // The notification is cosmetic; failing to update it is ignored.
    }
  }

  override suspend fun getForegroundInfo(): ForegroundInfo {
    val session = store.session()
    val count = session?.let { store.jobCount(it.getString("accountId")) } ?: 0
    return foregroundInfo(count)
  }

  /** Record why the batch has paused and tell listeners. */
  private fun setWait(reason: String, message: String) {
    SendingUploads.stopCalls()
    store.updateStatus {
      it.put("waitReason", reason)
      it.put("waitMessage", message)
    }
    UploadEvents.changed()
  }

  /** The foreground notification, showing how many photos remain. */
  private fun foregroundInfo(remaining: Int): ForegroundInfo {
    val manager =
      applicationContext.getSystemService(Context.NOTIFICATION_SERVICE)
        as NotificationManager
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val channel =
        NotificationChannel(
          CHANNEL_ID,
          "Photo uploads",
          NotificationManager.IMPORTANCE_LOW
        )
      channel.description = "Shows while photos upload to ExampleApp"
      manager.createNotificationChannel(channel)
    }
    // Progress counts the photos finished in this run against those plus the ones remaining.
    val finished = done.get()
    // For example, 3 done and 5 remaining shows 3 of 8. A total of 0 shows an indeterminate bar.
    val total = remaining + finished
    val notification =
      NotificationCompat.Builder(applicationContext, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.stat_sys_upload)
        .setContentTitle(
          if (remaining == 1) "Uploading 1 photo" else "Uploading $remaining photos"
        )
        .setProgress(total, finished, total == 0)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setSilent(true)
        .setContentIntent(
          applicationContext.packageManager.getLaunchIntentForPackage(
            applicationContext.packageName
          )?.let {
            // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later. With no
            // launch intent, the notification has no tap action.
            PendingIntent.getActivity(
              applicationContext,
              0,
              it,
              PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
          }
        ).build()
    // Service types exist from Q on, so older versions are given none.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      ForegroundInfo(
        NOTIFICATION_ID,
        notification,
        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
      )
    } else {
      ForegroundInfo(NOTIFICATION_ID, notification)
    }
  }

  companion object {
    private const val CHANNEL_ID = "photo-uploads"
    private const val NOTIFICATION_ID = 7301
    private const val TAG = "PhotoUploadWorker"
    private const val WAIT_POLL_MS = 1_000L
    private const val NOTIFICATION_INTERVAL_MS = 1_000L
    private const val IDLE_LANE_POLL_MS = 1_000L
    /**
     * Eight minutes stays below the ten minutes the system gives ordinary background work.
     */
    private const val ORDINARY_JOB_RUN_MS = 8L * 60L * 1_000L
    private const val MAX_WAITING_MS = 30L * 60L * 1_000L
    private const val MAX_RUN_MS = 5L * 60L * 60L * 1_000L

    /** Concurrent photo streams per run. */
    const val MAX_IN_FLIGHT = 6

    /** Stalls a photo may have before it is left out of the rest of the run. */
    const val MAX_SET_ASIDE = 4

    /** How long a photo that went wrong steps aside, so other photos get a turn first but it isn't lost for the rest of the run. */
    private const val SET_ASIDE_MS = 15_000L

    /** When the server last answered; a wait that began before then is over. */
    @Volatile
    var answeredAt: Long = 0L
      private set

    /** Marks that the server answered, so waiting retries go on without sitting out their delay. */
    fun serverAnswered() {
      answeredAt = System.currentTimeMillis()
    }

    /** A wait stops every lane unless it concerns one photo only and fewer than MAX_IN_FLIGHT such waits came in a row. */
    internal fun stopsEveryLane(outcome: Outcome.Wait, streak: Int) =
      !outcome.thisPhotoOnly || streak >= MAX_IN_FLIGHT

    /** A wait is over once its time is up or the server answered after it began. */
    internal fun waitOver(now: Long, since: Long, until: Long, answeredAt: Long) =
      now >= until || answeredAt >= since

    /**
     * Callers pass failures of at least 1. The delay doubles from 5 s and is capped at 60 s: 1
     * gives 5, 2 gives 10, 3 gives 20, 4 gives 40, and 5 or more gives 80, held to 60.
     */
    fun retryDelaySeconds(failures: Int) = minOf(60L, 5L shl minOf(failures - 1, 4))
  }
}
