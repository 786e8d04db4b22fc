/*
 * UploaderTest gives every uploader test a fresh UploadServer that accepts TOKEN, closes it
 * afterwards, and builds session JSON, photo files, job JSON and calls into the PhotoUploader
 * module. PhotoUploaderTest drives the whole path: a session and a queue go in through `call`, the
 * worker uploads to the test server, and the results come back as receipts, status and events. The
 * server log holds lines such as "POST /mobile/photos/prepare 200", which the tests match to see
 * which requests went out and how they were answered. Other tests move the host between background
 * and foreground and let time pass, to check when the worker and the waiting-photos notice start.
 */
package expo.modules.photouploader

import android.Manifest
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestWorkerBuilder
import com.fenvomex.app.AppTest
import java.io.File
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import uploadserver.UploadServer

/** Runs in the package so that it can reach the store, as the worker does. */
abstract class UploaderTest : AppTest() {
  /**
   * This field is reassigned by batchWaitingForTheServerThatIsBackNow, so stopServer closes
   * whichever server is current at the end of the test.
   */
  lateinit var server: UploadServer

  @Before
  fun startServer() {
    server = UploadServer(TOKEN)
  }

  @After
  fun stopServer() = server.close()

  val store get() = UploadStore.get(host.app)

  fun session(account: String = "account-1", token: String = TOKEN, baseUrl: String = server.baseUrl) =
    JSONObject().put("sessionId", "session-1").put("accountId", account).put("baseUrl", baseUrl).put("uploadToken", token)
      .put("expiresAt", "2027-01-01T00:00:00Z").toString()

  /**
   * The content is size bytes of (index * 7) truncated to a byte, so two photos of the same size
   * have equal bytes.
   */
  fun photo(name: String, size: Int = 4096) = File(host.app.filesDir, name).apply { writeBytes(ByteArray(size) { (it * 7).toByte() }) }

  /**
   * The job carries the file as a file URI and idempotency keys for folder and import; placement
   * position is 1.
   */
  fun job(id: String, file: File, account: String = "account-1") = JSONObject()
    .put("uploadId", id).put("itemId", "item-$id").put("accountId", account).put("fileUri", "file://${file.path}")
    .put("filename", file.name).put("contentType", "image/jpeg")
    .put("folder", JSONObject().put("client_idempotency_key", "folder-1"))
    .put("bulkImport", JSONObject().put("client_idempotency_key", "import-1"))
    .put("placement", JSONObject().put("position", 1))

  /**
   * The jobs go as one JSON array string, scoped to the account given.
   */
  fun sync(account: String, vararg jobs: JSONObject) = call("PhotoUploader", "sync", account, JSONArray(jobs.toList()).toString())

  fun receipts() = jsonArray(call("PhotoUploader", "receipts")).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

  fun status() = json(call("PhotoUploader", "status"))

  /**
   * Polls the receipts until at least count exist, failing the test after timeoutMs, which is 30
   * seconds by default.
   */
  fun awaitReceipts(count: Int, timeoutMs: Long = 30_000) = assertTrue(host.waitFor(timeoutMs) { receipts().size >= count })

  companion object {
    const val TOKEN = "test-token"
  }
}

class PhotoUploaderTest : UploaderTest() {
  @Test
  fun theSessionIsKeptAndShownWithoutItsToken() {
    call("PhotoUploader", "setSession", session())
    val shown = json(call("PhotoUploader", "getSession"))
    // The shown session leaves out uploadToken, while the store still holds it.
    assertEquals(setOf("sessionId", "accountId", "baseUrl", "expiresAt"), shown.keys().asSequence().toSet())
    assertEquals(TOKEN, store.session()!!.getString("uploadToken"))
  }

  @Test
  fun syncUploadsTheQueueThroughTheWorkerToTheServer() {
    val changes = listen("PhotoUploader", "onChange")
    call("PhotoUploader", "setSession", session())
    // The third job points at a file that does not exist; it must be handed back while the other
    // two still upload.
    sync("account-1", job("a", photo("a.jpg")), job("b", photo("b.jpg")), job("c", File(host.app.filesDir, "gone.jpg")))
    awaitReceipts(3)
    val byId = receipts().associateBy { it.getString("uploadId") }
    assertEquals("handed_back", byId.getValue("c").getString("kind"))
    assertEquals("file_missing", byId.getValue("c").getString("code"))
    for (id in listOf("a", "b")) {
      assertEquals("attached", byId.getValue(id).getString("kind"))
      assertEquals("item-$id", byId.getValue(id).getJSONObject("item").getString("client_item_id"))
      assertEquals("fld_1", byId.getValue(id).getString("folderServerId"))
    }
    // The storage PUT path joins the account and the upload id.
    assertTrue(server.log.containsAll(listOf("POST /mobile/photos/prepare 200", "PUT /storage/account-1/a 200", "POST /mobile/photos/a/complete 200")))
    assertTrue(host.foregroundNotifications.first().startsWith("Uploading "))
    // The test waits for the run to end, then checks that no job is still queued.
    assertTrue(host.waitFor { !status().getBoolean("uploading") })
    assertEquals(0, status().getInt("queued"))
    assertTrue(changes.isNotEmpty())
  }

  @Test
  fun aRefusedTokenEndsInTheSignedOutWait() {
    call("PhotoUploader", "setSession", session(token = "wrong"))
    sync("account-1", job("a", photo("a.jpg")))
    assertTrue(host.waitFor { status().optString("waitReason") == "signed_out" })
    // A 401 on prepare is the only request made, so nothing is retried after the refusal.
    assertEquals(listOf("POST /mobile/photos/prepare 401"), server.log.toList())
    // The job stays owned after the refusal rather than being dropped.
    assertEquals(listOf("a"), jsonArray(call("PhotoUploader", "ownedUploadIds")).let { listOf(it.getString(0)) })
  }

  @Test
  fun clearSessionWaitsForSignInAndANewSessionRestartsTheUploads() {
    call("PhotoUploader", "clearSession")
    assertEquals("signed_out", status().getString("waitReason"))
    assertFalse(status().getBoolean("uploading"))
    sync("account-1", job("a", photo("a.jpg")))
    // After time passes while signed out, no request may have been made.
    host.letTimePass(500)
    assertTrue(server.log.isEmpty())
    call("PhotoUploader", "setSession", session())
    awaitReceipts(1)
    // optString gives "" when the key is absent, so this holds whether the reason was removed or
    // emptied.
    assertEquals("", status().optString("waitReason"))
  }

  @Test
  fun receiptsComeOldestFirstAndAcknowledgedOnesGo() {
    call("PhotoUploader", "setSession", session())
    sync("account-1", job("a", photo("a.jpg")), job("b", File(host.app.filesDir, "gone.jpg")))
    awaitReceipts(2)
    val ids = receipts().map { it.getString("uploadId") }
    // The missing file fails at once, so its receipt is older than the uploaded photo's.
    assertEquals(listOf("b", "a"), ids)
    call("PhotoUploader", "ackReceipts", """["b"]""")
    assertEquals(listOf("a"), receipts().map { it.getString("uploadId") })
  }

  @Test
  fun statusAndOwnedUploadsWhileNothingRuns() {
    // No session is set, so nothing runs and both jobs stay queued and owned.
    sync("account-1", job("a", photo("a.jpg")), job("b", photo("b.jpg")))
    assertEquals(listOf("a", "b"), jsonArray(call("PhotoUploader", "ownedUploadIds")).let { a -> (0 until a.length()).map(a::getString) }.sorted())
    assertEquals(2, status().getInt("queued"))
    assertFalse(status().getBoolean("uploading"))
  }

  @Test
  fun diagnosticsShowTheSessionJobsAndReceipts() {
    call("PhotoUploader", "setSession", session())
    sync("account-2", job("a", photo("a.jpg"), "account-2"))
    val diagnostics = json(call("PhotoUploader", "diagnostics"))
    assertEquals("account-1", diagnostics.getJSONObject("session").getString("accountId"))
    assertFalse(diagnostics.getJSONObject("session").has("uploadToken"))
    // Diagnostics count jobs by step: the account-2 job sits at prepare.
    assertEquals(1, diagnostics.getJSONObject("jobs").getInt("prepare"))
    assertEquals(0, diagnostics.getInt("receipts"))
  }

  /**
   * Closes the server but keeps its port, points the session at that port so requests fail, and
   * waits for server_unreachable. It then starts a new server on the same port, so only the
   * batch's own wait stands between it and success.
   */
  private fun batchWaitingForTheServerThatIsBackNow() {
    val port = server.baseUrl.substringAfterLast(':').toInt()
    server.close()
    call("PhotoUploader", "setSession", session(baseUrl = "http://127.0.0.1:$port"))
    sync("account-1", job("a", photo("a.jpg")))
    assertTrue(host.waitFor { status().optString("waitReason") == "server_unreachable" })
    server = UploadServer(TOKEN, port)
  }

  @Test
  fun serverAnsweredEndsTheWaitOfABatchAtOnce() {
    batchWaitingForTheServerThatIsBackNow()
    call("PhotoUploader", "serverAnswered")
    // The 3-second limit is below the first 5-second retry delay, so only an ended wait lets the
    // receipt arrive in time.
    awaitReceipts(1, timeoutMs = 3_000)
  }

  @Test
  fun retryNowStartsAWaitingBatchAgainAtOnce() {
    batchWaitingForTheServerThatIsBackNow()
    call("PhotoUploader", "retryNow")
    awaitReceipts(1, timeoutMs = 3_000)
    // Retrying now also resets the failure count.
    assertEquals(0, status().getInt("failures"))
  }

  @Test
  fun aCompleteCallIsSendingEvenWithAnEarlierRunsWaitStored() {
    // Stores a wait reason left over from an earlier run and a job already at the complete step.
    store.updateStatus { it.put("waitReason", "server_unreachable") }
    store.replaceJobs("account-1", listOf(job("a", photo("a.jpg"))))
    store.saveProgress("a", JSONObject().put("step", "complete"))
    // While this holds the server object's monitor, the job at the complete step must be listed as
    // sending despite the stored wait reason.
    synchronized(server) {
      call("PhotoUploader", "setSession", session())
      assertTrue(host.waitFor(5_000) { call("PhotoUploader", "sendingUploadIds") == "[\"a\"]" })
    }
  }

  @Test
  fun sendingIsAnnouncedOnceListenedTo() {
    val sending = listen("PhotoUploader", "onSending")
    call("PhotoUploader", "setSession", session())
    sync("account-1", job("a", photo("a.jpg", 256 * 1024)))
    awaitReceipts(1)
    assertTrue(host.waitFor { sending.isNotEmpty() })
    // Once the upload has finished and 600 ms have passed, nothing is listed as sending.
    host.letTimePass(600)
    assertEquals("[]", call("PhotoUploader", "sendingUploadIds"))
  }

  @Test
  fun comingToTheForegroundWithQueuedUploadsKicksTheWorker() {
    call("PhotoUploader", "setSession", session())
    store.replaceJobs("account-1", listOf(job("a", photo("a.jpg"))))
    // While in the background the queued job is not uploaded; coming to the foreground starts the
    // worker.
    host.background()
    assertTrue(receipts().isEmpty())
    host.foreground()
    awaitReceipts(1)
  }

  @Test
  fun photosLeftWaitingInTheBackgroundGetANoticeUntilTheAppIsShown() {
    // Posting the notice needs this permission.
    shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    call("PhotoUploader", "setSession", session())
    store.replaceJobs("account-1", listOf(job("a", photo("a.jpg"))))
    host.background()
    // Going to the background enqueues exactly one unique work item for the notice.
    val countdown = WorkManager.getInstance(host.app).getWorkInfosForUniqueWork("photo-upload-waiting-notice").get()
    assertEquals(WorkInfo.State.ENQUEUED, countdown.single().state)
    // since lies DELAY_MS plus 1 ms in the past, so the delay is already over when the worker is
    // run directly.
    val since = System.currentTimeMillis() - WaitingUploadsNotice.DELAY_MS - 1
    val worker = TestWorkerBuilder.from(host.app, WaitingUploadsNoticeWorker::class.java, Executors.newSingleThreadExecutor())
      .setInputData(Data.Builder().putLong(WaitingUploadsNotice.KEY_SINCE, since).build()).build()
    assertEquals(ListenableWorker.Result.success(), worker.doWork())
    assertEquals(listOf("${WaitingUploadsNotice.TITLE}: ${WaitingUploadsNotice.body(1)}"), host.notifications())
    host.foreground()
    // Coming to the foreground removes the notice.
    assertTrue(host.notifications().none { it.startsWith(WaitingUploadsNotice.TITLE) })
  }
}
