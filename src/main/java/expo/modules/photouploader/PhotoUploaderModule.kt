package expo.modules.photouploader

import android.content.Context
import android.util.Log
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import org.json.JSONArray
import org.json.JSONObject

/**
 * The native photo uploader, as the JavaScript side sees it.
 *
 * The session and the upload records live in an [UploadStore]; this module hands the session
 * to the store, passes the queue and the receipts between the screen and the store, and starts,
 * restarts or cancels the upload worker and the waiting-uploads reminder.
 */
class PhotoUploaderModule : Module() {
  /**
   * This throws once the React context is gone. That reaches every store call, which is why the
   * lifecycle hooks catch and log.
   */
  private val context: Context
    get() = appContext.reactContext ?: throw IllegalArgumentException("React context is gone")

  private val store: UploadStore
    get() = UploadStore.get(context)

  override fun definition() =
    ModuleDefinition {
      Name("PhotoUploader")

      Events("onChange", "onSending")

      OnStartObserving("onChange") {
        // There is a single listener slot, so a later start replaces the earlier listener.
        UploadEvents.listener = { sendEvent("onChange", emptyMap<String, Any?>()) }
      }

      OnStopObserving("onChange") {
        UploadEvents.listener = null
      }

      // The module announces when a batch really goes out and when it really ends; the current
      // state is published as soon as someone starts listening.
      OnStartObserving("onSending") {
        SendingUploads.listener = { sendEvent("onSending", emptyMap<String, Any?>()) }
        SendingUploads.publish()
      }

      OnStopObserving("onSending") {
        SendingUploads.listener = null
      }

      OnCreate {
        try {
          WaitingUploadsNotice.watchApp(context)
        } catch (e: Throwable) {
          Log.w("PhotoUploader", "Waiting-uploads notice not watching the app", e)
        }
      }

      OnActivityEntersForeground {
        try {
          // Kick the scheduler when the signed-in account still has queued uploads.
          val accountId = store.session()?.optString("accountId")?.takeIf { it.isNotEmpty() }
          // A missing or empty accountId becomes null above, so no kick happens.
          if (accountId != null && store.jobCount(accountId) > 0) {
            UploadScheduler.kick(context)
          }
        } catch (e: Throwable) {
          Log.w("PhotoUploader", "Foreground kick skipped", e)
        }
      }

      Function("setSession") { json: String ->
        store.setSession(JSONObject(json))

        // A signed-out pause is cleared the moment a fresh session is in hand, without
        // waiting for the next queue to arrive.
        val wasWaiting = store.status().optString("waitReason") == "signed_out"

        // The "signed_out" value looked for here is the one clearSession writes.
        if (wasWaiting) {
          store.updateStatus { it.remove("waitReason") }
        }

        // Nothing is scheduled when no upload is owned. After a signed-out pause the worker is
        // restarted rather than kicked.
        if (store.ownedUploadIds().isNotEmpty()) {
          if (wasWaiting) UploadScheduler.restart(context) else UploadScheduler.kick(context)
        }
      }

      Function("getSession") {
        val session = store.session() ?: return@Function null

        // Only the fields the screen needs: where to send and who is signed in.
        JSONObject()
          .put("sessionId", session.opt("sessionId"))
          .put("accountId", session.opt("accountId"))
          .put("baseUrl", session.opt("baseUrl"))
          .put("expiresAt", session.opt("expiresAt"))
          .toString()
      }

      // Signing out drops the session, cancels the worker and the reminder, and marks the
      // uploads as waiting on a sign-in.
      Function("clearSession") {
        store.clearSession()
        UploadScheduler.cancel(context)
        WaitingUploadsNotice.dismiss(context)
        // This runs after the cancel, so the status shows "uploading" as false once the worker is
        // stopped.
        store.updateStatus { it.put("waitReason", "signed_out").put("uploading", false) }
      }

      Function("sync") { accountId: String, queueJson: String ->
        val queue = JSONArray(queueJson)
        // This is counted before the queue is replaced, so "drained" means this sync emptied a
        // queue that still had jobs. Syncing an already empty queue dismisses nothing.
        val operated = store.jobCount(accountId)

        // Every entry is converted before replaceJobs runs, so an entry that is not an object
        // throws and leaves the stored jobs unchanged.
        store.replaceJobs(accountId, (0 until queue.length()).map { queue.getJSONObject(it) })

        val remaining = store.jobCount(accountId)

        // A queue that has just drained needs no reminder any more.
        val drained = operated > 0 && remaining == 0
        if (drained) {
          WaitingUploadsNotice.dismiss(context)
        }

        if (remaining > 0) {
          WaitingUploadsNotice.queueChanged(context)
        }

        // Start the worker only for a non-empty queue of the signed-in account.
        val stored = store.session()
        // A sync for an account other than the signed-in one only updates that account's jobs and
        // never starts the worker.
        if (stored != null && stored.optString("accountId") == accountId && store.jobCount(accountId) > 0) {
          UploadScheduler.kick(context)
        }
      }

      Function("ownedUploadIds") {
        JSONArray(store.ownedUploadIds()).toString()
      }

      // The uploads whose bytes are moving right now.
      Function("sendingUploadIds") {
        JSONArray(SendingUploads.snapshot()).toString()
      }

      // The receipts the store holds for the server.
      Function("receipts") {
        store.receipts().toString()
      }

      Function("ackReceipts") { idsJson: String ->
        val ids = JSONArray(idsJson)
        store.ackReceipts((0 until ids.length()).map { ids.getString(it) })
      }

      // The stored status plus the number of queued uploads.
      Function("status") {
        val session = store.session()

        // "Uploading" only counts while a worker run is actually active.
        val status = store.status()
        // A stored "uploading" of true reads as false here unless a worker run is active right
        // now.
        val out = status.put("uploading", status.optBoolean("uploading") && store.runActive)
        // The signed-in account's queue when there is a session, otherwise every owned upload.
        out.put(
          "queued",
          session?.let { store.jobCount(it.getString("accountId")) } ?: store.ownedUploadIds().size,
        ).toString()
      }

      // Resets the failure count and restarts the worker.
      Function("retryNow") {
        store.updateStatus { it.put("failures", 0) }
        UploadScheduler.restart(context)
      }

      // A server answer ends a pause that is not a signed-out pause; the worker is restarted
      // unless a run is already active.
      Function("serverAnswered") {
        val waitReason = store.status().optString("waitReason")
        // optString returns an empty string for a missing key, so an empty value means no pause is
        // recorded.
        if (waitReason.isNotEmpty() && waitReason != "signed_out") {
          PhotoUploadWorker.serverAnswered()
          if (!store.runActive) {
            UploadScheduler.restart(context)
          }
        }
      }

      // The uploader's diagnostic state as JSON.
      AsyncFunction("diagnostics") {
        UploaderDiagnostics.json(store)
      }
    }
}
