/*
 * Returns the reflected type of a non-null Int whenever invoked.
 */
package expo.modules.capture

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object SimulateTapsCountType : () -> KType {
  override fun invoke(): KType {
    return typeOf<Int>()
  }
}
