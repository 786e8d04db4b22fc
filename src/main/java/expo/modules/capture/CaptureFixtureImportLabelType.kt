/*
 * Returns the reflected type of a non-null String whenever invoked.
 */
package expo.modules.capture

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object CaptureFixtureImportLabelType : () -> KType {
  override fun invoke(): KType {
    return typeOf<String>()
  }
}
