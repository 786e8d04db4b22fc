/*
 * Application startup that forces React Native's font-scale layout flag on and registers
 * CaptureMemory for component callbacks. onCreate applies the flag override after base setup, then
 * registers the callback. The helper picks the release level's default flags, changes one flag
 * through delegation, and logs any earlier flag reads.
 */
package com.fenvomex.app

import android.app.Application
import android.util.Log
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlags
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsOverrides_RNOSS_Canary_Android
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsOverrides_RNOSS_Experimental_Android
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsOverrides_RNOSS_Stable_Android
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsProvider
import expo.modules.capture.CaptureMemory

class MainApplication : Application() {
  override fun onCreate() {
    super.onCreate()
    // Runs before CaptureMemory is registered, so flags read after this call see the forced value.
    updateLayoutOnFontScaleChanges()
    registerComponentCallbacks(CaptureMemory)
  }
}

/**
 * Forces the `enableFontScaleChangesUpdatingLayout` feature flag on, keeping every other flag at the
 * defaults of the current release level. Logs a warning if flags were already read before the override.
 */
internal fun updateLayoutOnFontScaleChanges() {
  // Covers all three ReleaseLevel values, and only STABLE's defaults take the architecture
  // switches as arguments.
  val defaults = when (DefaultNewArchitectureEntryPoint.releaseLevel) {
    ReleaseLevel.EXPERIMENTAL -> ReactNativeFeatureFlagsOverrides_RNOSS_Experimental_Android()
    ReleaseLevel.CANARY -> ReactNativeFeatureFlagsOverrides_RNOSS_Canary_Android()
    ReleaseLevel.STABLE -> ReactNativeFeatureFlagsOverrides_RNOSS_Stable_Android(
      DefaultNewArchitectureEntryPoint.fabricEnabled,
      DefaultNewArchitectureEntryPoint.bridgelessEnabled,
      DefaultNewArchitectureEntryPoint.turboModulesEnabled,
    )
  }

  // `by defaults` forwards every provider method to the chosen defaults except the one overridden
  // below.
  val readFlagBeforeOverrideWarning = ReactNativeFeatureFlags.dangerouslyForceOverride(object : ReactNativeFeatureFlagsProvider by defaults {
    override fun enableFontScaleChangesUpdatingLayout(): Boolean = true
  })

  if (readFlagBeforeOverrideWarning != null) {
    Log.w("MainApplication", "Feature flags read before the font scale override: $readFlagBeforeOverrideWarning")
  }
}
