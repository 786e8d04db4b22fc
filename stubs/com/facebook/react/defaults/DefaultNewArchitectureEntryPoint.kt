// Stand-in for React Native's DefaultNewArchitectureEntryPoint: the release level and the New
// Architecture switches that an app built with the New Architecture runs with.
package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  @JvmStatic var releaseLevel: ReleaseLevel = ReleaseLevel.STABLE

  @JvmStatic val fabricEnabled: Boolean = true

  @JvmStatic val bridgelessEnabled: Boolean = true

  @JvmStatic val turboModulesEnabled: Boolean = true
}
