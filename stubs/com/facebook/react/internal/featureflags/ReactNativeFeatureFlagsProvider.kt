// Stand-in for React Native's ReactNativeFeatureFlagsProvider, with the one flag this app reads.
package com.facebook.react.internal.featureflags

interface ReactNativeFeatureFlagsProvider {
  fun enableFontScaleChangesUpdatingLayout(): Boolean
}
