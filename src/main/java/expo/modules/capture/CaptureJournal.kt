/*
 * Keeps a persistent SQLite journal of capture taps, one row per tap, whose status moves from
 * requested to captured, ready or failed until acknowledge deletes it. A single instance comes
 * from get, and every public method serializes on one lock, so the double-tap state and the
 * sequence counter are never updated concurrently. recordTap creates the row and hands back a
 * receipt; the mark methods then update that row by tap id, and rows or row read it back as plain
 * maps.
 */
package expo.modules.capture

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.util.UUID

/**
 * Wall-clock milliseconds as a Double, matching the REAL timestamp columns.
 */
internal fun nowMs(): Double = System.currentTimeMillis().toDouble()

internal class CaptureJournal private constructor(context: Context) {
  private val lock = Any()
  private val capturesDirectory = CapturePaths.captures(context)
  // Latest touch time seen so far, used to flag double taps; 0.0 means none yet.
  private var lastTouchMs = 0.0

  // Initializers run in declaration order, so this preparation happens before db below opens the
  // journal file.
  init {
    CapturePaths.prepare(context)
  }

  private val db = SQLiteDatabase.openDatabase(
    CapturePaths.journal(context).path,
    null,
    SQLiteDatabase.OPEN_READWRITE or SQLiteDatabase.CREATE_IF_NECESSARY,
  ).apply {
    enableWriteAheadLogging()
    rawQuery("PRAGMA busy_timeout = 5000;", null).use { it.moveToFirst() }
    rawQuery("PRAGMA synchronous = FULL;", null).use { it.moveToFirst() }
    execSQL(
      """
      CREATE TABLE IF NOT EXISTS capture_journal (
        tap_id TEXT PRIMARY KEY NOT NULL,
        seq INTEGER NOT NULL,
        session_id TEXT,
        folder_id TEXT,
        import_id TEXT NOT NULL,
        lot_id TEXT NOT NULL,
        lot_number TEXT,
        require_existing_lot INTEGER NOT NULL DEFAULT 0,
        t_touch REAL NOT NULL,
        t_journal REAL,
        t_captured REAL,
        t_ready REAL,
        process_ms REAL,
        source TEXT NOT NULL DEFAULT 'photo',
        status TEXT NOT NULL,
        original_path TEXT,
        path TEXT,
        width INTEGER,
        height INTEGER,
        bytes INTEGER,
        double_tap_flag INTEGER NOT NULL DEFAULT 0,
        error TEXT
      )
      """.trimIndent(),
    )
    execSQL("CREATE INDEX IF NOT EXISTS capture_journal_status ON capture_journal(status)")
    // Single-row counter: the CHECK keeps id at 1, and INSERT OR IGNORE seeds it with 0 only when
    // that row is missing.
    execSQL(
      "CREATE TABLE IF NOT EXISTS capture_journal_seq (id INTEGER PRIMARY KEY CHECK (id = 1), value INTEGER NOT NULL)",
    )
    execSQL("INSERT OR IGNORE INTO capture_journal_seq (id, value) VALUES (1, 0)")
  }

  /** Insert the intent row; returns the persisted receipt. */
  fun recordTap(context: Map<String, Any?>, touchMs: Double): Map<String, Any?> = synchronized(lock) {
    CapturePaths.ensureDirectory(capturesDirectory)
    val tapId = context["tapId"] as? String ?: UUID.randomUUID().toString()
    // A missing import or lot throws before lastTouchMs or the database changes.
    val importId = context["importId"] as? String ?: throw IllegalArgumentException("A tap needs an import.")
    val lotId = context["lotId"] as? String ?: throw IllegalArgumentException("A tap needs a lot.")
    // Example: last touch 1000 and new touch 1040 gives 40 < 60, so the tap is flagged; 1060 is
    // not flagged. An earlier, out-of-order touch is never flagged, and maxOf keeps the later
    // time.
    val doubled = lastTouchMs > 0.0 &&
      touchMs >= lastTouchMs &&
      touchMs - lastTouchMs < DOUBLE_TAP_WINDOW_MS
    lastTouchMs = maxOf(lastTouchMs, touchMs)
    // The increment, read and insert commit together; if insertOrThrow fails on a duplicate
    // tap_id, the increment rolls back too.
    db.beginTransaction()
    val seq = try {
      db.execSQL("UPDATE capture_journal_seq SET value = value + 1 WHERE id = 1")
      val sequence = db.rawQuery("SELECT value FROM capture_journal_seq WHERE id = 1", null).use { cursor ->
        if (cursor.moveToFirst()) cursor.getLong(0) else 0L
      }
      db.insertOrThrow(
        "capture_journal",
        null,
        ContentValues().apply {
          put("tap_id", tapId)
          put("seq", sequence)
          put("session_id", context["sessionId"] as? String)
          put("folder_id", context["folderId"] as? String)
          put("import_id", importId)
          put("lot_id", lotId)
          put("lot_number", context["lotNumber"] as? String)
          put("require_existing_lot", if (context["requireExistingLot"] == true) 1 else 0)
          put("t_touch", touchMs)
          put("source", context["source"] as? String ?: "photo")
          put("status", "requested")
          put("double_tap_flag", if (doubled) 1 else 0)
        },
      )
      db.setTransactionSuccessful()
      sequence
    } finally {
      db.endTransaction()
    }
    // t_journal is stamped only after the commit, in its own statement.
    val journalMs = nowMs()
    db.execSQL("UPDATE capture_journal SET t_journal = ? WHERE tap_id = ?", arrayOf<Any>(journalMs, tapId))
    mapOf(
      "tapId" to tapId,
      "seq" to seq,
      "importId" to importId,
      "lotId" to lotId,
      "tTouch" to touchMs,
      "tJournal" to journalMs,
      "doubleTap" to doubled,
      "status" to "requested",
    )
  }

  // Returns true only when a requested or failed row exists for this tap; captured or ready rows
  // are left unchanged.
  fun markCaptured(tapId: String, originalPath: String, source: String): Boolean = synchronized(lock) {
    db.update(
      "capture_journal",
      ContentValues().apply {
        put("status", "captured")
        put("original_path", originalPath)
        put("source", source)
        put("t_captured", nowMs())
        putNull("error")
      },
      "tap_id = ? AND status IN ('requested', 'failed')",
      arrayOf(tapId),
    ) > 0
  }

  // Applies whatever the row's current status is and returns the number of rows updated, 0 for an
  // unknown tap.
  fun markReady(tapId: String, path: String, width: Int, height: Int, bytes: Long, processMs: Double): Int =
    synchronized(lock) {
      db.update(
        "capture_journal",
        ContentValues().apply {
          put("status", "ready")
          put("path", path)
          put("width", width)
          put("height", height)
          put("bytes", bytes)
          put("t_ready", nowMs())
          put("process_ms", processMs)
          putNull("error")
        },
        "tap_id = ?",
        arrayOf(tapId),
      )
    }

  // A ready row is never downgraded to failed.
  fun markFailed(tapId: String, error: String): Int = synchronized(lock) {
    db.update(
      "capture_journal",
      ContentValues().apply {
        put("status", "failed")
        put("error", error)
      },
      "tap_id = ? AND status != 'ready'",
      arrayOf(tapId),
    )
  }

  /** Delete the rows for these taps. The files are left in place. */
  fun acknowledge(tapIds: List<String>) = synchronized(lock) {
    // All deletes commit as one unit; ids with no row delete nothing.
    db.beginTransaction()
    try {
      for (id in tapIds) db.delete("capture_journal", "tap_id = ?", arrayOf(id))
      db.setTransactionSuccessful()
    } finally {
      db.endTransaction()
    }
  }

  fun row(tapId: String): Map<String, Any?>? = synchronized(lock) {
    db.rawQuery("SELECT * FROM capture_journal WHERE tap_id = ?", arrayOf(tapId)).use {
      rowsOf(it).firstOrNull()
    }
  }

  fun rows(statuses: List<String>? = null): List<Map<String, Any?>> = synchronized(lock) {
    // Null and an empty list both return every row, in seq order.
    if (statuses.isNullOrEmpty()) {
      db.rawQuery("SELECT * FROM capture_journal ORDER BY seq", null).use { rowsOf(it) }
    } else {
      // One placeholder per status, so ["ready","failed"] becomes "?,?".
      val marks = statuses.joinToString(",") { "?" }
      db.rawQuery(
        "SELECT * FROM capture_journal WHERE status IN ($marks) ORDER BY seq",
        statuses.toTypedArray(),
      ).use { rowsOf(it) }
    }
  }

  // Values are mapped by their SQLite storage type: integers come back as Long (width included),
  // reals as Double, and NULL or BLOB as null.
  private fun rowsOf(cursor: android.database.Cursor): List<Map<String, Any?>> = buildList {
    while (cursor.moveToNext()) {
      add(
        buildMap {
          for (i in 0 until cursor.columnCount) {
            put(
              cursor.getColumnName(i),
              when (cursor.getType(i)) {
                android.database.Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(i)
                android.database.Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(i)
                android.database.Cursor.FIELD_TYPE_STRING -> cursor.getString(i)
                else -> null
              },
            )
          }
        },
      )
    }
  }

  companion object {
    const val DOUBLE_TAP_WINDOW_MS = 60.0

    @Volatile private var instance: CaptureJournal? = null

    /**
     * Double-checked locking on the volatile field; the application context is kept so the
     * singleton holds no shorter-lived context.
     */
    fun get(context: Context): CaptureJournal =
      instance ?: synchronized(this) {
        instance ?: CaptureJournal(context.applicationContext).also { instance = it }
      }
  }
}
