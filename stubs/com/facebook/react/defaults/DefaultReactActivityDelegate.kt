// Stand-in for React Native's DefaultReactActivityDelegate: the delegate that turns on the New
// Architecture's renderer when fabricEnabled is set. No renderer runs here; it keeps the flag.
package com.facebook.react.defaults

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

open class DefaultReactActivityDelegate(
  activity: ReactActivity,
  mainComponentName: String,
  val fabricEnabled: Boolean = false,
) : ReactActivityDelegate(activity, mainComponentName)
