package expo.modules.capture

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Supplies the reflected type for a non-null Boolean.
 */
internal object Function17Type : () -> KType {
  override fun invoke(): KType {
    return typeOf<Boolean>()
  }
}
