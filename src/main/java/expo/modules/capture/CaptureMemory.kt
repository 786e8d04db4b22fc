package expo.modules.capture

import android.content.ComponentCallbacks2
import android.content.res.Configuration

/**
 * The memory-trim signals the app has received, registered on the application by MainApplication.
 */
object CaptureMemory : ComponentCallbacks2 {
  @Volatile var ambientTrimSignals = 0
    private set

  // Null until the first signal.
  @Volatile var lastAmbientLevel: Int? = null
    private set

  @Synchronized
  override fun onTrimMemory(level: Int) {
    ambientTrimSignals++
    lastAmbientLevel = level
  }

  override fun onConfigurationChanged(newConfig: Configuration) {}

  @Deprecated("Deprecated in Java")
  override fun onLowMemory() {}
}
