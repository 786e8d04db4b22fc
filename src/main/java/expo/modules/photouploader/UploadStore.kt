package expo.modules.photouploader

import android.content.Context
import java.io.File
import java.net.URLDecoder
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persistent upload state, one JSON file per job in an app-private directory.
 * Every access is guarded by @Synchronized.
 */
class UploadStore private constructor(context: Context) {

  private val root = File(context.filesDir, "photo-uploader")
  private val jobsDir = File(root, "jobs")
  private val receiptsDir = File(root, "receipts")
  private val handedBackDir = File(root, "handed-back")
  private val sessionFile = File(root, "session.json")
  private val statusFile = File(root, "status.json")

  init {
    // mkdirs also creates root; directories that already exist are left as they are.
    listOf(jobsDir, receiptsDir, handedBackDir).forEach { it.mkdirs() }
  }

  /**
   * Bumped whenever the job set changes. Volatile so it can be read outside
   * the lock.
   */
  @Volatile
  var version: Long = 0
    private set

  // Set while an upload run is in progress.
  @Volatile
  var runActive: Boolean = false
    private set

  @Synchronized
  fun beginRun() {
    runActive = true
  }

  /**
   * Clears runActive only while the job set is unchanged since seenVersion,
   * atomically with the check. Returns false when the job set has changed.
   */
  @Synchronized
  fun endRun(seenVersion: Long): Boolean {
    // A false return leaves runActive set.
    if (version != seenVersion) return false
    runActive = false
    return true
  }

  @Synchronized
  fun abandonRun() {
    runActive = false
  }

  // MARK: session

  @Synchronized
  fun session(): JSONObject? = read(sessionFile)

  @Synchronized
  fun setSession(session: JSONObject) = write(sessionFile, session)

  @Synchronized
  fun clearSession() {
    sessionFile.delete()
  }

  // MARK: jobs

  @Synchronized
  fun replaceJobs(accountId: String, incoming: List<JSONObject>) {
    val incomingIds = incoming.map { it.getString("uploadId") }.toSet()
    // This is read before the loop, so a listed job that has a handed-back marker is not queued
    // again.
    val handedBack = handedBackDir.list().orEmpty().map { decode(it) }.toSet()
    val map = jobIndex()
    // Only this account's jobs can go stale; other accounts' jobs are kept.
    val stale = map.filter { (uploadId, job) ->
      job.optString("accountId") == accountId && uploadId !in incomingIds
    }
    stale.keys.forEach { removeJob(it) }
    var changed = stale.isNotEmpty()
    val now = System.currentTimeMillis()
    for (job in incoming) {
      val uploadId = job.getString("uploadId")
      if (uploadId in handedBack) continue
      val existing = map[uploadId]
      // A job whose file or placement changed restarts from prepare; bumping
      // rev makes progress writes from the earlier attempt get discarded.
      val progress = JSONObject(existing?.optJSONObject("progress")?.toString() ?: "{}")
      // progress is a copy, so resetting it leaves the cached existing job untouched for the
      // comparison below.
      if (existing != null && describes(existing) != describes(job)) {
        // A job that never recorded a step already counts as prepare and keeps its rev.
        if (progress.optString("step") != "") {
          progress.put("step", "prepare")
          progress.put("rev", progress.optInt("rev") + 1)
        }
      }
      job.put("progress", progress)
      // An existing job keeps its queue position; a new one is stamped now.
      job.put("queuedAt", existing?.optLong("queuedAt", now) ?: now)

      // Unchanged jobs are neither rewritten nor counted as a change.
      if (existing?.toString() != job.toString()) {
        saveJob(job)
        changed = true
      }
    }
    // Bumped at most once per call, however many jobs changed.
    if (changed) version += 1
    // Drop this account's handed-back markers for jobs that are no longer listed.
    for (name in handedBackDir.list().orEmpty()) {
      val marker = File(handedBackDir, name)
      if (decode(name) !in incomingIds && marker.readText() == accountId) marker.delete()
    }
  }

  /**
   * Oldest queuedAt first; ties go by placement position, with a missing position counting as 0.
   */
  @Synchronized
  fun jobIds(accountId: String): List<String> =
    accountJobs(accountId)
      .sortedWith(compareBy({ it.optLong("queuedAt") }, { it.optJSONObject("placement")?.optInt("position") ?: 0 }))
      .map { it.getString("uploadId") }
      .toList()

  @Synchronized
  fun jobCount(accountId: String): Int = accountJobs(accountId).count()

  /**
   * Returns a copy, so callers can edit it without touching the index.
   */
  @Synchronized
  fun job(uploadId: String): JSONObject? = jobIndex()[uploadId]?.let { JSONObject(it.toString()) }

  @Synchronized
  fun ownedUploadIds(): List<String> = jobIndex().keys.toList()

  /**
   * How many queued jobs sit at each recorded step; a job without a step
   * counts as `prepare`.
   */
  @Synchronized
  fun stepCounts(): Map<String, Int> =
    jobIndex().values
      .groupingBy { it.optJSONObject("progress")?.optString("step").orEmpty().ifEmpty { "prepare" } }
      .eachCount()

  @Synchronized
  fun saveProgress(uploadId: String, progress: JSONObject) {
    val job = jobIndex()[uploadId] ?: return
    // Example: after a restart bumps the stored rev to 1, a late write carrying rev 0 is dropped.
    // With no stored progress, any rev is accepted.
    val current = job.optJSONObject("progress")
    // Progress from an attempt with a different rev is discarded.
    if (current != null && current.optInt("rev") != progress.optInt("rev")) return
    job.put("progress", JSONObject(progress.toString()))
    // Progress writes do not bump version.
    saveJob(job)
  }

  /** Completing a job records the receipt (and a handed-back marker if requested) and removes it. */
  @Synchronized
  fun finish(job: JSONObject, receipt: JSONObject) {
    val uploadId = job.getString("uploadId")
    // The caller's receipt object is filled in place.
    receipt.put("uploadId", uploadId)
    receipt.put("itemId", job.optString("itemId"))
    receipt.put("accountId", job.optString("accountId"))
    receipt.put("at", System.currentTimeMillis())

    // The receipt and marker are written before the job file is deleted.
    write(File(receiptsDir, encode(uploadId)), receipt)
    // The marker makes replaceJobs skip this id while the incoming list still names it. It holds
    // the account, so only that account's list can drop it.
    if (receipt.optString("kind") == "handed_back") File(handedBackDir, encode(uploadId)).writeText(job.optString("accountId"))
    removeJob(uploadId)
  }

  // MARK: receipts

  @Synchronized
  fun receipts(): JSONArray {
    // Unreadable receipts are skipped; the rest come oldest first.
    val all = files(receiptsDir).mapNotNull { read(it) }.sortedBy { it.optLong("at") }
    return JSONArray(all)
  }

  @Synchronized
  fun ackReceipts(uploadIds: List<String>) {
    uploadIds.forEach { File(receiptsDir, encode(it)).delete() }
  }

  // MARK: status

  @Synchronized
  fun status(): JSONObject = read(statusFile) ?: JSONObject()

  @Synchronized
  fun updateStatus(change: (JSONObject) -> Unit) {
    // Read, change and write all happen under the lock, so concurrent updates are not lost.
    val status = status()
    change(status)
    write(statusFile, status)
  }

  // MARK: job files

  // The parsed job files, built once per process and kept current by saveJob
  // and removeJob. Every caller holds the store monitor.
  private var jobIndexCache: MutableMap<String, JSONObject>? = null

  private fun jobIndex(): MutableMap<String, JSONObject> {
    // Files changed on disk after the first load are not picked up.
    jobIndexCache?.let { return it }
    val index = LinkedHashMap<String, JSONObject>()
    for (job in files(jobsDir).mapNotNull { read(it) }) {
      val id = job.optString("uploadId")
      // Files without an uploadId are left out.
      if (id.isNotEmpty()) index[id] = job
    }
    jobIndexCache = index
    return index
  }

  private fun accountJobs(accountId: String): Sequence<JSONObject> =
    jobIndex().values.asSequence().filter { it.optString("accountId") == accountId }

  private fun saveJob(job: JSONObject) {
    val uploadId = job.getString("uploadId")
    write(jobFile(uploadId), job)
    // Disk is written before the index is updated.
    jobIndex()[uploadId] = job
  }

  private fun removeJob(uploadId: String) {
    jobFile(uploadId).delete()
    jobIndex().remove(uploadId)
  }

  // Directory entries, skipping hidden temp files.
  private fun files(dir: File): List<File> = dir.listFiles().orEmpty().filter { !it.name.startsWith(".") }

  private fun jobFile(uploadId: String): File = File(jobsDir, encode(uploadId))

  // The fields whose change means the job has to restart.
  private fun describes(job: JSONObject): String =
    listOf("folder", "bulkImport", "placement", "fileUri").joinToString("|") {
      // An absent field contributes an empty string.
      job.opt(it)?.toString().orEmpty()
    }

  private fun read(file: File): JSONObject? =
    try {
      // Missing or malformed files read as null.
      if (file.exists()) JSONObject(file.readText()) else null
    } catch (e: Exception) {
      null
    }

  // Writes to a hidden temp file and renames it over the target.
  private fun write(file: File, value: JSONObject) {
    // The leading dot keeps the temp file out of files() listings.
    val tmp = File(file.parentFile, ".${file.name}.tmp")
    tmp.writeText(value.toString())
    // If renaming over an existing file fails, the target is deleted and the rename retried.
    if (!tmp.renameTo(file)) {
      file.delete()
      tmp.renameTo(file)
    }
  }

  // Upload IDs are URL-encoded into file names so two differing ids never map to one file.
  private fun encode(id: String): String = URLEncoder.encode(id, "UTF-8")

  /**
   * Inverse of encode, e.g. "a%2Fb" back to "a/b".
   */
  private fun decode(name: String): String = URLDecoder.decode(name, "UTF-8")

  companion object {
    @Volatile private var instance: UploadStore? = null

    /**
     * The shared process-wide instance, so that every store access is
     * serialized on one monitor.
     */
    fun get(context: Context): UploadStore =
      instance ?: synchronized(this) {
        // Checked again inside the lock so two first callers cannot create two instances.
        instance ?: UploadStore(context.applicationContext).also { instance = it }
      }
  }
}
