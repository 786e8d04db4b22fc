// Stand-in for Expo's UseCSSProps: the CSS props a view takes from its style, here opacity.
package expo.modules.kotlin.views.decorators

import android.view.View
import expo.modules.kotlin.views.ViewDefinitionBuilder

fun <V : View> ViewDefinitionBuilder<V>.UseCSSProps() {
  Prop("opacity") { view: V, opacity: Double -> view.alpha = opacity.toFloat() }
}
