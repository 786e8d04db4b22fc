/*
 * Forwards whole-process foreground and background events to WaitingUploadsNotice, wrapping each
 * in guarded so a thrown error is only logged.
 */
package expo.modules.photouploader

import android.content.Context

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Foreground or background of the whole app.
 */
internal class AppVisibilityObserver(private val app: Context) : DefaultLifecycleObserver {
  /**
   * Marks the app visible and cancels the countdown and any shown notice.
   */
  override fun onStart(owner: LifecycleOwner) =
      WaitingUploadsNotice.guarded("not cleared") { WaitingUploadsNotice.appShown(app) }

  /**
   * Restarts the countdown, or dismisses when nothing is queued.
   */
  override fun onStop(owner: LifecycleOwner) =
      WaitingUploadsNotice.guarded("not scheduled") { WaitingUploadsNotice.appLeft(app) }
}
