/*
 * Returns the reflected KType of non-null Int each time it is invoked.
 */
package expo.modules.capture

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object IntPropType : () -> KType {
  override fun invoke(): KType = typeOf<Int>()
}
