package expo.modules.photouploader

import android.os.SystemClock
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer

/**
 * Sends [body] unchanged while adding the bytes written to [transfer], so an upload whose bytes
 * move shows as sending.
 */
internal class CountingRequestBody(
  private val body: RequestBody,
  private val transfer: Transfers.Transfer,
) : RequestBody() {
  override fun contentType(): MediaType? = body.contentType()

  override fun contentLength(): Long = body.contentLength()

  override fun writeTo(sink: BufferedSink) {
    val counting = object : ForwardingSink(sink) {
      override fun write(source: Buffer, byteCount: Long) {
        super.write(source, byteCount)
        transfer.bytesSent.addAndGet(byteCount)
        // The clock SendingUploads compares movedAt with.
        transfer.movedAt.set(SystemClock.elapsedRealtime())
        SendingUploads.publish()
      }
    }.buffer()
    body.writeTo(counting)
    counting.flush()
  }
}
