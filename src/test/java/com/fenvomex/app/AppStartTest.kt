/*
 * Checks, on the app that AppTest starts fresh, that MainApplication, the feature flag and the
 * three modules are in place, and how the back key and the volume keys reach the Capture module.
 */
package com.fenvomex.app

import android.view.KeyEvent
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlags
import expo.modules.capture.CaptureKeyEvents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class AppStartTest : AppTest() {
  @Test
  fun startsFromTheManifestWithTheFontScaleOverrideAndTheModules() {
    assertTrue(host.app is MainApplication)
    assertTrue(ReactNativeFeatureFlags.enableFontScaleChangesUpdatingLayout())
    assertSame(host.activity, host.appContext.currentActivity)
    assertEquals(setOf("Capture", "LibraryBackup", "PhotoUploader"), host.appContext.modules.keys)
  }

  @Test
  fun backFinishesTheActivityAfterApi30() {
    host.back()
    assertTrue(host.activity.isFinishing)
  }

  @Test
  fun volumeKeysAreShutterPressesOnlyWhileEnabled() {
    // Listening starts before enabling, so every press after the enable call is counted.
    val presses = listen("Capture", "onHardwareShutter")
    call("Capture", "setHardwareShutterEnabled", true)
    assertTrue(host.key(KeyEvent.KEYCODE_VOLUME_UP))
    assertTrue(host.key(KeyEvent.KEYCODE_VOLUME_DOWN))
    assertEquals(2, presses.size)

    // Once disabled, the volume key is not consumed and no further event is sent.
    call("Capture", "setHardwareShutterEnabled", false)
    assertFalse(host.key(KeyEvent.KEYCODE_VOLUME_UP))
    assertEquals(2, presses.size)
  }

  @Test
  fun heldKeyRepeatsAndOtherKeys() {
    call("Capture", "setHardwareShutterEnabled", true)
    val presses = listen("Capture", "onHardwareShutter")
    // The last argument is the repeat count: a repeat from a held key is consumed but sends no
    // press.
    val repeat = KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 1)
    assertTrue(CaptureKeyEvents.onKeyEvent(repeat))
    // Keys other than the volume keys pass through even while the shutter is enabled.
    assertFalse(CaptureKeyEvents.onKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA)))
    assertEquals(0, presses.size)
  }
}
