// Stand-in for React Native's ReactNativeFeatureFlags: the flags in force, read through a provider
// that an app may replace once, and a note of the flags read before it did.
package com.facebook.react.internal.featureflags

object ReactNativeFeatureFlags {
  private var provider: ReactNativeFeatureFlagsProvider =
    ReactNativeFeatureFlagsOverrides_RNOSS_Stable_Android(false, false, false)
  private val read = LinkedHashSet<String>()

  @JvmStatic
  @Synchronized
  fun enableFontScaleChangesUpdatingLayout(): Boolean {
    read += "enableFontScaleChangesUpdatingLayout"
    return provider.enableFontScaleChangesUpdatingLayout()
  }

  /** Puts [overrides] in force; returns the names of the flags read before, or null when none were. */
  @JvmStatic
  @Synchronized
  fun dangerouslyForceOverride(overrides: ReactNativeFeatureFlagsProvider): String? {
    provider = overrides
    val before = read.joinToString(", ").ifEmpty { null }
    read.clear()
    return before
  }
}
