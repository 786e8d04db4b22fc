package expo.modules.photouploader

import okhttp3.Request
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

// Byte progress for the uploads actively crossing the wire right here in this process.
// "Sending" is a live transfer, reported per file as it moves, never a roster of who is queued.
object Transfers {

  class Transfer(
    val uploadId: String,
    val itemId: String?,
    val step: String,
    val host: String,
    val startedAt: Long,
    val bytesExpected: Long
  ) {
    val bytesSent = AtomicLong(0)
    val movedAt = AtomicLong(0)
  }

  // Keyed by uploadId, so a repeat attempt replaces its own entry.
  private val live = ConcurrentHashMap<String, Transfer>()

  fun snapshot(): List<Transfer> = live.values.toList()

  // Plain progress values for the transfers that have already sent bytes.
  fun motion(): List<SendingUploads.Motion> = live.values.mapNotNull { t ->
    val sent = t.bytesSent.get()
    if (sent <= 0) null else SendingUploads.Motion(t.uploadId, t.step, sent, t.movedAt.get())
  }

  // Run an HTTP call, wrapping its request body so the bytes leaving this process are counted.
  // The transfer is deregistered when the call returns or throws.
  suspend fun <T> track(
    uploadId: String,
    itemId: String?,
    step: String,
    request: Request,
    call: suspend (Request) -> T
  ): T {
    // Without a body there are no bytes to count, so the call runs unregistered.
    val body = request.body ?: return call(request)
    // OkHttp reports -1 for an unknown content length, so bytesExpected can be -1.
    val transfer = Transfer(
      uploadId = uploadId,
      itemId = itemId,
      step = step,
      host = request.url.host,
      startedAt = System.currentTimeMillis(),
      bytesExpected = body.contentLength()
    )
    live[uploadId] = transfer
    SendingUploads.publish()
    return try {
      call(request.newBuilder().method(request.method, CountingRequestBody(body, transfer)).build())
    } finally {
      // The two-argument remove drops the entry only if it still maps to this transfer, so a newer
      // attempt that replaced it under the same uploadId stays listed.
      live.remove(uploadId, transfer)
      SendingUploads.publish()
    }
  }
}
