// Stand-in for Expo's view definition: how the host creates a module's view and sets its props by
// name, converting each JavaScript value to the prop's declared type.
package expo.modules.kotlin.views

import android.content.Context
import android.view.View
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.JavaScriptValues
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf

@Suppress("FunctionName", "UNCHECKED_CAST")
class ViewDefinitionBuilder<V : View>(private val type: KClass<V>) {
  @PublishedApi
  internal val props = LinkedHashMap<String, Pair<KType, (V, Any?) -> Unit>>()

  inline fun <reified T> Prop(name: String, crossinline setter: (V, T) -> Unit) {
    props[name] = typeOf<T>() to { view, value -> setter(view, value as T) }
  }

  fun createView(context: Context, appContext: AppContext): V =
    type.java.getDeclaredConstructor(Context::class.java, AppContext::class.java)
      .apply { isAccessible = true }
      .newInstance(context, appContext)

  fun setProp(view: View, name: String, value: Any?) {
    val (propType, setter) = props[name] ?: throw IllegalArgumentException("The view has no prop '$name'.")
    setter(type.java.cast(view), JavaScriptValues.convert(value, propType))
  }
}
