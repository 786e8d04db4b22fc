package expo.modules.capture

import android.view.KeyEvent

/**
 * Hardware volume keys, consumed while enabled; the first key down of a press
 * is forwarded to the listener.
 */
object CaptureKeyEvents {
  @Volatile var enabled = false
  @Volatile var listener: (() -> Unit)? = null

  @JvmStatic
  fun onKeyEvent(event: KeyEvent): Boolean {
    if (!enabled) return false
    if (event.keyCode != KeyEvent.KEYCODE_VOLUME_UP &&
      event.keyCode != KeyEvent.KEYCODE_VOLUME_DOWN
    ) {
      return false
    }
    // Auto-repeats while the key is held are consumed but not forwarded.
    if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
      listener?.invoke()
    }
    // Consumed so the system volume does not change.
    return true
  }
}
