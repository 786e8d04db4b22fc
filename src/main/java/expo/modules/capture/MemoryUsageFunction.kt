/*
 * Returns this process's total PSS in bytes by scaling Debug's kilobyte figure by 1024; the
 * arguments are ignored.
 */
package expo.modules.capture

import android.os.Debug

class MemoryUsageFunction : (Array<Any?>) -> Any? {
  override fun invoke(args: Array<Any?>): Any {
    val memoryInfo = Debug.MemoryInfo()
    Debug.getMemoryInfo(memoryInfo)
    return memoryInfo.totalPss.toDouble() * 1024
  }
}
