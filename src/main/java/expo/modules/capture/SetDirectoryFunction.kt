/*
 * Sets CaptureFixture.directory from the first argument's path, and a null argument clears it.
 */
package expo.modules.capture

internal class SetDirectoryFunction : (Array<Any?>) -> Unit {
  override fun invoke(arguments: Array<Any?>) {
    CaptureFixture.directory = (arguments[0] as String?)?.let(CapturePaths::file)
  }
}
