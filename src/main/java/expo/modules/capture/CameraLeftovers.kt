package expo.modules.capture

import java.io.File

/**
 * The non-empty camera photos (VisionCamera_ and nitro_image_ files) found in a directory,
 * oldest first. claim() hands each of them out at most once: to a capture whose touch time is at
 * or before the file's modified time, by no more than WINDOW_MS.
 */
internal class CameraLeftovers(directory: File) {
  private val files: MutableList<File> = directory.listFiles().orEmpty()
    .filter { it.isFile && it.length() > 0L && isCameraFileName(it.name) }
    .sortedBy { it.lastModified() }
    .toMutableList()

  /** Takes the file this capture produced, or null when there isn't one. */
  fun claim(touchedAtMs: Double): File? {
    val index = files.indexOfFirst {
      val fileMs = it.lastModified().toDouble()
      // Files older than the touch never match. For example, a touch at 1000 ms accepts modified
      // times from 1000 through 31000.
      fileMs >= touchedAtMs && fileMs <= touchedAtMs + WINDOW_MS
    }
    // Removing the match means a file is handed out at most once; the list is sorted oldest first,
    // so the earliest file in the window wins.
    return if (index < 0) null else files.removeAt(index)
  }

  companion object {
    private val EXTENSIONS = setOf("jpg", "jpeg", "heic")

    fun isCameraFileName(name: String): Boolean = when {
      // With no dot the extension is empty and the file is rejected; the extension check ignores
      // case.
      name.startsWith("VisionCamera_") -> name.substringAfterLast('.', "").lowercase() in EXTENSIONS
      // Unlike VisionCamera_, this check is case-sensitive, so a lowercase ".jpg" is rejected.
      name.startsWith("nitro_image_") -> name.endsWith("JPG") || name.endsWith("HEIC")
      else -> false
    }

    /** How long after the touch a photo's modified time may be and still count as its capture. */
    const val WINDOW_MS = 30_000.0
  }
}
