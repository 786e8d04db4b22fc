package expo.modules.capture

import android.content.Context
import android.net.Uri
import java.io.File

object CapturePaths {
  fun root(context: Context) = File(context.filesDir, "listengine")

  fun captures(context: Context) = File(root(context), "captures")

  fun journal(context: Context) = File(root(context), "capture-journal.db")

  /**
   * The ".orig" suffix keeps originals apart from processed "<tapId>.jpg".
   */
  fun original(context: Context, tapId: String) = File(captures(context), "$tapId.orig.jpg")

  fun processed(context: Context, tapId: String) = File(captures(context), "$tapId.jpg")

  /**
   * mkdirs also creates the root; its result is ignored.
   */
  fun prepare(context: Context) {
    captures(context).mkdirs()
  }

  fun ensureDirectory(directory: File) {
    if (!directory.isDirectory) {
      directory.mkdirs()
    }
  }

  fun ensureParent(file: File) {
    file.parentFile?.let(::ensureDirectory)
  }

  fun file(pathOrUri: String): File {
    return if (pathOrUri.startsWith("file://")) File(Uri.parse(pathOrUri).path!!) else File(pathOrUri)
  }
}
