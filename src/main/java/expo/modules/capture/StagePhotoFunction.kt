/*
 * Processes the source photo into a uniquely named staged file beside the target. It then
 * hard-links that file to the target, so a file already there is kept. It returns the width,
 * height and byte count as JSON, and the finally block removes the staged name.
 */
package expo.modules.capture

import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import java.io.File
import java.util.UUID
import org.json.JSONObject

internal class StagePhotoFunction : (Array<Any?>) -> String {
  override fun invoke(arguments: Array<Any?>): String {
    val option = arguments[2] as Double?
    val target = arguments[1] as String
    val source = arguments[0] as String
    val destination = CapturePaths.file(target)
    CapturePaths.ensureParent(destination)
    // A random UUID keeps concurrent stagings of the same target apart.
    val staged = File(destination.parentFile, ".${destination.name}.${UUID.randomUUID()}.staged")
    return try {
      var rendered = CaptureProcessor.process(CapturePaths.file(source), staged, option)
      try {
        Os.link(staged.path, destination.path)
      } catch (error: ErrnoException) {
        if (error.errno != OsConstants.EEXIST && !destination.exists()) {
          // Linking failed and nothing is in place yet: fall back to a rename.
          check(staged.renameTo(destination)) { "The photo could not be moved into place." }
        } else {
          // The destination already exists: report the file that is there.
          CaptureProcessor.describe(destination)?.let { rendered = it }
        }
      }
      JSONObject(mapOf("width" to rendered.width, "height" to rendered.height, "bytes" to rendered.bytes)).toString()
    } finally {
      // After a link, the destination is a second name for the data and survives this delete;
      // after a rename, nothing is left to delete.
      staged.delete()
    }
  }
}
