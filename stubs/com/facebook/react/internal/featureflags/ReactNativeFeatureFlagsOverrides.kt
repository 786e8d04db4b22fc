// Stand-ins for React Native's release-level feature-flag defaults. The font-scale layout flag is
// off at every level until an app overrides it.
package com.facebook.react.internal.featureflags

open class ReactNativeFeatureFlagsOverrides_RNOSS_Stable_Android(
  val fabricEnabled: Boolean,
  val bridgelessEnabled: Boolean,
  val turboModulesEnabled: Boolean,
) : ReactNativeFeatureFlagsProvider {
  override fun enableFontScaleChangesUpdatingLayout(): Boolean = false
}

open class ReactNativeFeatureFlagsOverrides_RNOSS_Canary_Android :
  ReactNativeFeatureFlagsOverrides_RNOSS_Stable_Android(true, true, true)

open class ReactNativeFeatureFlagsOverrides_RNOSS_Experimental_Android :
  ReactNativeFeatureFlagsOverrides_RNOSS_Canary_Android()
