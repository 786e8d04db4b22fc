// Stand-in for Expo's Promise: how a native function answers a JavaScript call later.
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}
