// Stand-in for Expo's module definition DSL: collects a module's name, events, constants, lifecycle
// handlers, functions (with their declared argument types, so JavaScript values can be converted)
// and view for the host.
package expo.modules.kotlin.modules

import android.view.View
import expo.modules.kotlin.Promise
import expo.modules.kotlin.views.ViewDefinitionBuilder
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf

class FunctionDefinition(
  val isAsync: Boolean,
  val argumentTypes: List<KType>,
  val takesPromise: Boolean,
  val body: (Array<Any?>, Promise?) -> Any?,
)

class ModuleDefinitionData(
  val name: String,
  val events: List<String>,
  val constants: () -> Map<String, Any?>,
  val functions: Map<String, FunctionDefinition>,
  val lifecycle: Map<String, () -> Unit>,
  val view: ViewDefinitionBuilder<*>?,
)

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  private var name: String? = null
  private val events = mutableListOf<String>()
  private var constants: () -> Map<String, Any?> = { emptyMap() }
  private val functions = LinkedHashMap<String, FunctionDefinition>()
  private val lifecycle = HashMap<String, () -> Unit>()
  private var view: ViewDefinitionBuilder<*>? = null

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  /**
   * Constants here takes only a lambda; Expo's builder also accepts the constants as vararg pairs,
   * which this stub leaves out.
   */
  fun Constants(body: () -> Map<String, Any?>) {
    constants = body
  }

  fun OnCreate(body: () -> Unit) = lifecycle.put(ON_CREATE, body)

  fun OnDestroy(body: () -> Unit) = lifecycle.put(ON_DESTROY, body)

  fun OnActivityEntersForeground(body: () -> Unit) = lifecycle.put(ON_FOREGROUND, body)

  fun OnStartObserving(event: String, body: () -> Unit) = lifecycle.put(startObserving(event), body)

  fun OnStopObserving(event: String, body: () -> Unit) = lifecycle.put(stopObserving(event), body)

  fun <V : View> View(type: KClass<V>, block: ViewDefinitionBuilder<V>.() -> Unit) {
    view = ViewDefinitionBuilder(type).apply(block)
  }

  @PublishedApi
  internal fun add(name: String, isAsync: Boolean, types: List<KType>, takesPromise: Boolean = false, body: (Array<Any?>, Promise?) -> Any?) {
    functions[name] = FunctionDefinition(isAsync, types, takesPromise, body)
  }

  @JvmName("FunctionWithoutArgs")
  inline fun Function(name: String, crossinline body: () -> Any?) =
    add(name, false, emptyList()) { _, _ -> body() }

  /**
   * Function here takes at most three arguments, while Expo's builder has overloads for up to
   * eight.
   */
  inline fun <reified R, reified P0> Function(name: String, crossinline body: (P0) -> R) =
    add(name, false, listOf(typeOf<P0>())) { a, _ -> body(a[0] as P0) }

  inline fun <reified R, reified P0, reified P1> Function(name: String, crossinline body: (P0, P1) -> R) =
    add(name, false, listOf(typeOf<P0>(), typeOf<P1>())) { a, _ -> body(a[0] as P0, a[1] as P1) }

  inline fun <reified R, reified P0, reified P1, reified P2> Function(name: String, crossinline body: (P0, P1, P2) -> R) =
    add(name, false, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) { a, _ -> body(a[0] as P0, a[1] as P1, a[2] as P2) }

  @JvmName("AsyncFunctionWithoutArgs")
  inline fun AsyncFunction(name: String, crossinline body: () -> Any?) =
    add(name, true, emptyList()) { _, _ -> body() }

  inline fun <reified R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) =
    add(name, true, listOf(typeOf<P0>())) { a, _ -> body(a[0] as P0) }

  inline fun <reified R, reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    add(name, true, listOf(typeOf<P0>(), typeOf<P1>())) { a, _ -> body(a[0] as P0, a[1] as P1) }

  inline fun <reified R, reified P0, reified P1, reified P2> AsyncFunction(name: String, crossinline body: (P0, P1, P2) -> R) =
    add(name, true, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) { a, _ -> body(a[0] as P0, a[1] as P1, a[2] as P2) }

  /**
   * This is the only overload that takes a Promise, and it needs exactly four arguments before it;
   * Expo's AsyncFunction accepts a trailing Promise after any number of arguments.
   */
  inline fun <reified P0, reified P1, reified P2, reified P3> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3, Promise) -> Unit,
  ) = add(name, true, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>()), takesPromise = true) { a, promise ->
    body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3, promise!!)
  }

  fun build() = ModuleDefinitionData(
    name ?: throw IllegalStateException("A module needs a Name."),
    events.toList(),
    constants,
    functions.toMap(),
    lifecycle.toMap(),
    view,
  )

  companion object {
    const val ON_CREATE = "onCreate"
    const val ON_DESTROY = "onDestroy"
    const val ON_FOREGROUND = "onActivityEntersForeground"

    fun startObserving(event: String) = "startObserving:$event"

    fun stopObserving(event: String) = "stopObserving:$event"
  }
}

@Suppress("FunctionName")
fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
