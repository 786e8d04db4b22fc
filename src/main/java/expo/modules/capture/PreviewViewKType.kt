/*
 * Returns the reflected KType of CaptureFixturePreviewView whenever it is invoked.
 */
package expo.modules.capture

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PreviewViewKType : () -> KType {
  override fun invoke(): KType = typeOf<CaptureFixturePreviewView>()
}
