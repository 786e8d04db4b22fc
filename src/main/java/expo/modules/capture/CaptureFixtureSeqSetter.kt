/*
 * Copies the given integer into the preview view's seq property.
 */
package expo.modules.capture

internal object CaptureFixtureSeqSetter : (CaptureFixturePreviewView, Int) -> Unit {
  override fun invoke(view: CaptureFixturePreviewView, seq: Int) {
    view.seq = seq
  }
}
