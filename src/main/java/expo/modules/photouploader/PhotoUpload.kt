package expo.modules.photouploader

import android.net.Uri
import android.util.Base64
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Dispatcher
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * One photo through the ListEngine mobile upload API:
 *   prepare -> PUT the bytes to the signed URL -> complete (or attach at
 *   prepare, when the server already has the bytes). The current step is
 *   handed to [saveProgress] after every change, so a run can resume.
 */
internal class PhotoUpload(
  private val session: JSONObject,
  private val job: JSONObject,
  private val saveProgress: (JSONObject) -> Unit
) {
  /**
   * Trimming the trailing slash keeps "$baseUrl/mobile/..." from producing a double slash.
   */
  private val baseUrl = session.getString("baseUrl").trimEnd('/')
  private val file = File(Uri.parse(job.getString("fileUri")).path ?: "")

  /** Step state, handed to [saveProgress] after every change. */
  private val progress: JSONObject = job.optJSONObject("progress") ?: JSONObject()

  private fun moveTo(step: String) {
    progress.put("step", step)
    // The same progress object is passed every time, so it includes the put, fallback and
    // destination fields as well as the step.
    saveProgress(progress)
  }

  /** Runs (or resumes) the photo from whatever step its last checkpoint names. */
  suspend fun run(): Outcome {
    // Put can send the run back to prepare, and complete can send it back to prepare or put. The
    // step cap stops that cycle from looping forever within one run.
    repeat(MAX_STEPS) {
      // A checkpoint with no step starts at prepare. Any step name other than prepare or put
      // resumes at complete.
      when (progress.optString("step").ifEmpty { "prepare" }) {
        "prepare" -> prepare()?.let { return it }
        "put" -> put()?.let { return it }
        else -> complete()?.let { return it }
      }
    }
    return Outcome.Wait(
      reason = "server_error",
      message = "The photo did not finish after $MAX_STEPS steps",
      thisPhotoOnly = true
    )
  }

  /** null means: continue with the next step; an [Outcome] ends this run. */
  private suspend fun prepare(): Outcome? {
    // The existence check runs first because the checksum below opens the file.
    if (!file.exists()) {
      return Outcome.HandedBack("file_missing", "The photo file is gone")
    }

    val body = JSONObject()
      .put("client_upload_id", job.getString("uploadId"))
      .put("client_item_id", job.getString("itemId"))
      .put("image_revision", job.optInt("imageRevision", 1))
      .put("filename", job.getString("filename"))
      .put("content_type", job.optString("contentType", "image/jpeg"))
      .put("byte_size", file.length())
      .put("checksum", md5Base64(file))
      .put("folder", job.getJSONObject("folder"))
      .put("bulk_import", job.getJSONObject("bulkImport"))
      .put("placement", job.getJSONObject("placement"))

    val response = try {
      prepareGate.withPermit { api("$baseUrl/mobile/photos/prepare", "POST", body, step = "prepare") }
    } catch (error: IOException) {
      return apiUnreachable(error)
    }
    // This runs before the status switch, so "attached" below already carries the folder and bulk
    // ids from this answer.
    if (response.status == 200) rememberDestination(progress, response.json, job)

    // 200: "attached" ends the photo, "verified" skips to complete, otherwise PUT the bytes.
    if (response.status == 200) {
      return when (response.json.optString("status")) {
        "attached" -> attached(response.json.optJSONObject("item") ?: JSONObject())
        "verified" -> {
          moveTo("complete")
          null
        }
        else -> {
          val put = response.json.optJSONObject("put")
            ?: return Outcome.Wait("server_error", "ListEngine gave an answer the app didn't expect")
          progress.put("put", put)
          // When there is no fallback_url, this stores "", which stalled() and
          // putThroughFallback() treat as having no fallback route.
          progress.put("fallbackUrl", response.json.optString("fallback_url"))
          progress.put("preparedAt", System.currentTimeMillis())
          // A fresh signed URL starts with a clean stall count.
          progress.remove("stalls")
          moveTo("put")
          null
        }
      }
    }
    return semanticFailure(response)
  }

  /** null = continue with the saved step; an [Outcome] ends this run. */
  private suspend fun put(): Outcome? {
    val put = progress.optJSONObject("put") ?: run {
      moveTo("prepare") // no signed URL saved: prepare again
      return null
    }
    // A missing "preparedAt" reads as 0, so the URL counts as expired and prepare runs again. The
    // lifetime is 25 × 60 × 1000 = 1,500,000 ms.
    if (System.currentTimeMillis() - progress.optLong("preparedAt") > URL_LIFETIME_MS) {
      moveTo("prepare") // the signed URL outlived its lifetime: ask for a fresh one
      return null
    }

    val headers = put.optJSONObject("headers") ?: JSONObject()
    // The body's media type comes from the signed Content-Type header when there is one, so the
    // body and the header sent with it agree.
    val contentType = headers.optString("Content-Type", job.optString("contentType", "image/jpeg"))
    val request = Request.Builder()
      .url(put.getString("url"))
      .put(file.asRequestBody(contentType.toMediaType()))
    // Headers from prepare are sent exactly as given. header() replaces any earlier value with the
    // same name.
    headers.keys().forEach { name -> request.header(name, headers.getString(name)) }

    try {
      send("put", request.build()).use { response ->
        when {
          response.isSuccessful -> moveTo("complete")
          // A 4xx answer from storage means this URL will not work, so a new prepare asks for
          // another one.
          response.code in 400..499 -> moveTo("prepare") // expired or rejected url: re-issue
          else -> return stalled("Photo storage answered ${response.code}")
        }
        return null
      }
    } catch (error: IOException) {
      // A storage host that can't be reached re-routes to the fallback route.
      if (isHostUnreachable(error)) return putThroughFallback(error.message)
      return stalled("The photo upload stalled: ${error.message}")
    }
  }

  /**
   * Counts a stalled PUT; after [MAX_STALLS] stalls the upload goes through
   * the fallback route, when prepare offered one.
   */
  private suspend fun stalled(message: String): Outcome? {
    val stalls = progress.optInt("stalls") + 1
    val tryFallback = stalls >= MAX_STALLS && progress.optString("fallbackUrl").isNotEmpty()
    // Reaching the fallback resets the counter, so a later stall on a fresh URL counts from zero
    // again. Otherwise the count is saved even when this run ends in Wait, so stalls add up across
    // runs. For example, with a fallback URL, the third stall takes the fallback route.
    if (tryFallback) progress.remove("stalls") else progress.put("stalls", stalls)
    saveProgress(progress)
    return if (tryFallback) putThroughFallback(message)
    else Outcome.Wait("weak_connection", message, thisPhotoOnly = true)
  }

  /**
   * PUT through ListEngine's fallback route. A size or checksum rejection
   * may be retried exactly once.
   */
  private suspend fun putThroughFallback(storageError: String?): Outcome? {
    val path = progress.optString("fallbackUrl")
    if (path.isEmpty()) {
      return Outcome.Wait("storage_unreachable", "Couldn't reach photo storage: $storageError")
    }
    val request = authorized(Request.Builder().url(origin() + path))
      .put(file.asRequestBody("application/octet-stream".toMediaType()))
      .build()
    val response = try {
      // The body is read inside use(), so the connection is released before the status is
      // examined.
      fallbackGate.withPermit { send("fallback", request).use { ApiResponse(it) } }
    } catch (error: IOException) {
      return apiUnreachable(error)
    }
    return when (response.status) {
      200 -> {
        moveTo("complete") // the fallback stored the bytes
        null
      }
      410 -> {
        moveTo("prepare")
        null
      }
      429, 503 -> Outcome.Wait(
        reason = "weak_connection",
        message = "ListEngine was busy taking the photo",
        thisPhotoOnly = true
      )
      422 -> {
        val code = response.json.optString("code")
        // Prepare never clears "mismatches", so a size or checksum rejection gets one re-send per
        // saved progress, not one per prepare.
        if (code in RESEND_CODES && progress.optInt("mismatches") < 1) {
          progress.put("mismatches", progress.optInt("mismatches") + 1)
          moveTo("prepare") // one re-send through a fresh prepare
          null
        } else {
          semanticFailure(response)
        }
      }
      else -> semanticFailure(response)
    }
  }

  /** null = continue with the saved step; an [Outcome] ends this run. */
  private suspend fun complete(): Outcome? {
    // The upload id is encoded because it becomes a path segment.
    val uploadId = Uri.encode(job.getString("uploadId"))
    val response = try {
      completeGate.withPermit { api("$baseUrl/mobile/photos/$uploadId/complete", "POST", JSONObject(), step = "complete") }
    } catch (error: IOException) {
      return apiUnreachable(error)
    }
    return when (response.status) {
      200 -> {
        val item = response.json.optJSONObject("item")
        if (item != null) attached(item)
        else Outcome.Wait("server_error", "ListEngine gave an answer the app didn't expect")
      }
      409 -> when (response.json.optString("status")) {
        "expired" -> {
          moveTo("prepare") // intent expired: prepare again (same upload id)
          null
        }
        else -> {
          // bytes not confirmed yet: put them again
          moveTo("put")
          null
        }
      }
      503 -> {
        val code = response.json.optString("code")
        // only `retry` waits here; any other 503 goes through the triage table
        if (code == "retry") Outcome.Wait("server_error", "ListEngine was busy with this photo", thisPhotoOnly = true)
        else semanticFailure(response)
      }
      else -> semanticFailure(response)
    }
  }

  private fun attached(item: JSONObject) =
    Outcome.Attached(
      item = item,
      folderServerId = progress.optString("folderId").ifEmpty { null },
      bulkImportServerId = progress.optString("bulkImportId").ifEmpty { null },
      folderClientKey = progress.optString("folderKey").ifEmpty { null },
      bulkImportClientKey = progress.optString("bulkImportKey").ifEmpty { null }
    )

  private suspend fun api(url: String, method: String, body: JSONObject, step: String): ApiResponse {
    val request = authorized(Request.Builder().url(url))
      .method(method, body.toString().toRequestBody("application/json".toMediaType()))
      .header("Accept", "application/json")
      .build()
    return send(step, request).use { ApiResponse(it) }
  }

  private fun authorized(builder: Request.Builder): Request.Builder {
    builder.header("Authorization", "Token ${session.getString("uploadToken")}")
    builder.header("X-Account-ID", session.getString("accountId"))
    val extra = session.optJSONObject("headers")
    if (extra != null) {
      val names = extra.keys()
      while (names.hasNext()) {
        val name = names.next()
        builder.header(name, extra.getString(name))
      }
    }
    return builder
  }

  private suspend fun send(step: String, request: Request): Response {
    val uploadId = job.getString("uploadId")
    val itemId = job.optString("itemId").ifEmpty { null }
    return Transfers.track(uploadId, itemId, step, request) {
      http.newCall(it).await()
    }
  }

  private fun semanticFailure(response: ApiResponse): Outcome =
    Companion.semanticFailure(
      response.status,
      response.json.optString("code"),
      response.json.optString("error").ifEmpty { null }
    )

  private fun apiUnreachable(error: IOException): Outcome =
    if (error is SocketTimeoutException && !isHostUnreachable(error)) {
      Outcome.Wait("weak_connection", "ListEngine was too slow to answer")
    } else {
      Outcome.Wait("server_unreachable", "Couldn't reach ListEngine: ${error.message}")
    }

  private fun origin(): String {
    val uri = Uri.parse(baseUrl)
    return "${uri.scheme}://${uri.encodedAuthority}"
  }

  /** Status and JSON body of an answer; a body that isn't JSON reads as empty. */
  private class ApiResponse(response: Response) {
    val status = response.code
    val json: JSONObject = try {
      // A missing or non-JSON body becomes an empty object, so the optString lookups return ""
      // instead of throwing.
      JSONObject(response.body?.string().orEmpty())
    } catch (error: Exception) {
      JSONObject()
    }
  }

  companion object {
    /** At most two prepare and two complete calls at a time. */
    private val prepareGate = Semaphore(2)
    private val completeGate = Semaphore(2)

    /** One fallback upload at a time. */
    private val fallbackGate = Semaphore(1)

    /** Shared client, at most six requests at a time per host; the rest queue. */
    val http: OkHttpClient = OkHttpClient.Builder()
      .dispatcher(Dispatcher().apply { maxRequestsPerHost = 6 })
      .connectTimeout(15, TimeUnit.SECONDS)
      .readTimeout(60, TimeUnit.SECONDS)
      .writeTimeout(60, TimeUnit.SECONDS)
      .build()

    private const val MAX_STEPS = 8
    private const val MAX_STALLS = 3

    /** A signed URL older than 25 minutes is asked for again. */
    private const val URL_LIFETIME_MS = 25 * 60 * 1000L
    private val RESEND_CODES = setOf("checksum_mismatch", "size_mismatch")

    /**
     * The triage table for API failures: 401 signs out, 408, 429 and 5xx
     * wait, anything else hands the photo back with the server's code.
     */
    fun semanticFailure(status: Int, code: String, error: String?): Outcome = when {
      status == 401 -> Outcome.SignedOut
      status == 408 -> Outcome.Wait(
        "weak_connection", "ListEngine answered 408: the request arrived too slowly", thisPhotoOnly = true
      )
      status == 429 -> Outcome.Wait("server_error", "ListEngine answered $status")
      // Any 5xx answer waits instead of handing the photo back.
      status in 500..599 -> Outcome.Wait("server_error", "ListEngine answered $status")
      else -> Outcome.HandedBack(code.ifEmpty { "http_$status" }, error)
    }

    fun isHostUnreachable(error: IOException): Boolean =
      when (error) {
        is UnknownHostException, is ConnectException,
        is NoRouteToHostException, is SSLException -> true
        is SocketTimeoutException -> error.message?.contains("connect", ignoreCase = true) == true
        else -> error.cause is UnknownHostException
      }

    /**
     * Carries the destination's folder/bulk intent forward:
     * the binding fields answered by the server always win, the answered
     * folder idempotency key wins over the sent one, and an answer without
     * a field clears any older remembered value.
     */
    fun rememberDestination(progress: JSONObject, answer: JSONObject, sentFor: JSONObject) {
      listOf("folder_id" to "folderId", "bulk_import_id" to "bulkImportId").forEach { (field, key) ->
        val value = when (val raw = answer.opt(field)) {
          is Number -> raw.toLong().toString()
          is String -> raw.takeIf { it.isNotEmpty() }
          else -> null
        }
        // An answer without the field removes the remembered value, so a stale id never carries
        // over.
        if (value != null) progress.put(key, value) else progress.remove(key)
      }
      listOf("folder" to "folderKey", "bulkImport" to "bulkImportKey").forEach { (intent, key) ->
        val candidate = if (intent == "folder" && answer.has(ANSWERED_FOLDER_KEY)) {
          // an answered key that isn't a string clears the remembered one
          answer.opt(ANSWERED_FOLDER_KEY) as? String
        } else {
          sentFor.optJSONObject(intent)?.optString("client_idempotency_key")
        }
        if (!candidate.isNullOrEmpty()) progress.put(key, candidate) else progress.remove(key)
      }
    }

    private const val ANSWERED_FOLDER_KEY = "folder_client_idempotency_key"

    fun attached(item: JSONObject, progress: JSONObject) = Outcome.Attached(
      item = item,
      folderServerId = progress.optString("folderId").ifEmpty { null },
      bulkImportServerId = progress.optString("bulkImportId").ifEmpty { null },
      folderClientKey = progress.optString("folderKey").ifEmpty { null },
      bulkImportClientKey = progress.optString("bulkImportKey").ifEmpty { null }
    )

    /** base64 MD5 digest of the file, streamed (never loads the photo whole). */
    fun md5Base64(file: File): String {
      val digest = MessageDigest.getInstance("MD5")
      file.inputStream().use { input ->
        val buffer = ByteArray(64 * 1024)
        while (true) {
          val read = input.read(buffer)
          if (read < 0) break
          digest.update(buffer, 0, read)
        }
      }
      // NO_WRAP keeps line breaks out of the checksum sent in the prepare body.
      return Base64.encodeToString(digest.digest(), Base64.NO_WRAP)
    }
  }
}

internal suspend fun Call.await(): Response = suspendCancellableCoroutine { continuation ->
    continuation.invokeOnCancellation { cancel() }
    enqueue(object : Callback {
        override fun onResponse(call: Call, response: Response) {
            // A response that comes after the cancellation is closed, so its connection is freed.
            continuation.resume(response) { response.close() }
        }

        override fun onFailure(call: Call, e: IOException) {
            continuation.resumeWithException(e)
        }
    })
}
