package expo.modules.capture

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.util.Date

/**
 * A stand-in for the camera: every capture writes a photo at the requested path, either a JPEG
 * taken from [directory] or, when there is none, a generated card showing the tap number and
 * the given labels.
 */
internal object CaptureFixture {
  const val STORED_WIDTH = 4032
  const val STORED_HEIGHT = 3024

  /**
   * A folder of JPEGs handed out in name order, tap n taking the n-th and wrapping around past
   * the end. When unset or empty, a card is rendered instead.
   */
  @Volatile
  var directory: File? = null

  fun write(destination: File, seq: Int, lotLabel: String, importLabel: String, capturedAtMs: Double) {
    CapturePaths.ensureParent(destination)
    val photos = directory?.listFiles { file -> file.extension.lowercase() in setOf("jpg", "jpeg") }
      ?.sortedBy { it.name }
    if (!photos.isNullOrEmpty()) {
      // A seq of zero or below maps to the first photo. With 3 photos, tap 5 takes index (5-1)%3 =
      // 1, the second.
      photos[(maxOf(seq, 1) - 1) % photos.size].copyTo(destination, overwrite = true)
      return
    }
    val texts = listOf("tap $seq", lotLabel, importLabel)
    val bitmap = render(seq, texts)
    // The JPEG is written and tagged in the same folder first, so the destination never holds a
    // partial or untagged file.
    val temp = File(destination.parentFile, ".${destination.name}.fixture.tmp")
    try {
      temp.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 92, it) }
    } finally {
      // Frees the full-size pixel buffer even when compress throws.
      bitmap.recycle()
    }
    val date = Date(capturedAtMs.toLong())
    val stamp = CaptureProcessor.exifDate(date)
    val exif = ExifInterface(temp.path)
    // Orientation 6 = rotate 90° clockwise; the stored landscape frame shows as portrait.
    exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6")
    exif.setAttribute(ExifInterface.TAG_MAKE, "ListEngine")
    exif.setAttribute(ExifInterface.TAG_MODEL, "Fixture camera")
    exif.setAttribute(ExifInterface.TAG_DATETIME, stamp)
    exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, stamp)
    exif.setAttribute(ExifInterface.TAG_OFFSET_TIME_ORIGINAL, CaptureProcessor.exifOffset(date))
    exif.setLatLong(37.7749, -122.4194)
    exif.saveAttributes()
    if (!temp.renameTo(destination)) throw IllegalStateException("The fixture photo could not be saved.")
  }

  /** A distinct swatch per tap, readable at thumbnail size. */
  fun color(seq: Int): Int = Color.HSVToColor(floatArrayOf((seq * 47 % 360).toFloat(), 0.55f, 0.62f))

  private fun render(seq: Int, texts: List<String>): Bitmap {
    val bitmap = Bitmap.createBitmap(STORED_WIDTH, STORED_HEIGHT, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)

    // Draw the landscape frame in stored orientation; the 90° turn makes it portrait.
    canvas.translate(0f, STORED_HEIGHT.toFloat())
    // After this turn, drawing coordinates are 3024 wide and 4032 tall. So the loops below bound y
    // by STORED_WIDTH and x by STORED_HEIGHT.
    canvas.rotate(-90f)

    // A swatch, then seq-seeded noise so scaled thumbnails can't collapse to one flat color.
    val base = color(seq)
    canvas.drawColor(base)
    val paint = Paint()
    // "or 1" keeps the seed nonzero; a xorshift state of zero would stay zero and give one flat
    // shade.
    var noise = seq * -0x61c8864f or 1
    val cell = 36f
    var y = 0f
    while (y < STORED_WIDTH) {
      var x = 0f
      while (x < STORED_HEIGHT) {
        noise = noise xor (noise shl 13)
        noise = noise xor (noise ushr 17)
        noise = noise xor (noise shl 5)
        // The unsigned remainder is 0..999, so shade runs 0.7 to about 1.3; coerceIn clips
        // channels pushed past 255.
        val shade = 0.7f + (noise.toLong() and 0xFFFFFFFFL) % 1000 / 1000f * 0.6f
        paint.color = Color.rgb(
          (Color.red(base) * shade).toInt().coerceIn(0, 255),
          (Color.green(base) * shade).toInt().coerceIn(0, 255),
          (Color.blue(base) * shade).toInt().coerceIn(0, 255),
        )
        canvas.drawRect(x, y, x + cell, y + cell, paint)
        x += cell
      }
      y += cell
    }

    // The texts on three lines, each drawn large and shrunk to fit, so long labels can't clip.
    paint.color = Color.WHITE
    canvas.drawRect(0f, 0f, STORED_HEIGHT.toFloat(), 160f, paint)
    val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    textPaint.color = Color.WHITE
    textPaint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
    textPaint.textSize = 300f
    textPaint.textAlign = Paint.Align.CENTER
    var lineY = 1832.16f
    for (text in texts) {
      // A text measuring 5568 px scales by 2784/5568 = 0.5, leaving 120 px each side.
      // coerceAtLeast avoids dividing by a zero width.
      val scale = minOf(1f, (STORED_HEIGHT - 240f) / textPaint.measureText(text).coerceAtLeast(1f))
      // Save and restore keep each line's translate and scale from piling onto the next.
      canvas.save()
      canvas.translate(STORED_HEIGHT / 2f, lineY)
      canvas.scale(scale, scale)
      canvas.drawText(text, 0f, 0f, textPaint)
      canvas.restore()
      lineY += 420f
    }
    return bitmap
  }
}
