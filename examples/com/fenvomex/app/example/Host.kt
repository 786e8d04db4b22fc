// The host's part of starting the app under Robolectric, which stands in for Android here: the
// androidx.startup provider created as Android creates it, MainActivity opened, the main looper and
// background work run while time passes, WorkManager's foreground service started when asked for,
// and the JavaScript side's calls made through the module host.
package com.fenvomex.app.example

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.pm.ProviderInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.KeyEvent
import androidx.startup.InitializationProvider
import org.robolectric.RuntimeEnvironment
import androidmedia.PublishedSizes
import androidx.work.impl.foreground.SystemForegroundService
import com.fenvomex.app.MainActivity
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.exception.CodedException
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

class Host private constructor(val activityController: ActivityController<MainActivity>) {
  val activity: MainActivity get() = activityController.get()
  val app: Application get() = activity.application
  val appContext: AppContext
    get() = (activity.reactActivityDelegate as ReactActivityDelegateWrapper).appContext!!
  private var foregroundService: ServiceController<SystemForegroundService>? = null

  /** What WorkManager's foreground service has shown, in order. */
  val foregroundNotifications = mutableListOf<String>()

  /** What a call answered: its value, or the rejection's code and message. */
  class Answer(val value: Any?, val error: CodedException?)

  /** Calls a module's function as the JavaScript side does and waits for its answer. */
  fun call(module: String, function: String, vararg arguments: Any?): Answer =
    await(appContext.module(module).call(function, arguments.toList()))

  fun await(answer: CompletableFuture<Any?>, timeoutMs: Long = 120_000): Answer {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!answer.isDone && System.currentTimeMillis() < deadline) pass(10)
    if (!answer.isDone) throw IllegalStateException("No answer within $timeoutMs ms.")
    return try {
      Answer(answer.get(), null)
    } catch (error: ExecutionException) {
      Answer(null, error.cause as CodedException)
    }
  }

  /** Lets [ms] pass: the main looper's clock moves with real time while background work runs. */
  fun letTimePass(ms: Long) {
    val until = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < until) pass(minOf(20, until - System.currentTimeMillis()).coerceAtLeast(1))
  }

  /** Waits, up to [timeoutMs], until [done] holds. */
  fun waitFor(timeoutMs: Long = 60_000, done: () -> Boolean): Boolean {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!done()) {
      if (System.currentTimeMillis() > deadline) return false
      pass(20)
    }
    return true
  }

  private fun pass(ms: Long) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    Thread.sleep(ms)
    startRequestedServices()
    foregroundService?.get()?.let { shadowOf(it).lastForegroundNotification }?.let(::describe)?.let {
      if (foregroundNotifications.lastOrNull() != it) foregroundNotifications += it
    }
  }

  /** Android starts the services that the app asks for; here WorkManager's foreground service. */
  private fun startRequestedServices() {
    val intent = shadowOf(app).nextStartedService ?: return
    if (intent.component?.className != SystemForegroundService::class.java.name) return
    val service = foregroundService ?: Robolectric.buildService(SystemForegroundService::class.java, intent).create().also { foregroundService = it }
    service.withIntent(intent).startCommand(0, 1)
  }

  /** A key press in MainActivity; true when the activity consumed it. */
  fun key(keyCode: Int): Boolean {
    val now = SystemClock.uptimeMillis()
    val down = activity.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0))
    activity.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0))
    return down
  }

  @Suppress("DEPRECATION")
  fun back() = activity.onBackPressed()

  /** The activity stopped, Android's signal that the UI is out of sight, and ProcessLifecycleOwner's delay run out. */
  fun background() {
    activityController.pause().stop()
    app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
    letTimePass(PROCESS_LIFECYCLE_DELAY_MS)
  }

  fun foreground() {
    activityController.restart().resume()
    letTimePass(PROCESS_LIFECYCLE_DELAY_MS)
  }

  /** A runtime permission granted, as the user does when the app asks. */
  fun grant(permission: String) = shadowOf(app).grantPermissions(permission)

  fun notifications(): List<String> =
    shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.map(::describe)

  private fun describe(notification: Notification) =
    listOfNotNull(notification.extras.getCharSequence("android.title"), notification.extras.getCharSequence("android.text")).joinToString(": ")

  /** Closes the activity as Android does when the app is left for good. */
  fun close() {
    if (!activity.isDestroyed) activityController.pause().stop().destroy()
    letTimePass(PROCESS_LIFECYCLE_DELAY_MS)
  }

  companion object {
    private const val PROCESS_LIFECYCLE_DELAY_MS = 800L

    /**
     * Starts the app as Android does, on a device with a connected network and a media store: the
     * app's content provider, then MainActivity.
     */
    fun start(): Host {
      val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
      shadowOf(manager).setActiveNetworkInfo(
        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED),
      )
      val capabilities = ShadowNetworkCapabilities.newInstance()
      shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
      shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
      shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
      val media = PublishedSizes(ShadowContentResolver.getProvider(MediaStore.AUTHORITY_URI))
      media.attachInfo(RuntimeEnvironment.getApplication(), ProviderInfo().apply { authority = MediaStore.AUTHORITY })
      ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media)
      Robolectric.setupContentProvider(InitializationProvider::class.java, "com.fenvomex.app.androidx-startup")
      return Host(Robolectric.buildActivity(MainActivity::class.java).setup())
    }
  }
}
