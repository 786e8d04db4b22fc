/*
 * Builds a one-off JSON report from the shared store and the live transfer list: the session cut
 * down to account and expiry, the status with its uploading flag masked by runActive, job counts
 * per step, one entry per running transfer, and the number of stored receipts. Each store call
 * takes the store lock on its own.
 */
package expo.modules.photouploader

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * A JSON snapshot of the uploader's session, status, queued jobs and running
 * transfers.
 */
object UploaderDiagnostics {

  fun json(store: UploadStore): String {
    val session = store.session()
    // Reported as uploading only while a run is active.
    val status = store.status().apply { put("uploading", optBoolean("uploading") && store.runActive) }
    val now = System.currentTimeMillis()
    val tasks = JSONArray()
    for (task in Transfers.snapshot()) {
      // The counter is read once so that sent and bytesSent carry the same value.
      val sent = task.bytesSent.get()
      tasks.put(JSONObject()
        .put("step", task.step)
        .put("state", "running")
        .put("sent", sent)
        .put("expected", task.bytesExpected)
        .put("dueInSeconds", 0)
        .put("ageSeconds", (now - task.startedAt) / 1000)
        .put("background", false)
        .put("redos", 0)
        .put("uploadId", task.uploadId)
        .put("itemId", task.itemId ?: JSONObject.NULL)
        .put("host", task.host)
        .put("startedAt", isoTime(task.startedAt))
        .put("bytesSent", sent)
        .put("bytesExpected", task.bytesExpected))
    }
    return JSONObject()
      .put("session", session?.let {
        // A field missing from the session gives null from opt, and put drops that key.
        JSONObject().put("accountId", it.opt("accountId")).put("expiresAt", it.opt("expiresAt"))
      } ?: JSONObject.NULL)
      .put("status", status)
      .put("jobs", JSONObject(store.stepCounts()))
      .put("tasks", tasks)
      .put("receipts", store.receipts().length())
      .toString()
  }

  /**
   * Formats in UTC, so 0 becomes 1970-01-01T00:00:00.000Z.
   */
  private fun isoTime(epochMillis: Long): String {
    val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
    format.timeZone = TimeZone.getTimeZone("UTC")
    return format.format(Date(epochMillis))
  }
}
