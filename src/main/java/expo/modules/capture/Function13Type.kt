package expo.modules.capture

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Supplies the reflected type for a non-null Int.
 */
internal object Function13Type : () -> KType {
  override fun invoke(): KType {
    return typeOf<Int>()
  }
}
