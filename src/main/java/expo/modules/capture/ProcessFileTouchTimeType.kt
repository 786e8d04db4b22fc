/*
 * Returns the reflected type of a nullable Double, whose nullable flag is set.
 */
package expo.modules.capture

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object ProcessFileTouchTimeType : () -> KType {
  override fun invoke(): KType {
    return typeOf<Double?>()
  }
}
