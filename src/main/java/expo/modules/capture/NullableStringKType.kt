/*
 * Returns the reflected KType of a nullable String whenever it is invoked.
 */
package expo.modules.capture

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object NullableStringKType : () -> KType {
  override fun invoke(): KType = typeOf<String?>()
}
