// Stand-in for Expo's ReactActivityDelegateWrapper: wraps the app's React activity delegate and
// runs Expo's module host beside it. When the activity is created it creates the app's modules
// (AppContext), tells them when the activity comes to the foreground and destroys them with it.
package expo.modules

import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import expo.modules.kotlin.AppContext

class ReactActivityDelegateWrapper(
  private val activity: ReactActivity,
  val isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
  var appContext: AppContext? = null
    private set

  override fun onCreate(savedInstanceState: Bundle?) {
    delegate.onCreate(savedInstanceState)
    appContext = AppContext(activity.application, activity).also { it.onCreate() }
  }

  override fun onResume() {
    delegate.onResume()
    appContext?.onActivityEntersForeground(activity)
  }

  override fun onPause() {
    delegate.onPause()
  }

  override fun onDestroy() {
    delegate.onDestroy()
    appContext?.onDestroy()
  }
}
