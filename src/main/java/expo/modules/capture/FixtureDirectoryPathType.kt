/*
 * Returns the reflected type of String?, whose nullable flag is set.
 */
package expo.modules.capture

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object FixtureDirectoryPathType : () -> KType {
  override fun invoke(): KType {
    return typeOf<String?>()
  }
}
