/*
 * Returns the reflected KType of non-null String whenever it is invoked.
 */
package expo.modules.capture

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringKType : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
