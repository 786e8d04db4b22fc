// Stand-in for Expo's ExpoView: the base of a module's native view. A view that asks for Android's
// own layout is measured and laid out at its size whenever it requests a layout.
package expo.modules.kotlin.views

import android.content.Context
import android.widget.LinearLayout
import expo.modules.kotlin.AppContext

open class ExpoView(context: Context, val appContext: AppContext) : LinearLayout(context) {
  open val shouldUseAndroidLayout: Boolean = false

  override fun requestLayout() {
    super.requestLayout()
    if (shouldUseAndroidLayout) {
      post {
        measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        layout(left, top, right, bottom)
      }
    }
  }
}
