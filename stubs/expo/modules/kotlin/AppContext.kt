// Stand-in for Expo's AppContext and module host. React Native's JavaScript engine can't run on a
// JVM, so this is the host's part without it: it creates the app's modules from the app's module
// list (expo.modules.ExpoModulesPackageList, as Expo's autolinking writes it), runs their lifecycle
// handlers, and lets the JavaScript side find a module by name, call its functions with
// JavaScript-style arguments, read its constants, listen to its events and create its view.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.view.View
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionBuilder
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.lang.ref.WeakReference
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class AppContext(context: Context, activity: Activity?) {
  @Volatile
  var reactContext: Context? = context.applicationContext
    private set

  private var activity = WeakReference(activity)
  val currentActivity: Activity?
    get() = activity.get()

  /** Async functions run here, one after another, off the JavaScript thread. */
  private val queue = Executors.newSingleThreadExecutor { Thread(it, "expo.modules.AsyncFunctionQueue").apply { isDaemon = true } }

  val modules: Map<String, ModuleHolder> = modulesList().map { type ->
    val module = type.getDeclaredConstructor().newInstance()
    module.attach(this)
    ModuleHolder(module, module.definition())
  }.associateBy { it.definition.name }

  fun module(name: String): ModuleHolder = modules[name] ?: throw CodedException("ERR_MODULE_NOT_FOUND", "No native module named '$name'.", null)

  fun onCreate() = modules.values.forEach { it.run(ModuleDefinitionBuilder.ON_CREATE) }

  fun onActivityEntersForeground(activity: Activity) {
    this.activity = WeakReference(activity)
    modules.values.forEach { it.run(ModuleDefinitionBuilder.ON_FOREGROUND) }
  }

  fun onDestroy() {
    modules.values.forEach { it.run(ModuleDefinitionBuilder.ON_DESTROY) }
    reactContext = null
  }

  internal fun emit(module: Module, name: String, body: Map<String, Any?>?) {
    modules.values.firstOrNull { it.module === module }?.deliver(name, body)
  }

  inner class ModuleHolder(val module: Module, val definition: ModuleDefinitionData) {
    private val listeners = HashMap<String, CopyOnWriteArrayList<(Map<String, Any?>?) -> Unit>>()

    val constants: Map<String, Any?>
      get() = definition.constants()

    internal fun run(handler: String) {
      definition.lifecycle[handler]?.invoke()
    }

    /** Calls a function as JavaScript would; an async one answers through the returned future. */
    fun call(name: String, arguments: List<Any?>): CompletableFuture<Any?> {
      val function = definition.functions[name] ?: throw CodedException("ERR_FUNCTION_NOT_FOUND", "${definition.name} has no function '$name'.", null)
      val answer = CompletableFuture<Any?>()
      val promise = object : Promise {
        override fun resolve(value: Any?) {
          answer.complete(value)
        }

        override fun reject(code: String, message: String?, cause: Throwable?) {
          answer.completeExceptionally(CodedException(code, message, cause))
        }
      }
      val invoke = {
        try {
          val values = function.argumentTypes.mapIndexed { i, type -> JavaScriptValues.convert(arguments.getOrNull(i), type) }
          val result = function.body(values.toTypedArray(), promise)
          if (!function.takesPromise) promise.resolve(result)
        } catch (error: Throwable) {
          val coded = error as? CodedException ?: CodedException("ERR_UNEXPECTED", error.message ?: error.toString(), error)
          promise.reject(coded.code, coded.message, error)
        }
      }
      if (function.isAsync) queue.execute(invoke) else invoke()
      return answer
    }

    fun addListener(event: String, listener: (Map<String, Any?>?) -> Unit) {
      val forEvent = synchronized(listeners) { listeners.getOrPut(event) { CopyOnWriteArrayList() } }
      forEvent += listener
      if (forEvent.size == 1) run(ModuleDefinitionBuilder.startObserving(event))
    }

    fun removeListener(event: String, listener: (Map<String, Any?>?) -> Unit) {
      val forEvent = synchronized(listeners) { listeners[event] } ?: return
      if (forEvent.remove(listener) && forEvent.isEmpty()) run(ModuleDefinitionBuilder.stopObserving(event))
    }

    internal fun deliver(event: String, body: Map<String, Any?>?) {
      if (event !in definition.events) throw IllegalArgumentException("${definition.name} does not declare the event '$event'.")
      synchronized(listeners) { listeners[event]?.toList() }?.forEach { it(body) }
    }

    /** Creates the module's view and sets the given props on it, by name. */
    fun createView(context: Context, props: Map<String, Any?>): View {
      val view = definition.view ?: throw CodedException("ERR_VIEW_NOT_FOUND", "${definition.name} has no view.", null)
      return view.createView(context, this@AppContext).also { created ->
        props.forEach { (name, value) -> view.setProp(created, name, value) }
      }
    }
  }

  companion object {
    @Suppress("UNCHECKED_CAST")
    fun modulesList(): List<Class<out Module>> =
      Class.forName("expo.modules.ExpoModulesPackageList").getMethod("getModulesList").invoke(null) as List<Class<out Module>>
  }
}

/** Converts a value as JavaScript sends it (numbers as Double) to a function's declared type. */
object JavaScriptValues {
  fun convert(value: Any?, type: kotlin.reflect.KType): Any? {
    if (value == null) {
      if (type.isMarkedNullable) return null
      throw CodedException("ERR_NULL_ARGUMENT", "Cannot assign null to a value of type $type.", null)
    }
    return when (type.classifier) {
      Int::class -> (value as? Number)?.toInt()
      Long::class -> (value as? Number)?.toLong()
      Double::class -> (value as? Number)?.toDouble()
      Float::class -> (value as? Number)?.toFloat()
      String::class -> value as? String
      Boolean::class -> value as? Boolean
      else -> value
    } ?: throw CodedException("ERR_ARGUMENT_CAST", "Cannot convert '$value' to $type.", null)
  }
}
