/*
 * Writes a fixture photo for one tap and settles the promise. With no journal row it rejects with
 * E_NO_TAP. Otherwise it writes to the tap's original path, marks the tap captured, emits
 * onJournalChange, queues processing and resolves. Any throw in that block marks the tap failed
 * and rejects with E_FIXTURE.
 */
package expo.modules.capture

import expo.modules.kotlin.Promise

internal class FixtureWriteTask(val module: CaptureModule, val tapId: String, val promise: Promise, val lotLabel: String, val importLabel: String, val source: String) : Runnable {
  override fun run() {
    val row = module.journal.row(tapId)
    if (row == null) {
      promise.reject("E_NO_TAP", "No journal row for this tap.", null)
      return
    }
    val destination = CapturePaths.original(module.context, tapId)
    runCatching {
      // seq is read as a Long and narrowed (7L becomes 7), or 0 when missing; t_touch falls back
      // to the current time.
      CaptureFixture.write(
          destination, (row["seq"] as? Long)?.toInt() ?: 0, lotLabel, importLabel, (row["t_touch"] as? Double) ?: nowMs())
      val result = module.journal.markCaptured(tapId, destination.path, source)
      module.sendEvent("onJournalChange", mapOf("tapId" to tapId, "status" to "captured"))
      module.processor.enqueue(tapId)
      promise.resolve(result)
    } .onFailure { error ->
      module.journal.markFailed(tapId, error.message ?: "Fixture failed.")
      promise.reject("E_FIXTURE", error.message ?: "Fixture failed.", error)
    }
  }
}
