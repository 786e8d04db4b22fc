// Stand-in for the app's upload server, which can't be had here: a small working server on
// 127.0.0.1 for exactly the calls PhotoUpload makes. prepare declares a photo (size and base64 MD5)
// and answers with its destination ids and a signed storage URL, or "verified" / "attached" when the
// bytes or the item are already there; the signed PUT and the fallback PUT store the bytes; complete
// turns stored bytes that match the declaration into an item. API calls need the token it was
// started with.
package uploadserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

class UploadServer(private val token: String, port: Int = 0) : AutoCloseable {
  private class Upload(val account: String, val id: String, var declaration: JSONObject) {
    var bytes: ByteArray? = null
    var item: JSONObject? = null
    val size get() = declaration.getLong("byte_size")
    val checksum get() = declaration.getString("checksum")
  }

  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
  private val key = ByteArray(32).also { SecureRandom().nextBytes(it) }
  private val uploads = HashMap<String, Upload>()
  private val destinations = HashMap<String, String>()
  private var items = 0

  val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

  /** What the server received, one line a request: method, path and the answer's status. */
  val log: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

  init {
    server.createContext("/") { exchange ->
      exchange.use {
        val (status, answer) = try {
          synchronized(this) { route(exchange) }
        } catch (error: Exception) {
          400 to failure("bad_request", error.message ?: "The request could not be read.")
        }
        log += "${exchange.requestMethod} ${exchange.requestURI.path} $status"
        val body = answer.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.write(body)
      }
    }
    server.start()
  }

  override fun close() = server.stop(0)

  private fun route(exchange: HttpExchange): Pair<Int, JSONObject> {
    val path = exchange.requestURI.rawPath.split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") }
    val method = exchange.requestMethod
    if (method == "PUT" && path.size == 2 && path[0] == "storage") return storagePut(exchange, path[1])
    if (exchange.requestHeaders.getFirst("Authorization") != "Token $token") return 401 to failure("unauthorized", "The upload token was refused.")
    val account = exchange.requestHeaders.getFirst("X-Account-ID") ?: return 400 to failure("no_account", "X-Account-ID is missing.")
    return when {
      method == "POST" && path == listOf("mobile", "photos", "prepare") -> prepare(account, JSONObject(String(exchange.requestBody.readBytes())))
      method == "POST" && path.size == 4 && path[3] == "complete" -> complete(account, path[2])
      method == "PUT" && path.size == 4 && path[3] == "upload" -> fallbackPut(account, path[2], exchange.requestBody.readBytes())
      else -> 404 to failure("not_found", "No such call.")
    }
  }

  private fun prepare(account: String, request: JSONObject): Pair<Int, JSONObject> {
    val required = listOf("client_upload_id", "client_item_id", "filename", "content_type", "checksum")
    val missing = required.filter { request.optString(it).isEmpty() } +
      listOf("folder", "bulk_import", "placement").filter { request.optJSONObject(it) == null } +
      listOf("byte_size").filter { request.optLong(it) <= 0 }
    if (missing.isNotEmpty()) return 422 to failure("invalid_request", "Missing or empty: ${missing.joinToString()}")
    if (runCatching { Base64.getDecoder().decode(request.getString("checksum")).size }.getOrNull() != 16) {
      return 422 to failure("invalid_checksum", "The checksum is not a base64 MD5.")
    }
    val id = request.getString("client_upload_id")
    val upload = uploads.getOrPut("$account/$id") { Upload(account, id, request) }
    if (upload.item == null) upload.declaration = request
    val answer = JSONObject()
      .put("folder_id", destination(account, "fld", request.getJSONObject("folder")))
      .put("bulk_import_id", destination(account, "blk", request.getJSONObject("bulk_import")))
    upload.item?.let { return 200 to answer.put("status", "attached").put("item", it) }
    if (matches(upload)) return 200 to answer.put("status", "verified")
    val expires = System.currentTimeMillis() + URL_LIFETIME_MS
    val put = JSONObject()
      .put("url", "$baseUrl/storage/${encode("$account/$id")}?expires=$expires&signature=${sign(upload, expires)}")
      .put("headers", JSONObject().put("Content-Type", request.getString("content_type")).put("Content-MD5", upload.checksum))
    return 200 to answer.put("status", "upload").put("put", put).put("fallback_url", "/mobile/photos/${encode(id)}/upload")
  }

  private fun storagePut(exchange: HttpExchange, name: String): Pair<Int, JSONObject> {
    val query = exchange.requestURI.rawQuery.orEmpty().split('&').associate { it.substringBefore('=') to it.substringAfter('=', "") }
    val upload = uploads[name] ?: return 404 to failure("not_found", "No such upload.")
    val expires = query["expires"]?.toLongOrNull() ?: 0L
    if (query["signature"] != sign(upload, expires)) {
      return 403 to failure("signature_invalid", "The signature does not match.")
    }
    if (expires < System.currentTimeMillis()) return 403 to failure("url_expired", "The signed URL has expired.")
    val bytes = exchange.requestBody.readBytes()
    val declared = exchange.requestHeaders.getFirst("Content-MD5")
    if (declared != null && declared != md5(bytes)) return 400 to failure("bad_digest", "Content-MD5 does not match the body.")
    upload.bytes = bytes
    return 200 to JSONObject()
  }

  private fun fallbackPut(account: String, id: String, bytes: ByteArray): Pair<Int, JSONObject> {
    val upload = uploads["$account/$id"] ?: return 404 to failure("not_found", "No such upload.")
    if (bytes.size.toLong() != upload.size) return 422 to failure("size_mismatch", "Got ${bytes.size} bytes, ${upload.size} declared.")
    if (md5(bytes) != upload.checksum) return 422 to failure("checksum_mismatch", "The bytes do not match the declared checksum.")
    upload.bytes = bytes
    return 200 to JSONObject()
  }

  private fun complete(account: String, id: String): Pair<Int, JSONObject> {
    val upload = uploads["$account/$id"] ?: return 404 to failure("not_found", "No such upload.")
    upload.item?.let { return 200 to JSONObject().put("item", it) }
    if (!matches(upload)) {
      val code = if (upload.bytes == null) "bytes_missing" else "bytes_mismatch"
      return 409 to failure(code, "The stored bytes do not match the declaration.").put("status", "pending")
    }
    val item = JSONObject()
      .put("id", "itm_${++items}")
      .put("client_item_id", upload.declaration.getString("client_item_id"))
      .put("filename", upload.declaration.getString("filename"))
      .put("byte_size", upload.size)
    upload.item = item
    return 200 to JSONObject().put("item", item)
  }

  /** The same id for the same idempotency key (or the same description, without one). */
  private fun destination(account: String, prefix: String, intent: JSONObject): String {
    val key = "$account/$prefix/" + intent.optString("client_idempotency_key").ifEmpty { intent.toString() }
    return destinations.getOrPut(key) { "${prefix}_${destinations.keys.count { it.startsWith("$account/$prefix/") } + 1}" }
  }

  private fun matches(upload: Upload) = upload.bytes?.let { it.size.toLong() == upload.size && md5(it) == upload.checksum } == true

  private fun sign(upload: Upload, expires: Long): String {
    val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }
    return mac.doFinal("${upload.account}/${upload.id}:${upload.checksum}:${upload.size}:$expires".toByteArray()).joinToString("") { "%02x".format(it) }
  }

  private fun md5(bytes: ByteArray) = Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(bytes))

  private fun encode(text: String) = java.net.URLEncoder.encode(text, "UTF-8")

  private fun failure(code: String, error: String) = JSONObject().put("code", code).put("error", error)

  companion object {
    private const val URL_LIFETIME_MS = 30 * 60 * 1000L
  }
}
