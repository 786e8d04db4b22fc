/*
 * Returns the reflected KType of non-null String, the same type StringKType gives.
 */
package expo.modules.capture

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringPropType : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
