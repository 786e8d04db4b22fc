/*
 * Supplies the Kotlin type of Double each time this function object is invoked.
 */
package expo.modules.capture

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object SimulateTapsRateHzType : () -> KType {
  override fun invoke(): KType {
    return typeOf<Double>()
  }
}
