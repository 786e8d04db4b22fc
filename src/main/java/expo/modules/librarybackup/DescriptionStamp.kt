package expo.modules.librarybackup

import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * Writes an identity description into the EXIF ImageDescription
 * tag of an exported photo, so the file itself says what it is.
 */
object DescriptionStamp {
  /**
   * Write the identity stamp (or update a stale one) into an
   * exported JPEG. Returns false when the file already carries
   * exactly this description.
   *
   * Atomic: EXIF is written into a temp sibling and renamed into
   * place, so a crash can't leave the user's saved photo truncated.
   */
  fun stamp(file: File, description: String): Boolean {
    if (!file.exists()) {
      throw LibraryBackupException("The photo file no longer exists.")
    }
    // Fast path: already stamped, don't rewrite the file for nothing.
    // Any read failure counts as "no description" and needs a stamp.
    val existingDescription: String? = try {
      ExifInterface(file.path).getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION)
    } catch (ignored: Throwable) {
      null
    }
    if (existingDescription == description) {
      return false
    }

    // The leading dot and nanoTime suffix give a fresh hidden sibling per call; keeping it in the
    // same directory lets renameTo replace the file without crossing filesystems.
    val tmp = File(file.parentFile, ".${file.name}.${System.nanoTime()}.stamp.tmp")

    try {
      // Copy into a temp sibling in the same directory, write the EXIF
      // there, and move it into place only after saving succeeds.
      FileInputStream(file).use { input ->
        FileOutputStream(tmp).use { output ->
          input.copyTo(output)
        }
      }
      ExifInterface(tmp.path).apply {
        setAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION, description)
        saveAttributes()
      }
      // Reopened in append mode so opening doesn't truncate, then fsynced so the bytes
      // saveAttributes wrote are on disk before the rename publishes them.
      FileOutputStream(tmp, true).use { it.fd.sync() }
      if (!tmp.renameTo(file)) {
        throw LibraryBackupException("The stamped photo could not be moved into place.")
      }
      return true
    } finally {
      // After a successful rename tmp no longer exists, so only failed attempts delete anything.
      if (tmp.exists()) tmp.delete()
    }
  }
}
