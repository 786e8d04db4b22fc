package com.fenvomex.app

import androidx.startup.AppInitializer
import androidx.work.impl.WorkManagerImpl
import com.fenvomex.app.example.Host
import expo.modules.capture.CaptureJournal
import expo.modules.capture.CaptureProcessor
import expo.modules.kotlin.exception.CodedException
import expo.modules.photouploader.UploadStore
import expo.modules.photouploader.WaitingUploadsNotice
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app as the start command does for every test. Robolectric keeps one class loader, and
 * so the process-wide singletons, across tests: they are let go first, as a new process would.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
  lateinit var host: Host

  @Before
  fun startApp() {
    for ((type, field) in SINGLETONS) type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
    WaitingUploadsNotice::class.java.getDeclaredField("watching").apply { isAccessible = true }.let { (it.get(null) as AtomicBoolean).set(false) }
    host = Host.start()
  }

  @After
  fun closeApp() = host.close()

  /** Calls as JavaScript does; a rejection fails the test. */
  fun call(module: String, function: String, vararg arguments: Any?): Any? =
    host.call(module, function, *arguments).let { it.error?.let { error -> throw error }; it.value }

  fun rejection(module: String, function: String, vararg arguments: Any?): CodedException =
    host.call(module, function, *arguments).error ?: throw AssertionError("$module.$function was not rejected")

  fun json(value: Any?) = JSONObject(value as String)

  fun jsonArray(value: Any?) = JSONArray(value as String)

  /** Records the events a module sends, as a JavaScript listener. */
  fun listen(module: String, event: String): MutableList<Map<String, Any?>?> =
    java.util.Collections.synchronizedList(mutableListOf<Map<String, Any?>?>()).also { events ->
      host.appContext.module(module).addListener(event) { events += it }
    }

  companion object {
    private val SINGLETONS = listOf(
      CaptureJournal::class.java to "instance",
      CaptureProcessor::class.java to "instance",
      UploadStore::class.java to "instance",
      AppInitializer::class.java to "sInstance",
      WorkManagerImpl::class.java to "sDelegatedInstance",
      WorkManagerImpl::class.java to "sDefaultInstance",
    )
  }
}
