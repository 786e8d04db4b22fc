/*
 * Sets CaptureKeyEvents.enabled from the first argument, and the cast throws unless it is a
 * Boolean.
 */
package expo.modules.capture

internal class SetKeyEventsEnabledFunction : (Array<Any?>) -> Unit {
  override fun invoke(arguments: Array<Any?>) {
    CaptureKeyEvents.enabled = arguments[0] as Boolean
  }
}
