/*
 * These tests call the upload rules directly, without the worker, using the shared test server and
 * store from UploaderTest. upload() runs one PhotoUpload to its Outcome from a chosen progress
 * state, so a test can start at put with a stale or failing storage URL. The other tests feed
 * fixed inputs to the pure helpers for failure triage, destination memory, job replacement,
 * sending and handover timing, the notice plan, and retry and lane decisions. They check each
 * result case by case.
 */
package expo.modules.photouploader

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class UploadRulesTest : UploaderTest() {
  /**
   * job.put mutates the job passed in, attaching the given progress before the run; the empty
   * lambda ignores progress callbacks.
   */
  private fun upload(job: JSONObject, progress: JSONObject): Outcome =
    runBlocking { PhotoUpload(JSONObject(session()), job.put("progress", progress)) {}.run() }

  /**
   * preparedAt defaults to now; a test passes 0 to make the prepared URL look expired.
   */
  private fun put(url: String, preparedAt: Long = System.currentTimeMillis()) =
    JSONObject().put("step", "put").put("put", JSONObject().put("url", url)).put("preparedAt", preparedAt)

  @Test
  fun triageOfApiFailures() {
    assertEquals(Outcome.SignedOut, PhotoUpload.semanticFailure(401, "", null))
    // 408 waits for this photo only.
    assertTrue((PhotoUpload.semanticFailure(408, "", null) as Outcome.Wait).thisPhotoOnly)
    // 429 also waits, with the reason server_error.
    assertEquals("server_error", (PhotoUpload.semanticFailure(429, "", null) as Outcome.Wait).reason)
    // 503 waits for every lane.
    assertFalse((PhotoUpload.semanticFailure(503, "", null) as Outcome.Wait).thisPhotoOnly)
    assertEquals(Outcome.HandedBack("http_404", null), PhotoUpload.semanticFailure(404, "", null))
    // 404 and 422 are handed back: 404 as http_404 with no message, and 422 with the code and
    // message given.
    assertEquals(Outcome.HandedBack("invalid", "no"), PhotoUpload.semanticFailure(422, "invalid", "no"))
  }

  @Test
  fun anExpiredUrlOrAStorageRefusalIsPreparedAgain() {
    val a = job("a", photo("a.jpg"))
    // With preparedAt 0 the old URL is not tried; the first request is a new prepare.
    assertTrue(upload(a, put("${server.baseUrl}/storage/old", preparedAt = 0)) is Outcome.Attached)
    assertEquals("POST /mobile/photos/prepare 200", server.log.first())
    server.log.clear()
    assertTrue(upload(job("b", photo("b.jpg")), put("${server.baseUrl}/storage/account-1%2Fb?expires=1&signature=x")) is Outcome.Attached)
    // A storage 404 on the signed URL is followed straight away by a new prepare.
    assertEquals(listOf("PUT /storage/account-1/b 404", "POST /mobile/photos/prepare 200"), server.log.take(2))
  }

  @Test
  fun stallsLeadToTheFallbackWhichResendsOnceOnAMismatch() {
    // This local server answers 503 with no body on every path; port 0 takes any free port.
    val busy = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
      createContext("/") { it.sendResponseHeaders(503, -1); it.close() }
      start()
    }
    try {
      val file = photo("a.jpg")
      // The server first hears of the photo with a checksum that its bytes don't have.
      val declared = JSONObject().put("client_upload_id", "a").put("client_item_id", "item-a").put("filename", "a.jpg")
        .put("content_type", "image/jpeg").put("byte_size", file.length()).put("checksum", PhotoUpload.md5Base64(photo("other.jpg", 10)))
        .put("folder", JSONObject()).put("bulk_import", JSONObject()).put("placement", JSONObject())
      // The prepare request is sent directly, so the server holds a checksum that the photo's
      // bytes will not match.
      PhotoUpload.http.newCall(
        Request.Builder().url("${server.baseUrl}/mobile/photos/prepare").header("Authorization", "Token $TOKEN")
          .header("X-Account-ID", "account-1").post(declared.toString().toRequestBody("application/json".toMediaType())).build(),
      ).execute().close()
      val stalling = put("http://127.0.0.1:${busy.address.port}/storage").put("stalls", 1).put("fallbackUrl", "/mobile/photos/a/upload")
      // With one stall the storage 503 is a wait for this photo alone.
      assertEquals(Outcome.Wait("weak_connection", "Photo storage answered 503", true), upload(job("a", file), JSONObject(stalling.toString())))
      // With two stalls the fallback URL is used; its 422 mismatch is followed by one resend,
      // which attaches.
      assertTrue(upload(job("a", file), stalling.put("stalls", 2)) is Outcome.Attached)
      assertTrue("PUT /mobile/photos/a/upload 422" in server.log)
      // mismatches is already 1, so a second mismatch after the bytes change is handed back
      // instead of resent.
      val mismatchedBefore = put("http://127.0.0.1:${busy.address.port}/storage").put("stalls", 2).put("fallbackUrl", "/mobile/photos/b/upload").put("mismatches", 1)
      File(file.path).writeBytes(ByteArray(5))
      assertTrue(upload(job("b", file), mismatchedBefore) is Outcome.HandedBack)
    } finally {
      busy.stop(0)
    }
  }

  @Test
  fun rememberDestinationPrefersTheAnswer() {
    val progress = JSONObject().put("bulkImportId", "old")
    val sent = JSONObject().put("folder", JSONObject().put("client_idempotency_key", "sent-folder"))
      .put("bulkImport", JSONObject().put("client_idempotency_key", "sent-import"))
    // The answered folder_id 12 is kept as the string "12". bulkImportId is removed because the
    // answer has none. The folder key comes from the answer, and the import key falls back to what
    // was sent.
    PhotoUpload.rememberDestination(progress, JSONObject().put("folder_id", 12).put("folder_client_idempotency_key", "answered"), sent)
    assertEquals("12", progress.getString("folderId"))
    assertFalse(progress.has("bulkImportId"))
    assertEquals("answered", progress.getString("folderKey"))
    assertEquals("sent-import", progress.getString("bulkImportKey"))
    // A folder key that is not a string removes folderKey.
    PhotoUpload.rememberDestination(progress, JSONObject().put("folder_client_idempotency_key", 5), sent)
    assertFalse(progress.has("folderKey"))
  }

  @Test
  fun replaceJobsDropsStaleJobsRestartsChangedOnesAndSkipsHandedBack() {
    val a = job("a", photo("a.jpg"))
    store.replaceJobs("account-1", listOf(a, job("b", photo("b.jpg"))))
    store.replaceJobs("account-2", listOf(job("z", photo("z.jpg"), "account-2")))
    store.saveProgress("a", JSONObject().put("step", "complete"))
    val version = store.version
    // Resubmitting only a: b is dropped, z of the other account stays, and version rises by
    // exactly one.
    store.replaceJobs("account-1", listOf(JSONObject(store.job("a").toString())))
    assertEquals(listOf("a", "z"), store.ownedUploadIds().sorted())
    assertEquals(version + 1, store.version)
    // A job for a different file resets progress to prepare and raises rev to 1.
    store.replaceJobs("account-1", listOf(job("a", photo("a2.jpg"))))
    val progress = store.job("a")!!.getJSONObject("progress")
    assertEquals("prepare", progress.getString("step"))
    assertEquals(1, progress.getInt("rev"))
    // Progress saved with the older rev 0 is ignored.
    store.saveProgress("a", JSONObject().put("step", "put").put("rev", 0))
    assertEquals("prepare", store.job("a")!!.getJSONObject("progress").getString("step"))
    store.finish(store.job("a")!!, JSONObject().put("kind", "handed_back"))
    store.replaceJobs("account-1", listOf(job("a", photo("a.jpg"))))
    // A job finished as handed_back is not queued again when resubmitted.
    assertEquals(0, store.jobCount("account-1"))
    store.finish(store.job("z")!!, JSONObject().put("kind", "handed_back"))
    store.replaceJobs("account-1", emptyList())
    // The same holds in another account, even after account-1's queue was emptied.
    store.replaceJobs("account-2", listOf(job("z", photo("z.jpg"), "account-2")))
    assertEquals(0, store.jobCount("account-2"))
  }

  @Test
  fun sendingAndHandoverRules() {
    val moving = SendingUploads.Motion("a", "put", 10, 1_000)
    val idle = SendingUploads.Motion("b", "put", 10, 0)
    val calling = SendingUploads.Motion("c", "prepare", 10, 1_000)
    // At 15000, only the put motion with a nonzero last value counts as sending; the idle one and
    // the prepare one do not.
    assertEquals(setOf("a"), SendingUploads.sending(listOf(moving, idle, calling), emptyMap(), 15_000))
    var handover = SendingUploads.handover(emptyMap(), "d", "complete", true, 0)
    // Repeating the handover keeps its first time, 0, rather than 50000.
    handover = SendingUploads.handover(handover, "d", "complete", true, 50_000)
    assertEquals(mapOf("d" to 0L), handover)
    assertEquals(setOf("d"), SendingUploads.sending(emptyList(), handover, 119_000))
    // With a handover at 0, d is sending at 119000 and no longer at 120000.
    assertEquals(emptySet<String>(), SendingUploads.sending(emptyList(), handover, 120_000))
    // A complete motion for d keeps it sending at 130000, past the handover window.
    assertEquals(setOf("d"), SendingUploads.sending(listOf(SendingUploads.Motion("d", "complete", 1, 100_000)), handover, 130_000))
    // A handover with step put removes d.
    assertEquals(emptyMap<String, Long>(), SendingUploads.handover(handover, "d", "put", true, 1))
  }

  @Test
  fun theNoticePlan() {
    val minute = 60_000L
    assertEquals(WaitingUploadsNotice.Plan.Dismiss, WaitingUploadsNotice.plan(0, true, true, 3, 0, 0, false))
    assertEquals(WaitingUploadsNotice.Plan.Dismiss, WaitingUploadsNotice.plan(0, false, true, 0, 0, 0, false))
    assertEquals(WaitingUploadsNotice.Plan.CheckAt(5 * minute), WaitingUploadsNotice.plan(0, false, true, 3, 0, 0, true))
    // With the other inputs unchanged, a first value of 10 minutes plans a check at 25 minutes,
    // and 24 minutes plans a notice for 3 photos.
    assertEquals(WaitingUploadsNotice.Plan.CheckAt(25 * minute), WaitingUploadsNotice.plan(10 * minute, false, true, 3, 0, 5 * minute, false))
    assertEquals(WaitingUploadsNotice.Plan.Post(3), WaitingUploadsNotice.plan(24 * minute, false, true, 3, 0, 5 * minute, false))
  }

  @Test
  fun retryDelaysAndWhenAWaitStopsEveryLane() {
    // The delays double from 5 seconds and stop at 60: 5, 10, 20, 40, 60, 60.
    assertEquals(listOf(5L, 10L, 20L, 40L, 60L, 60L), (1..6).map(PhotoUploadWorker::retryDelaySeconds))
    val single = Outcome.Wait("weak_connection", "", true)
    // A this-photo-only wait stops every lane only once MAX_IN_FLIGHT is reached; a general wait
    // stops them all even at 0.
    assertFalse(PhotoUploadWorker.stopsEveryLane(single, PhotoUploadWorker.MAX_IN_FLIGHT - 1))
    assertTrue(PhotoUploadWorker.stopsEveryLane(single, PhotoUploadWorker.MAX_IN_FLIGHT))
    assertTrue(PhotoUploadWorker.stopsEveryLane(Outcome.Wait("server_error", ""), 0))
    assertTrue(PhotoUploadWorker.waitOver(10, 5, 10, 0))
    assertTrue(PhotoUploadWorker.waitOver(6, 5, 10, 5))
    assertFalse(PhotoUploadWorker.waitOver(6, 5, 10, 4))
  }
}
