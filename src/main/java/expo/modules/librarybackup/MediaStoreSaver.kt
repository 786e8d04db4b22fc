/*
 * Copies a photo file described by a JSON entry into the device's shared Pictures collection,
 * under a ListEngine folder named from a cleaned title, and reports the result as a JSON object.
 * save reads the entry and checks that the source exists. It then takes the MediaStore path on
 * Android 10 and later, or the direct-file path before that. Both paths return "existing" when a
 * finished file with the same name and size is already there and "saved" with a uri after copying.
 * save turns thrown errors into failure objects, and no state is kept between calls.
 */
package expo.modules.librarybackup

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import org.json.JSONObject

internal object MediaStoreSaver {
  private const val ROOT = "ListEngine"

  /**
   * Missing "id", "path" or "filename" makes getString throw before the try, so those errors reach
   * the caller instead of becoming failure objects.
   */
  fun save(context: Context, entry: JSONObject): JSONObject {
    val id = entry.getString("id")
    val sourcePath = entry.getString("path")
    val source = LibraryBackupModule.fileFrom(sourcePath)
    val filename = entry.getString("filename")
    val folderTitle = safeFolder(entry.optString("folderTitle"))
    // The timestamp defaults to now and is only written as DATE_TAKEN on the scoped path.
    val capturedAtMs = entry.optLong("capturedAtMs", System.currentTimeMillis())
    // optString gives an empty string for an absent key, so both absent and empty mean image/jpeg.
    val mimeType = entry.optString("mimeType").ifEmpty { "image/jpeg" }

    if (!source.exists()) {
      return failure(id, "file_missing", "The photo file no longer exists.")
    }

    return try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // The relative path ends with a slash, e.g. "Pictures/ListEngine/Trip 2/", and the
        // duplicate query matches this exact string.
        saveScoped(
          context = context,
          id = id,
          source = source,
          filename = filename,
          relativePath = "${Environment.DIRECTORY_PICTURES}/$ROOT/$folderTitle/",
          capturedAtMs = capturedAtMs,
          mimeType = mimeType
        )
      } else {
        saveLegacy(
          context = context,
          id = id,
          source = source,
          filename = filename,
          folder = folderTitle,
          mimeType = mimeType
        )
      }
    } catch (error: SecurityException) {
      failure(id, "permission_denied", error.message ?: "Storage access is off.")
    } catch (error: IOException) {
      // A full disk is recognised only from the exception's message text.
      val code = if (isStorageFull(error)) "storage_full" else "save_failed"
      failure(id, code, error.message ?: "The photo could not be saved.")
    } catch (error: Exception) {
      failure(id, "save_failed", error.message ?: "The photo could not be saved.")
    }
  }

  private fun saveScoped(
    context: Context,
    id: String,
    source: File,
    filename: String,
    relativePath: String,
    capturedAtMs: Long,
    mimeType: String
  ): JSONObject {
    val resolver = context.contentResolver
    val collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
    // Pending rows are left out of a query unless it asks for them, and a stale one must be found.
    @Suppress("DEPRECATION")
    resolver.query(
      MediaStore.setIncludePending(collection),
      arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.IS_PENDING, MediaStore.MediaColumns.SIZE),
      "${MediaStore.MediaColumns.RELATIVE_PATH} = ? AND ${MediaStore.MediaColumns.DISPLAY_NAME} = ?",
      arrayOf(relativePath, filename),
      null
    )?.use { cursor ->
      if (cursor.moveToFirst()) {
        val uri = Uri.withAppendedPath(collection, cursor.getLong(0).toString())
        // Only a finished row whose size equals the source counts as a duplicate; e.g. 2048000
        // bytes on both sides returns "existing" without copying.
        if (cursor.getInt(1) == 0 && cursor.getLong(2) == source.length()) {
          return JSONObject().put("id", id).put("status", "existing").put("uri", uri.toString())
        }
        // A pending or differently sized row with the same name is removed before a fresh insert.
        resolver.delete(uri, null, null)
      }
      // The block's value is discarded; control reaches the insert both when nothing matched and
      // after a stale row was deleted.
      null
    }

    val values = ContentValues().apply {
      put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
      put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
      put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
      put(MediaStore.MediaColumns.DATE_TAKEN, capturedAtMs)
      // The row stays pending until the bytes are fully on disk, so the gallery never shows a torn file.
      put(MediaStore.MediaColumns.IS_PENDING, 1)
    }
    // A null insert result becomes an IOException, which save reports as save_failed.
    val uri = resolver.insert(collection, values) ?: throw IOException("The gallery did not accept the photo.")

    try {
      resolver.openOutputStream(uri, "w")?.use { output ->
        FileInputStream(source).use { input -> input.copyTo(output) }
      } ?: throw IOException("The gallery file could not be opened.")
      // Clearing IS_PENDING makes the row visible to other apps.
      resolver.update(uri, ContentValues().apply {
        put(MediaStore.MediaColumns.IS_PENDING, 0)
      }, null, null)
    } catch (error: Exception) {
      // A half-written gallery entry would sit there forever; take it back.
      resolver.delete(uri, null, null)
      // Rethrown so that save can map it to a failure code.
      throw error
    }

    return JSONObject().put("id", id).put("status", "saved").put("uri", uri.toString())
  }

  private fun saveLegacy(
    context: Context,
    id: String,
    source: File,
    filename: String,
    folder: String,
    mimeType: String
  ): JSONObject {
    if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      return failure(id, "permission_denied", "Storage access is off.")
    }

    @Suppress("DEPRECATION")
    val directory = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "$ROOT/$folder")
    if (!directory.exists() && !directory.mkdirs()) {
      throw IOException("The ListEngine folder could not be made.")
    }
    val destination = File(directory, filename)
    // The duplicate check compares only name and length, not content.
    if (destination.exists() && destination.length() == source.length()) {
      return JSONObject().put("id", id).put("status", "existing").put("uri", Uri.fromFile(destination).toString())
    }

    // Build the whole file at a temporary name and only rename it into place once the bytes are durable.
    val temporary = File(directory, ".$filename.tmp")
    try {
      FileInputStream(source).use { input ->
        FileOutputStream(temporary).use { output ->
          input.copyTo(output)
          // sync pushes the bytes to storage before the rename makes the file visible under its
          // real name.
          output.fd.sync()
        }
      }
      // renameTo reports failure by returning false rather than throwing, so it is turned into an
      // IOException here.
      if (!temporary.renameTo(destination)) {
        throw IOException("The photo could not be moved into the gallery folder.")
      }
    } catch (error: Exception) {
      if (temporary.exists()) temporary.delete()
      throw error
    } finally {
      // After a successful rename the temporary name no longer exists, so this only removes
      // leftovers.
      if (temporary.exists()) temporary.delete()
    }

    // The scan runs after the final rename, so the gallery can only ever index the complete file.
    MediaScannerConnection.scanFile(context, arrayOf(destination.path), arrayOf(mimeType), null)

    return JSONObject().put("id", id).put("status", "saved").put("uri", Uri.fromFile(destination).toString())
  }

  /**
   * Example: "  Trip: 2/3.. " has ":" and "/" replaced by spaces, is trimmed, has its spaces
   * collapsed and trailing dots removed, and becomes "Trip 2 3". Blank or all-invalid input
   * becomes "Folder".
   */
  private fun safeFolder(title: String): String =
    title
      .replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), " ")
      .trim()
      .replace(Regex("\\s+"), " ")
      .trim('.', ' ')
      .take(64)
      .ifEmpty { "Folder" }

  private fun isStorageFull(error: IOException): Boolean {
    val text = error.message.orEmpty()
    // Matches either the errno name or its usual text, ignoring case for the text.
    return text.contains("ENOSPC") || text.contains("No space left", ignoreCase = true)
  }

  private fun failure(id: String, code: String, message: String): JSONObject =
    JSONObject()
      .put("id", id)
      .put("status", "failed")
      .put("code", code)
      .put("message", message)
}
