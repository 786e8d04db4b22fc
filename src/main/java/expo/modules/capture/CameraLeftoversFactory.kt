/*
 * Builds a new CameraLeftovers over the module context's cache directory per call.
 */
package expo.modules.capture

internal class CameraLeftoversFactory(val module: CaptureModule) : () -> CameraLeftovers {
  override fun invoke(): CameraLeftovers {
    return CameraLeftovers(module.context.cacheDir)
  }
}
