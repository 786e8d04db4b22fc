/*
 * Drives the Capture module through the host as the JavaScript side does and checks the journal
 * rows it leaves. It covers taps and their timing, attached, fixture and simulated photos,
 * processing, recovery, memory signals and the preview view. Processing runs on a background
 * thread, so tests that expect a processed photo wait for a row's status through waitFor, which
 * keeps the main looper turning. The helpers build tap keys, read journal rows and write plain
 * JPEGs of chosen sizes.
 */
package expo.modules.capture

import android.content.ComponentCallbacks2
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.ColorDrawable
import android.os.SystemClock
import android.view.ViewGroup
import android.widget.TextView
import com.fenvomex.app.AppTest
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

class CaptureTest : AppTest() {
  private val files get() = host.app.filesDir

  /**
   * The keys go as one JSON string; eventTimestamp, when given, is on the uptime clock.
   */
  private fun tap(id: String, eventTimestamp: Double? = null) =
    json(call("Capture", "tap", """{"importId":"import-1","lotId":"lot-1","tapId":"$id"}""", eventTimestamp))

  private fun row(id: String) = CaptureJournal.get(host.app).row(id)!!

  /**
   * Fails the test when the status does not appear within waitFor's default 60 s.
   */
  private fun waitForStatus(id: String, status: String) = assertTrue(host.waitFor { row(id)["status"] == status })

  /**
   * Creates the parent folders and writes a blank bitmap of the given size, so sizes can be told
   * apart after processing.
   */
  private fun jpeg(file: File, width: Int = 40, height: Int = 30) = file.apply {
    parentFile!!.mkdirs()
    outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
  }

  @Test
  fun constants() {
    val constants = host.appContext.module("Capture").constants
    assertEquals("file://${CapturePaths.captures(host.app).path}/", constants["capturesDirectory"])
    assertEquals(60.0, constants["doubleTapWindowMs"])
    assertEquals(true, constants["supportsHardwareShutterEvents"])
  }

  @Test
  fun tapRecordsARowCountsSeqAndPlaysAHaptic() {
    // seq counts the taps recorded, starting at 1.
    assertEquals(1, tap("a").getInt("seq"))
    assertEquals(2, tap("b").getInt("seq"))
    assertEquals("requested", row("b")["status"])
    // Time has to pass for the haptic, played on the main looper, to reach the decor view's
    // shadow.
    host.letTimePass(20)
    assertEquals(3, shadowOf(host.activity.window.decorView).lastHapticFeedbackPerformed())
    // A tap without importId is rejected, and the message mentions import.
    assertTrue(rejection("Capture", "tap", """{"lotId":"lot-1"}""", null).message!!.contains("import"))
  }

  @Test
  fun aRecentEventTimestampBackdatesTheTouch() {
    // Advancing the clock keeps uptime minus 9000 ms a real past instant.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(10))
    val before = System.currentTimeMillis()
    // A touch 1.2 s before the call is backdated by 1.2 s on the wall clock; one 9 s before is not
    // backdated, so the cutoff lies between the two.
    val backdated = tap("a", SystemClock.uptimeMillis() - 1200.0).getDouble("tTouch")
    assertTrue(backdated in before - 1200.0..System.currentTimeMillis() - 1200.0)
    val tooOld = tap("b", SystemClock.uptimeMillis() - 9000.0).getDouble("tTouch")
    assertTrue(tooOld >= before)
  }

  @Test
  fun attachFileMovesThePhotoInAndProcessesIt() {
    val changes = listen("Capture", "onJournalChange")
    tap("a")
    val photo = jpeg(File(host.app.cacheDir, "shot.jpg"))
    assertEquals(true, call("Capture", "attachFile", "a", "file://${photo.path}", "photo"))
    waitForStatus("a", "ready")
    // The photo is moved, not copied, to the tap's original path.
    assertFalse(photo.exists())
    assertTrue(CapturePaths.original(host.app, "a").exists())
    assertEquals(40L, row("a")["width"])
    assertEquals(CapturePaths.processed(host.app, "a").length(), row("a")["bytes"])
    // Only captured and ready are sent as journal changes for this tap, in that order.
    assertTrue(host.waitFor { changes.map { it!!["status"] } == listOf("captured", "ready") })
  }

  @Test
  fun attachAdoptsAPhotoAlreadyInPlace() {
    tap("a")
    // A 50x20 photo already at the tap's original path is used instead of the one passed in, which
    // is left where it was.
    val home = jpeg(CapturePaths.original(host.app, "a"), 50, 20)
    val other = jpeg(File(host.app.cacheDir, "other.jpg"))
    assertEquals(true, call("Capture", "attachFile", "a", other.path, "photo"))
    assertTrue(other.exists())
    waitForStatus("a", "ready")
    assertEquals(50L, row("a")["width"])
    assertEquals(home.path, row("a")["original_path"])
  }

  @Test
  fun captureFixtureWritesAnUprightPhotoForTheTap() {
    tap("a")
    assertEquals(true, call("Capture", "captureFixture", "a", "Lot 1", "Import 1", "fixture"))
    waitForStatus("a", "ready")
    // The built-in fixture is a 3024x4032 portrait photo.
    assertEquals(3024L, row("a")["width"])
    assertEquals(4032L, row("a")["height"])
    assertEquals("E_NO_TAP", rejection("Capture", "captureFixture", "nope", "Lot", "Import", "fixture").code)
  }

  @Test
  fun markFailedNeverDowngradesAReadyRow() {
    val changes = listen("Capture", "onJournalChange")
    tap("a")
    tap("b")
    // markFailed sends exactly one change event and stores the reason as the error.
    call("Capture", "markFailed", "a", "camera_error")
    assertEquals("failed", row("a")["status"])
    assertEquals("camera_error", row("a")["error"])
    assertEquals("failed", changes.single()!!["status"])
    // Marked ready directly on the journal; a later markFailed leaves it ready.
    CaptureJournal.get(host.app).markReady("b", "/p.jpg", 1, 1, 1, 1.0)
    call("Capture", "markFailed", "b", "late")
    assertEquals("ready", row("b")["status"])
  }

  @Test
  fun rowsFilterByStatusAndAcknowledgeDropsRowsButKeepsFiles() {
    tap("a")
    tap("b")
    tap("c")
    call("Capture", "markFailed", "b", "x")
    // rows takes a JSON list of statuses and keeps tap order; null returns every row.
    assertEquals(listOf("a", "c"), jsonArray(call("Capture", "rows", """["requested"]""")).let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("tap_id") } })
    assertEquals(3, jsonArray(call("Capture", "rows", null)).length())
    val photo = jpeg(CapturePaths.original(host.app, "a"))
    // Acknowledging drops rows a and b from the journal but leaves a's photo on disk.
    call("Capture", "acknowledge", """["a","b"]""")
    assertEquals(1, jsonArray(call("Capture", "rows", null)).length())
    assertTrue(photo.exists())
  }

  @Test
  fun journalDoubleTapsAndStatusGuards() {
    val journal = CaptureJournal.get(host.app)
    val keys = mapOf("importId" to "import-1", "lotId" to "lot-1")
    // With the 60 ms window, 1040 is 40 ms after 1000 and counts as a double tap; 1100 is 60 ms
    // after 1040 and does not; 1090, earlier than 1100, does not either.
    assertEquals(false, journal.recordTap(keys, 1_000.0)["doubleTap"])
    assertEquals(true, journal.recordTap(keys, 1_040.0)["doubleTap"])
    assertEquals(false, journal.recordTap(keys, 1_100.0)["doubleTap"])
    assertEquals(false, journal.recordTap(keys, 1_090.0)["doubleTap"])
    tap("a")
    // markCaptured succeeds from requested or failed, but not twice in a row or for an unknown
    // tap.
    assertTrue(journal.markCaptured("a", "/a.jpg", "photo"))
    assertFalse(journal.markCaptured("a", "/a.jpg", "photo"))
    journal.markFailed("a", "x")
    assertTrue(journal.markCaptured("a", "/a.jpg", "photo"))
    assertFalse(journal.markCaptured("unknown", "/a.jpg", "photo"))
  }

  @Test
  fun recoverReprocessesAdoptsClaimsOrGivesUp() {
    val journal = CaptureJournal.get(host.app)
    // The four taps end four ways: captured with a photo elsewhere, a photo already at the
    // original path, a camera file left in the cache a second after the touch, and nothing at all.
    for (id in listOf("captured", "own", "camera", "none")) tap(id)
    journal.markCaptured("captured", jpeg(File(files, "c.jpg")).path, "photo")
    jpeg(CapturePaths.original(host.app, "own"))
    val touched = (row("camera")["t_touch"] as Double).toLong()
    jpeg(File(host.app.cacheDir, "VisionCamera_1.jpg")).setLastModified(touched + 1_000)
    // A few milliseconds pass, so the rows are older than the zero age given to recover.
    Thread.sleep(5)
    val counts = json(call("Capture", "recover", 0.0))
    // recover reports one reprocessed, two fromCamera and one noPhoto, and that last row gets the
    // error no_photo; the three rows with a photo then reach ready.
    assertEquals(1, counts.getInt("reprocessed"))
    assertEquals(2, counts.getInt("fromCamera"))
    assertEquals(1, counts.getInt("noPhoto"))
    assertEquals("no_photo", row("none")["error"])
    for (id in listOf("captured", "own", "camera")) waitForStatus(id, "ready")
  }

  @Test
  fun cameraLeftoversNamesWindowAndClaimOnce() {
    // VisionCamera_ names count with lower- or upper-case extensions (see the claims below),
    // nitro_image_ names only with upper case, and a name without an extension does not count.
    assertTrue(CameraLeftovers.isCameraFileName("VisionCamera_1.JPEG"))
    assertTrue(CameraLeftovers.isCameraFileName("nitro_image_1.JPG"))
    assertFalse(CameraLeftovers.isCameraFileName("nitro_image_1.jpg"))
    assertFalse(CameraLeftovers.isCameraFileName("VisionCamera_1"))
    val folder = File(files, "leftovers")
    jpeg(File(folder, "VisionCamera_a.jpg")).setLastModified(100_000)
    jpeg(File(folder, "VisionCamera_b.jpg")).setLastModified(140_000)
    val leftovers = CameraLeftovers(folder)
    // A file modified before the touch is not claimed: the file at 100_000 is 1 s too early for a
    // touch at 101_000.
    assertEquals(null, leftovers.claim(101_000.0))
    // From 90_000 the file 10 s later is claimed, and from 140_000 the one at 140_000; each file
    // is claimed once, so the last claim finds nothing.
    assertEquals("VisionCamera_a.jpg", leftovers.claim(90_000.0)!!.name)
    assertEquals("VisionCamera_b.jpg", leftovers.claim(90_000.0 + 50_000)!!.name)
    assertEquals(null, leftovers.claim(90_000.0))
  }

  @Test
  fun processFileWritesAnUprightJpegAndReportsAnExistingTarget() {
    val fixture = File(files, "fixture.jpg")
    CaptureFixture.write(fixture, 1, "Lot", "Import", 1_700_000_000_000.0)
    val output = File(files, "out/upright.jpg")
    // With a touch time, the fixture comes out upright at 3024x4032, and bytes is the output
    // file's length.
    val result = json(call("Capture", "processFile", fixture.path, output.path, 1_700_000_000_000.0))
    assertEquals(3024, result.getInt("width"))
    assertEquals(4032, result.getInt("height"))
    assertEquals(output.length(), result.getLong("bytes"))
    val existing = jpeg(File(files, "out/existing.jpg"), 10, 10)
    // An existing target is kept: its own 10x10 size is reported and the file is not rewritten.
    val again = json(call("Capture", "processFile", fixture.path, existing.path, null))
    assertEquals(10, again.getInt("width"))
    assertEquals(10, BitmapFactory.decodeFile(existing.path).width)
  }

  @Test
  fun fixturePhotosComeFromAFolderInNameOrderUntilCleared() {
    val folder = File(files, "fixtures")
    jpeg(File(folder, "1.jpg"), 11, 11)
    jpeg(File(folder, "2.jpg"), 22, 22)
    // Fixture photos come from the folder in name order and start over after the last, so a gets
    // 1.jpg, b gets 2.jpg and c gets 1.jpg again.
    call("Capture", "setFixtureDirectory", folder.path)
    for (id in listOf("a", "b", "c")) {
      tap(id)
      call("Capture", "captureFixture", id, "Lot", "Import", "fixture")
    }
    // Null clears the folder, so d gets the built-in fixture, 3024 pixels wide.
    call("Capture", "setFixtureDirectory", null)
    tap("d")
    call("Capture", "captureFixture", "d", "Lot", "Import", "fixture")
    for ((id, width) in listOf("a" to 11L, "b" to 22L, "c" to 11L, "d" to 3024L)) {
      waitForStatus(id, "ready")
      assertEquals(width, row(id)["width"])
    }
  }

  @Test
  fun simulatedTapsAreRecordedAtTheRateUntilStopped() {
    val taps = listen("Capture", "onTap")
    // Three taps at 50 Hz, named sim-<series>-1 to sim-<series>-3 within one series.
    call("Capture", "simulateTaps", 3.0, 50.0, """{"importId":"import-1","lotId":"lot-1"}""")
    assertTrue(host.waitFor(5_000) { taps.size == 3 })
    val series = (taps[0]!!["tapId"] as String).removeSuffix("-1")
    assertTrue(series.startsWith("sim-"))
    assertEquals(listOf("$series-1", "$series-2", "$series-3"), taps.map { it!!["tapId"] })
    // A run at 10 Hz is stopped after 250 ms; no tap arrives in the 400 ms after, and the loose
    // range of 1 to 10 allows for timing.
    call("Capture", "simulateTaps", 100.0, 10.0, """{"importId":"import-1","lotId":"lot-1"}""")
    host.letTimePass(250)
    call("Capture", "stopSimulatedTaps")
    val sent = taps.size
    host.letTimePass(400)
    assertEquals(sent, taps.size)
    assertTrue(sent - 3 in 1..10)
  }

  @Test
  fun memoryFootprintCountsTheTrimSignalsTheAppReceived() {
    val before = call("Capture", "memoryFootprint") as Map<*, *>
    // onTrimMemory on the application reaches CaptureMemory, whose counts memoryFootprint reports.
    host.app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
    val after = call("Capture", "memoryFootprint") as Map<*, *>
    assertEquals(before["ambientTrimSignals"] as Int + 1, after["ambientTrimSignals"])
    assertEquals(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN, after["lastAmbientLevel"])
  }

  @Test
  fun previewViewShowsTheTitleAndTheNextTapsSwatch() {
    // Props come as JavaScript numbers; seq 2 makes the view announce tap 3 and use tap 3's swatch
    // colour.
    val view = host.appContext.module("Capture").createView(host.activity, mapOf("seq" to 2.0, "title" to "Lot 7")) as ViewGroup
    val texts = (view.getChildAt(0) as ViewGroup).let { layout -> (0 until layout.childCount).map { (layout.getChildAt(it) as TextView).text.toString() } }
    assertEquals(listOf("Lot 7", "Next photo: tap 3"), texts)
    assertEquals(CaptureFixture.color(3), (view.background as ColorDrawable).color)
  }
}
