// Stand-in for Expo's Module: the base class of a native module. The host attaches it to its
// AppContext, reads its definition and delivers what it sends to the JavaScript listeners.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  private var attachedTo: AppContext? = null

  val appContext: AppContext
    get() = attachedTo ?: throw IllegalStateException("The module is not attached to an app.")

  internal fun attach(appContext: AppContext) {
    attachedTo = appContext
  }

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    appContext.emit(this, name, body)
  }
}
