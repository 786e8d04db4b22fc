/*
 * Relays a tap's status change as an onJournalChange event with tapId and status.
 */
package expo.modules.capture

internal class JournalChangeHandler(val module: CaptureModule) : (String, String) -> Unit {
  override fun invoke(tapId: String, status: String) {
    module.sendEvent("onJournalChange", mapOf("tapId" to tapId, "status" to status))
  }
}
