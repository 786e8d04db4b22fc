package expo.modules.photouploader

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * When a photo has waited unusually long to upload, tells the user the upload is still pending
 * so a photo is not left sitting quietly in the queue: notification copy plus the small decisions
 * behind it, with the Android timers and system calls wrapped around it. While the app is visible
 * nothing is shown.
 */
object WaitingUploadsNotice {
  /**
   * Shown as the notification title; the body comes from body().
   */
  const val TITLE = "Photos waiting to upload"
  /**
   * 20 minutes (1,200,000 ms) from the later of `since` and the last success until the notice is
   * due.
   */
  const val DELAY_MS = 20L * 60L * 1000L
  // Only consulted while a run is active.
  const val RUN_RECHECK_MS = 5L * 60L * 1000L
  private const val EARLY_MS = 60L * 1000L
  private const val CHANNEL_ID = "waiting-uploads"
  private const val NOTIFICATION_ID = 7302
  private const val WORK_NAME = "photo-upload-waiting-notice"
  const val KEY_SINCE = "since"
  private const val TAG = "WaitingUploadsNotice"

  /**
   * Written by the lifecycle observer on the main thread and read by the worker on a background
   * thread.
   */
  @Volatile
  var appVisible = false
    private set
  private val watching = AtomicBoolean(false)

  /** What the worker should do when it wakes. */
  sealed class Plan {
    data class Post(val count: Int) : Plan()
    data class CheckAt(val atMillis: Long) : Plan()
    object Dismiss : Plan()
  }

  fun body(count: Int): String =
      if (count == 1) "1 photo is still waiting. Open ListEngine to finish uploading."
      else "$count photos are still waiting. Open ListEngine to finish uploading."

  /**
   * Decides what to do now, or exactly when to look again.
   * An oldest photo that keeps failing keeps `since` in the past, so only a real success resets the clock.
   */
  fun plan(
      now: Long,
      appVisible: Boolean,
      signedIn: Boolean,
      queued: Int,
      since: Long,
      lastSuccessAt: Long,
      uploading: Boolean,
  ): Plan {
    // The order matters: hiding conditions win over a run in progress, and a run in progress wins
    // over the timer.
    if (appVisible || !signedIn || queued == 0) return Plan.Dismiss
    if (uploading) return Plan.CheckAt(now + RUN_RECHECK_MS)
    // Example: since = 0, lastSuccessAt = 5 min, so due = 25 min. At now = 24 min this posts; at
    // now = 10 min it checks again at 25 min.
    val reference = maxOf(since, lastSuccessAt)
    val due = reference + DELAY_MS
    // Posts a little early, up to EARLY_MS before it is due.
    return if (now >= due - EARLY_MS) Plan.Post(queued) else Plan.CheckAt(due)
  }

  /** Idempotent. */
  fun watchApp(context: Context) {
    // Registers the observer at most once per process, however many callers there are.
    if (!watching.compareAndSet(false, true)) return
    val app = context.applicationContext
    // ProcessLifecycleOwner.get() and addObserver() both require the main thread.
    Handler(Looper.getMainLooper()).post {
      ProcessLifecycleOwner.get()
          .lifecycle
          .addObserver(AppVisibilityObserver(app))
    }
  }

  /** A callback must never crash the app. */
  internal fun guarded(failure: String, block: () -> Unit) {
    // Catches Throwable, so Errors thrown by the block are also only logged.
    try {
      block()
    } catch (t: Throwable) {
      Log.w(TAG, "Waiting-uploads notice $failure", t)
    }
  }

  /** Process came to the foreground: hide the notice, stop watching. */
  fun appShown(context: Context) {
    appVisible = true
    dismiss(context)
  }

  /** Process went to the background: arm the countdown, or stand down if nothing is waiting. */
  fun appLeft(context: Context) {
    appVisible = false
    // Signed out counts as zero queued, so this also stands down.
    if (queued(context) == 0) return dismiss(context)
    // REPLACE so this backgrounding's countdown is the one kept.
    enqueue(context, System.currentTimeMillis(), DELAY_MS, ExistingWorkPolicy.REPLACE)
  }

  /** The queue changed: arm the countdown if it isn't already running. */
  fun queueChanged(context: Context) {
    if (appVisible || queued(context) == 0) return
    enqueue(context, System.currentTimeMillis(), DELAY_MS, ExistingWorkPolicy.KEEP)
  }

  /** A photo went through: take down any notice already showing. */
  fun photoWentThrough(context: Context) {
    // Leaves the countdown running. The next check sees the new lastSuccessAt and moves the due
    // time forward.
    cancelNotification(context)
  }

  /** Cancels the countdown and hides the notice. */
  fun dismiss(context: Context) {
    WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
    cancelNotification(context)
  }

  /** Called by the worker once the countdown has run. */
  internal fun check(context: Context, since: Long) {
    // Reads fresh state on each wake rather than trusting the state from when the work was queued.
    val store = UploadStore.get(context)
    val accountId = accountId(store)
    val signedIn = accountId != null
    val now = System.currentTimeMillis()
    val status = store.status()
    val plan =
        plan(
            now = now,
            appVisible = appVisible,
            signedIn = signedIn,
            queued = if (accountId != null) store.jobCount(accountId) else 0,
            since = since,
            lastSuccessAt = status.optLong("lastSuccessAt"),
            uploading = status.optBoolean("uploading") && store.runActive,
        )
    when (plan) {
      is Plan.Post -> post(context, plan.count)
      is Plan.CheckAt -> enqueue(context, since, plan.atMillis - now, ExistingWorkPolicy.APPEND_OR_REPLACE)
      Plan.Dismiss -> cancelNotification(context)
    }
  }

  private fun queued(context: Context): Int {
    val store = UploadStore.get(context)
    val accountId = accountId(store) ?: return 0
    return store.jobCount(accountId)
  }

  private fun accountId(store: UploadStore): String? =
      store.session()?.optString("accountId")?.takeIf { it.isNotEmpty() }

  /**
   * KEEP leaves a pending countdown's clock alone, so repeated queue changes can call this freely;
   * REPLACE restarts it, which is what backgrounding wants.
   */
  private fun enqueue(context: Context, since: Long, delayMs: Long, policy: ExistingWorkPolicy) {
    val request =
        OneTimeWorkRequest.Builder(WaitingUploadsNoticeWorker::class.java)
            .setInitialDelay(delayMs.coerceAtLeast(0L), TimeUnit.MILLISECONDS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setInputData(Data.Builder().putLong(KEY_SINCE, since).build())
            .build()
    WorkManager.getInstance(context).enqueueUniqueWork(WORK_NAME, policy, request)
  }

  private fun cancelNotification(context: Context) {
    (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(
        NOTIFICATION_ID)
  }

  private fun canNotify(context: Context, manager: NotificationManager): Boolean {
    // On API 33 and later, posting needs the runtime POST_NOTIFICATIONS grant. The switch in
    // system settings applies on every version.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
    )
        return false
    return manager.areNotificationsEnabled()
  }

  private fun post(context: Context, count: Int) {
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    if (!canNotify(context, manager)) return
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Channels are required from API 26. Creating one that already exists does not duplicate it.
      manager.createNotificationChannel(
          NotificationChannel(
                  CHANNEL_ID,
                  "Waiting uploads",
                  NotificationManager.IMPORTANCE_DEFAULT,
              )
              .apply { description = "When photos have waited a long time to upload" })
    }
    val text = body(count)
    val builder =
        NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle(TITLE)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
    context.packageManager.getLaunchIntentForPackage(context.packageName)?.let { launch ->
      builder.setContentIntent(
          PendingIntent.getActivity(
              context,
              NOTIFICATION_ID,
              launch,
              PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
          ))
    }
    try {
      manager.notify(NOTIFICATION_ID, builder.build())
    } catch (error: SecurityException) {
      Log.w(TAG, "Waiting-uploads notice not shown", error)
    }
  }
}
