/*
 * Turns a tap's original photo into an upright JPEG at the tap's processed path, then records the
 * tap as ready or failed in the journal and tells onChange. enqueue runs one tap after another on
 * a single background thread, so onChange is called from that thread. The companion's process and
 * describe need no instance; enqueue uses them to render the photo and to get the width, height
 * and byte size it stores.
 */
package expo.modules.capture

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.SystemClock
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs

/**
 * Turns a tap's original photo into the upright JPEG the app shows and uploads, one tap at a time
 * on its own thread, and records the result in the journal.
 */
internal class CaptureProcessor private constructor(private val context: Context) {
  class Rendered(val width: Int, val height: Int, val bytes: Long)

  /**
   * Receives (tapId, "ready" or "failed") after each journal update, called on the worker thread.
   */
  var onChange: ((String, String) -> Unit)? = null

  /**
   * One thread keeps taps processed in the order they were enqueued.
   */
  private val executor: ExecutorService = Executors.newSingleThreadExecutor()

  fun enqueue(tapId: String) {
    executor.execute {
      val journal = CaptureJournal.get(context)
      val started = SystemClock.elapsedRealtime()
      try {
        // A missing row or path throws into the catch below, so the tap is recorded as failed
        // rather than dropped.
        val row = journal.row(tapId) ?: throw IllegalStateException("No journal row for this tap.")
        val original = File(row["original_path"] as? String ?: throw IllegalStateException("The tap has no photo."))
        val target = CapturePaths.processed(context, tapId)
        // A t_touch that is absent or not a Double gives null, and process then copies the source
        // photo's own EXIF times.
        val rendered = process(original, target, row["t_touch"] as? Double)
        // The duration, on the monotonic clock, covers the journal read as well as the render.
        journal.markReady(tapId, target.path, rendered.width, rendered.height, rendered.bytes, (SystemClock.elapsedRealtime() - started).toDouble())
        onChange?.invoke(tapId, "ready")
      } catch (error: Throwable) {
        journal.markFailed(tapId, error.message ?: "The photo could not be processed.")
        onChange?.invoke(tapId, "failed")
      }
    }
  }

  companion object {
    private const val QUALITY = 90

    /**
     * Double-checked locking: the volatile read skips the lock once the instance is set, and the
     * first get keeps the application context, so later callers' contexts are not used.
     */
    @Volatile private var instance: CaptureProcessor? = null

    fun get(context: Context): CaptureProcessor =
      instance ?: synchronized(this) {
        instance ?: CaptureProcessor(context.applicationContext).also { instance = it }
      }

    /** Writes [source] upright as a JPEG at [target], stamped with the capture time. */
    fun process(source: File, target: File, tTouchMs: Double?): Rendered {
      val decoded = BitmapFactory.decodeFile(source.path) ?: throw IllegalStateException("The photo could not be read.")
      val exif = ExifInterface(source.path)
      val matrix = Matrix()
      // Only the three pure rotations change the matrix; any other orientation value, flips
      // included, leaves it identity and the bitmap is written as decoded.
      when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
        ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
        ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
        ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
      }
      // createBitmap with filter true draws a rotated copy; for example, a 4032x3024 bitmap tagged
      // ROTATE_90 comes out 3024x4032.
      val upright = if (matrix.isIdentity) decoded else Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
      try {
        CapturePaths.ensureParent(target)
        target.outputStream().use { upright.compress(Bitmap.CompressFormat.JPEG, QUALITY, it) }
      } finally {
        // This runs in finally so both bitmaps are freed even when writing fails; in the identity
        // case the one shared bitmap is recycled once.
        if (upright !== decoded) upright.recycle()
        decoded.recycle()
      }
      // The written file is reopened to add time tags; only these three are set, so the source's
      // orientation tag is not carried into the upright file.
      val stamped = ExifInterface(target.path)
      val tags = listOf(ExifInterface.TAG_DATETIME, ExifInterface.TAG_DATETIME_ORIGINAL, ExifInterface.TAG_OFFSET_TIME_ORIGINAL)
      val values = if (tTouchMs != null) {
        val date = Date(tTouchMs.toLong())
        listOf(exifDate(date), exifDate(date), exifOffset(date))
      } else {
        tags.map(exif::getAttribute)
      }
      // Null values, from tags the source lacks, are skipped rather than written.
      tags.zip(values).forEach { (tag, value) -> if (value != null) stamped.setAttribute(tag, value) }
      stamped.saveAttributes()
      return describe(target) ?: throw IllegalStateException("The processed photo could not be read.")
    }

    /** Width, height and size of a photo already there; null when there is none or it can't be read. */
    fun describe(file: File): Rendered? {
      if (!file.isFile) return null
      val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
      BitmapFactory.decodeFile(file.path, bounds)
      // A file that doesn't decode leaves non-positive bounds, so describe gives null and process
      // throws.
      if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
      return Rendered(bounds.outWidth, bounds.outHeight, file.length())
    }

    /** EXIF's date format in the device's zone. */
    fun exifDate(date: Date): String = SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(date)

    /** The device zone's offset at [date], as +HH:MM. */
    fun exifOffset(date: Date): String {
      // getOffset includes daylight time at that instant; in a zone at -3:30, -12_600_000 ms gives
      // -210 minutes and "-03:30".
      val minutes = TimeZone.getDefault().getOffset(date.time) / 60_000
      return String.format(Locale.US, "%s%02d:%02d", if (minutes < 0) "-" else "+", abs(minutes) / 60, abs(minutes) % 60)
    }
  }
}
