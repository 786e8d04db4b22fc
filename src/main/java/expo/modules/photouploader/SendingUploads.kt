/*
 * Keeps the set of uploads that count as sending and notifies one listener when it changes. Byte
 * motion from Transfers and a map of when each upload began a calling "complete" step feed
 * sending(). publish() recomputes the set under a lock and sends at most one change event per 500
 * ms on the main looper. While anything moves or waits, it re-runs every five seconds so that
 * entries time out without new events.
 */
package expo.modules.photouploader

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.atomic.AtomicBoolean

object SendingUploads {
    @Volatile var listener: (() -> Unit)? = null

    private val LISTENGINE_CALLS = setOf("prepare", "complete")
    private const val EVENT_INTERVAL_MS = 500L
    private const val TICK_MS = 5_000L
    const val IDLE_LIMIT_MS = 15_000L
    const val ANSWER_LIMIT_MS = 45_000L
    const val HANDOVER_LIMIT_MS = 120_000L

    data class Motion(val uploadId: String, val step: String, val sent: Long, val movedAt: Long) {
        // Recently moved bytes outside of the call steps.
        fun counts(now: Long): Boolean =
            now - movedAt < IDLE_LIMIT_MS && !LISTENGINE_CALLS.contains(step) && sent > 0L
    }

    // Uploads still moving bytes, plus those waiting on a "complete" call within its time limit.
    fun sending(
        motion: Collection<Motion>,
        handover: Map<String, Long>,
        now: Long,
    ): Set<String> {
        val moving = motion.filter { it.counts(now) }.map { it.uploadId }.toSet()
        val lastCall = HashMap<String, Long>()
        for (one in motion) {
            if (one.step != "complete") continue
            // Remembers the latest movedAt of complete-step motion per upload; when present, that
            // time, not the handover start, decides the timeout.
            lastCall[one.uploadId] = maxOf(lastCall[one.uploadId] ?: Long.MIN_VALUE, one.movedAt)
        }
        return moving + handover.filter { (uploadId, since) ->
            val replied = lastCall[uploadId]
            // Example: a handover at 0 with complete motion last at 10 000 still counts at 50 000
            // (40 000 < 45 000) but not at 56 000; without such motion it counts until 120 000.
            if (replied != null) now - replied < ANSWER_LIMIT_MS
            else now - since < HANDOVER_LIMIT_MS
        }.keys
    }

    fun handover(
        previous: Map<String, Long>,
        uploadId: String,
        step: String?,
        calling: Boolean,
        now: Long,
    ): Map<String, Long> = if (step == "complete" && calling)
        /**
         * An existing entry keeps its first time, so repeated complete steps don't restart the
         * clock; any other or non-calling step drops the upload.
         */
        previous + (uploadId to (previous[uploadId] ?: now))
    else
        previous - uploadId

    private val lock = Any()
    private var due: Map<String, Long> = emptyMap()
    private var ids: Set<String> = emptySet()
    private val handler by lazy { Handler(Looper.getMainLooper()) }
    private val scheduled = AtomicBoolean(false)
    private val ticking = AtomicBoolean(false)
    @Volatile private var emittedAt = 0L

    fun stepped(uploadId: String, step: String?, calling: () -> Boolean) {
        synchronized(lock) {
            due = handover(due, uploadId, step, step == "complete" && calling(), SystemClock.elapsedRealtime())
        }
        publish()
    }

    fun leave(uploadId: String) = stepped(uploadId, null, calling = { false })

    fun stopCalls() {
        synchronized(lock) { due = emptyMap() }
        publish()
    }

    fun snapshot(): List<String> = publish().toList()

    fun publish(): Set<String> {
        val motion = Transfers.motion()
        val fresh: Set<String>
        val moving: Boolean
        val changed: Boolean
        synchronized(lock) {
            fresh = sending(motion, due, SystemClock.elapsedRealtime())
            changed = fresh != ids
            ids = fresh
            moving = motion.isNotEmpty() || due.isNotEmpty()
        }
        if (changed) changed()
        // The ticking flag allows one pending tick at a time, and no tick is posted without a
        // listener or motion, so the loop ends by itself.
        if (moving && listener != null && ticking.compareAndSet(false, true)) {
            handler.postDelayed({
                ticking.set(false)
                publish()
            }, TICK_MS)
        }
        return fresh
    }

    private fun changed() {
        if (listener == null || !scheduled.compareAndSet(false, true)) return
        // Fires no sooner than 500 ms after the last event: emitted at 1 000 and now 1 200 gives
        // 300 ms. The scheduled flag folds changes in that window into one call.
        val delay = (emittedAt + EVENT_INTERVAL_MS - SystemClock.elapsedRealtime())
            .coerceIn(0, EVENT_INTERVAL_MS)
        handler.postDelayed({
            scheduled.set(false)
            emittedAt = SystemClock.elapsedRealtime()
            listener?.invoke()
        }, delay)
    }
}
