package expo.modules.capture

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.HapticFeedbackConstants
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps
import java.io.File
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

class CaptureModule : Module() {
  // One thread, so fixture captures run one after another off the caller's thread.
  private val fixtureExecutor: ExecutorService = Executors.newSingleThreadExecutor()

  internal val journal: CaptureJournal
    get() = CaptureJournal.get(context)

  internal val processor: CaptureProcessor
    get() = CaptureProcessor.get(context)

  override fun definition() = ModuleDefinition {
    Name("Capture")
    Events("onTap", "onJournalChange", "onHardwareShutter")

    Constants {
      mapOf(
        "isSimulator" to isEmulator(),
        "capturesDirectory" to "file://" + CapturePaths.captures(context).path + "/",
        "supportsHardwareShutterEvents" to true,
        "doubleTapWindowMs" to 60.0,
      )
    }

    OnCreate {
      processor.onChange = { id, status ->
        sendEvent("onJournalChange", mapOf("tapId" to id, "status" to status))
      }
      CaptureKeyEvents.listener = {
        sendEvent("onHardwareShutter", emptyMap<String, Any?>())
      }
    }
    OnDestroy {
      // Key events are disabled before the listener is cleared.
      CaptureKeyEvents.enabled = false
      CaptureKeyEvents.listener = null
      simulation?.cancel(false)
      // shutdown lets a fixture capture already queued finish; the threads end with it.
      fixtureExecutor.shutdown()
      simulator.shutdown()
    }

    // Returns the recorded row as a JSON string.
    Function("tap") { keysJson: String, eventTimestamp: Double? ->
      // Stamped before anything else, so the journal write does not shift the touch time.
      val touchedAt = touchTime(eventTimestamp)
      fireHaptic()
      JSONObject(journal.recordTap(toMap(JSONObject(keysJson)), touchedAt)).toString()
    }

    // Moves the photo at the given path into the store and marks the tap captured.
    AsyncFunction("attachFile") { tapId: String, filePath: String, source: String ->
      attach(tapId, CapturePaths.file(filePath), source)
    }

    // Runs on the fixture executor, a thread this module owns.
    AsyncFunction("captureFixture") { tapId: String, lotLabel: String, importLabel: String, source: String, promise: Promise ->
      fixtureExecutor.execute(FixtureWriteTask(this@CaptureModule, tapId, promise, lotLabel, importLabel, source))
    }

    Function("markFailed") { tapId: String, reason: String ->
      journal.markFailed(tapId, reason)
      // The failed event is sent whatever markFailed did with the row.
      sendEvent("onJournalChange", mapOf("tapId" to tapId, "status" to "failed"))
    }

    // Takes an optional JSON array of statuses and returns the rows as a JSON string.
    Function("rows") { statuses: String? ->
      val wanted = statuses?.let { JSONArray(it).let { a -> (0 until a.length()).map(a::getString) } }
      JSONArray(journal.rows(wanted).map(::JSONObject)).toString()
    }

    Function("acknowledge") { tapIds: String ->
      journal.acknowledge(
        JSONArray(tapIds).let { a -> (0 until a.length()).map(a::getString) },
      )
    }

    // Reconciliation of rows still "requested" or "captured": captured rows are
    // queued again; requested rows older than the threshold adopt their own
    // photo if it is on disk, otherwise a leftover camera photo is attached,
    // and failing both they are marked `no_photo`.
    AsyncFunction("recover") { olderThanMs: Double ->
      val cutoff = nowMs()
      // Read once and held for the whole pass.
      val leftovers = lazy { CameraLeftoversFactory(this@CaptureModule)() }
      var reprocessed = 0
      var noPhoto = 0
      var cameraAdopted = 0
      for (row in journal.rows(listOf("requested", "captured"))) {
        val id = row["tap_id"] as? String ?: continue
        if (row["status"] == "captured") {
          processor.enqueue(id); reprocessed++; continue
        }
        // Rows without a numeric t_touch are skipped rather than failed.
        val t = row["t_touch"] as? Double ?: continue
        // Requested rows touched within olderThanMs of the cutoff are left alone for this pass.
        if (cutoff - t <= olderThanMs) continue

        val ours = CapturePaths.original(context, id)
        if (ours.exists()) {
          if (adopt(id, ours, "photo")) cameraAdopted++
          continue
        }
        val orphan = leftovers.value.claim(t)
        if (orphan == null) {
          journal.markFailed(id, "no_photo"); noPhoto++; continue
        }
        // A failed attach counts as no photo instead of aborting the pass.
        if (runCatching { attach(id, orphan, "photo") }.getOrDefault(false)) cameraAdopted++
        else { journal.markFailed(id, "no_photo"); noPhoto++ }
      }
      JSONObject(
        mapOf(
          "reprocessed" to reprocessed,
          "noPhoto" to noPhoto,
          "fromCamera" to cameraAdopted,
        ),
      ).toString()
    }

    AsyncFunction("processFile") { inputPath: String, outputPath: String, tTouchMs: Double? ->
      StagePhotoFunction()(arrayOf(inputPath, outputPath, tTouchMs))
    }

    Function("setFixtureDirectory") { path: String? ->
      SetDirectoryFunction()(arrayOf(path))
    }

    // Emits `count` simulated taps at `rateHz` on the simulator thread, each
    // built from the given keys; the task cancels itself once all are sent.
    Function("simulateTaps") { count: Int, rateHz: Double, keysJson: String ->
      simulation?.cancel(false)
      val template = toMap(JSONObject(keysJson))
        .toMutableMap().apply { remove("tapId") }
      val done = AtomicInteger(0)
      // Stamped into the tap ids, so a series never reuses the ids of an unacknowledged earlier one.
      val series = nowMs().toLong()
      // The rate is floored at 0.1 Hz, so a zero or negative rate gives a 10 s period. At 30 Hz
      // the period is 1_000_000 / 30 = 33333 µs.
      val intervalMicros = (1_000_000 / max(rateHz, 0.1)).toLong()
      var self: ScheduledFuture<*>? = null
      self = simulator.scheduleAtFixedRate({
        // The counter is checked before recording, so at most `count` taps are sent. Later runs
        // only cancel the task.
        val i = done.getAndIncrement()
        if (i >= count) { self?.cancel(false); return@scheduleAtFixedRate }
        // tStapUs is spaced 1000 µs per tap whatever the rate: tap 0 gets "1000000" and tap 2 gets
        // "1002000".
        val keys = template + mapOf(
          "tapId" to "sim-$series-${i + 1}",
          "tStapUs" to (1_000_000L + i * 1000L).toString(),
        )
        journal.recordTap(keys, nowMs())
        sendEvent("onTap", keys)
        sendEvent("onJournalChange", mapOf("tapId" to keys["tapId"], "status" to "requested"))
      }, 0, intervalMicros, TimeUnit.MICROSECONDS)
      simulation = self
    }

    Function("stopSimulatedTaps") {
      // cancel(false) lets a tap already being sent finish.
      simulation?.cancel(false); simulation = null
    }

    Function("memoryFootprint") {
      mapOf(
        "ambientTrimSignals" to CaptureMemory.ambientTrimSignals,
        "lastAmbientLevel" to CaptureMemory.lastAmbientLevel,
      )
    }

    Function("setHardwareShutterEnabled") { enabled: Boolean ->
      CaptureKeyEvents.enabled = enabled
    }

    View(CaptureFixturePreviewView::class) {
      UseCSSProps()
      Prop("seq") { view: CaptureFixturePreviewView, seq: Int ->
        view.seq = seq
      }
      Prop("title") { view: CaptureFixturePreviewView, title: String ->
        view.label = title
      }
    }
  }

  /**
   * Moves a photo into the tap's original path — a rename, or a copy through
   * a temporary file when the rename fails — and marks the tap captured.
   * `source` records where the photo came from.
   */
  private fun attach(tapId: String, from: File, source: String): Boolean {
    val home = CapturePaths.original(context, tapId)
    // If the original path already exists, `from` is left untouched and the file already there is
    // adopted.
    if (!home.exists()) {
      CapturePaths.ensureParent(home)
      if (!home.exists() && !from.renameTo(home)) {
        // The copy lands beside the target and is then renamed, so the original path holds either
        // nothing or a whole photo.
        val private = File(home.path + ".tmp")
        try {
          private.delete()
          from.copyTo(private, overwrite = true)
          if (!private.renameTo(home)) throw IOException("Could not move the photo into place.")
        } catch (e: Throwable) {
          // A failed move must not leave half a photo behind.
          private.delete()
          throw e
        }
        // The source is deleted only after the copy has reached its place.
        from.delete()
      }
    }
    return adopt(tapId, home, source)
  }

  /**
   * Marks a file already in place as the tap's photo, reports the change and
   * queues the tap for processing.
   */
  private fun adopt(tapId: String, original: File, source: String): Boolean {
    // The event and the enqueue happen even when markCaptured returns false. The result is only
    // passed back.
    val adopted = journal.markCaptured(tapId, original.path, source)
    sendEvent("onJournalChange", mapOf("tapId" to tapId, "status" to "captured"))
    processor.enqueue(tapId)
    return adopted
  }

  internal fun fireHaptic() {
    // Posted to the main looper because view haptics run on the UI thread.
    mainHandler.post {
      appContext.currentActivity?.window?.decorView?.performHapticFeedback(KEYBOARD_TAP_HAPTIC)
    }
  }

  companion object {
    private const val KEYBOARD_TAP_HAPTIC = HapticFeedbackConstants.KEYBOARD_TAP
  }

  // Backdates the current time by the event's age, when the event timestamp
  // is present and no older than five seconds.
  private fun touchTime(eventTimestamp: Double?): Double {
    val now = nowMs()
    if (eventTimestamp == null || eventTimestamp <= 0) return now
    val age = SystemClock.uptimeMillis() - eventTimestamp
    // Age is measured against uptimeMillis, so the event timestamp must be on that clock. An event
    // 1200 ms old gives now - 1200. A negative age, or one over 5000 ms, falls back to now.
    return if (age in 0.0..5000.0) now - age else now
  }

  private val mainHandler = Handler(Looper.getMainLooper())
  private var simulation: ScheduledFuture<*>? = null
  private val simulator: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()

  /**
   * Every journal, processor and path call throws ReactContextLost once the React context is gone.
   */
  internal val context: Context
    get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

  private fun isEmulator(): Boolean =
    Build.FINGERPRINT.startsWith("generic") ||
      Build.FINGERPRINT.contains("emulator") ||
      Build.HARDWARE.contains("ranchu") ||
      Build.HARDWARE.contains("goldfish") ||
      Build.PRODUCT.contains("sdk")

  /**
   * JSONObject.NULL becomes Kotlin null. Nested objects and arrays stay JSON values.
   */
  private fun toMap(json: JSONObject): Map<String, Any?> =
    json.keys().asSequence().associateWith { key ->
      json.get(key).let { if (it == JSONObject.NULL) null else it }
    }
}
