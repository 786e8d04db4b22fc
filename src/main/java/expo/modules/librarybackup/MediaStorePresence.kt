package expo.modules.librarybackup

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Detects photos that disappeared from the media store.
 *
 * Conservative by design: whenever presence can't be checked
 * (missing storage permission, no cursor, any error) the answer is
 * "unknown", never "not_found".
 */
object MediaStorePresence {
  /**
   * Returns reference → "present" | "not_found" | "unknown"
   * (see [presence]).
   */
  fun check(context: Context, references: JSONArray): JSONObject {
    val result = JSONObject()
    for (i in 0 until references.length()) {
      val reference = references.getString(i)
      // Duplicate references share one key, so the result can have fewer entries than the input.
      result.put(reference, presence(context, reference))
    }
    return result
  }

  /**
   * Three-state on purpose: "not_found" only on a definitive file
   * check or cursor read. Permission gaps and failures are "unknown".
   */
  private fun presence(context: Context, reference: String): String {
    val uri = Uri.parse(reference)
    return try {
      if (uri.scheme == "file") {
        // Either storage permission allows the path check. Without one, exists() could report a
        // real file as missing, so the answer stays "unknown".
        val granted = context.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
          PackageManager.PERMISSION_GRANTED ||
          context.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) ==
          PackageManager.PERMISSION_GRANTED
        if (!granted) return "unknown"
        val path = uri.path ?: return "unknown"
        if (File(path).exists()) "present" else "not_found"
      } else {
        // Only _ID is projected because only whether a row comes back matters; a null cursor means
        // no answer, not absence.
        val cursor = context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns._ID), null, null, null) ?: return "unknown"
        cursor.use {
          if (it.moveToFirst()) "present" else "not_found"
        }
      }
    } catch (_: Exception) {
      "unknown"
    }
  }
}
