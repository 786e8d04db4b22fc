package expo.modules.librarybackup

import android.content.Context
import android.net.Uri
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream

/**
 * Copies a still-present photo to a destination file.
 *
 * Accepts either a content:// uri or a file:// path. Denied/unreadable
 * → "denied"; gone → "not_found"; a source whose bytes are empty is
 * also treated as gone; other errors → "failed".
 */
object MediaStoreRestorer {
  fun restore(context: Context, reference: String, destination: File): String {
    // A destination with no parent directory fails before any I/O.
    val parent = destination.parentFile ?: return "failed"
    parent.mkdirs()
    val tmp = File(parent, ".${destination.name}.${System.nanoTime()}-restore.tmp")
    try {
      val uri = Uri.parse(reference)
      try {
        val input = if (uri.scheme == "file") {
          // When the uri has no path, the raw reference string is tried as a path.
          FileInputStream(File(uri.path ?: reference))
        } else {
          context.contentResolver.openInputStream(uri) ?: return "not_found"
        }
        input.use { source ->
          FileOutputStream(tmp).use { target ->
            source.copyTo(target)
            // fsync before the link exists at the destination name — a crash
            // must not leave a truncated file under a valid name.
            target.fd.sync()
          }
        }
        // An empty copy is reported as gone; the finally block removes the empty temp file.
        if (tmp.length() == 0L) return "not_found"
        // link(2), not rename(2): it fails with EEXIST instead of clobbering,
        // so it never overwrites a file already at the destination path.
        try {
          Os.link(tmp.path, destination.path)
        } catch (exception: ErrnoException) {
          // A file already at the destination counts as restored.
          if (exception.errno == OsConstants.EEXIST || destination.exists()) return "restored"
          // Filesystems without hard links: fall back to rename(2).
          if (!tmp.renameTo(destination)) return "failed"
        }
      } catch (_: FileNotFoundException) {
        return "not_found"
      } catch (_: SecurityException) {
        return "denied"
      } catch (_: Exception) {
        return "failed"
      }
      // Reached only after link or the rename fallback succeeded.
      return "restored"
    } finally {
      // After a successful link tmp is just a second name, so deleting it leaves the destination
      // intact; after a rename it is already gone.
      tmp.delete()
    }
  }
}
