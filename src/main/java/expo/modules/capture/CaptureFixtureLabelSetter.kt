/*
 * Copies the given title into the preview view's label property.
 */
package expo.modules.capture

internal object CaptureFixtureLabelSetter : (CaptureFixturePreviewView, String) -> Unit {
  override fun invoke(view: CaptureFixturePreviewView, title: String) {
    view.label = title
  }
}
