package expo.modules.photouploader

import android.content.Context
import android.util.Log

import androidx.work.Worker
import androidx.work.WorkerParameters

/** Runs the waiting-uploads check once the countdown has elapsed. */
class WaitingUploadsNoticeWorker(context: Context, params: WorkerParameters) :
    Worker(context, params) {
  override fun doWork(): Result {
    // Failures are only logged; the work always reports success.
    try {
      // The key must match KEY_SINCE. A missing value gives 0, so lastSuccessAt alone sets the due
      // time.
      WaitingUploadsNotice.check(applicationContext, inputData.getLong("since", 0))
    } catch (t: Throwable) {
      Log.w("WaitingUploadsNotice", "Waiting-uploads check failed", t)
    }
    // Success is reported even on failure, so WorkManager never retries a failed check.
    return Result.success()
  }
}
