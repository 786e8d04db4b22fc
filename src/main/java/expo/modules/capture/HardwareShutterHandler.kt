/*
 * Turns each invocation into an onHardwareShutter event carrying an empty payload map.
 */
package expo.modules.capture

internal class HardwareShutterHandler(val module: CaptureModule) : () -> Unit {
  override fun invoke() {
    emitHardwareShutter()
  }

  private fun emitHardwareShutter() {
    module.sendEvent("onHardwareShutter", emptyMap<String, Any>())
  }
}
