/*
 * Each run fires one simulated tap, numbered by a shared counter. It triggers a haptic and records
 * a journal tap from base at the current time. It then sends an onTap event tagged with simulated,
 * index and count.
 */
package expo.modules.capture

import java.util.concurrent.ScheduledFuture
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref

internal class SimulatedTapRunnable(val fired: AtomicInteger, val count: Int, val future: Ref.ObjectRef<ScheduledFuture<*>>, val module: CaptureModule, val base: Map<String, Any?>) : Runnable {
  override fun run() {
    val index = fired.incrementAndGet()
    // A run past count, such as index 4 of 3, only stops the schedule.
    if (index > count) {
      future.element?.cancel(false)
      return
    }
    module.fireHaptic()
    try {
      val event = module.journal.recordTap(base, nowMs()).toMutableMap()
      event["simulated"] = true
      event["index"] = index
      event["count"] = count
      module.sendEvent("onTap", event)
    } catch (error: Throwable) {
      // A tap that cannot be recorded is skipped; the series goes on.
    }
    // Index 3 of 3 ends the series here instead of waiting for an extra run.
    if (index >= count) future.element?.cancel(false)
  }
}
