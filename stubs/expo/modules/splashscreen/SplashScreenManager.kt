// Stand-in for Expo's SplashScreenManager: shows a plain splash over the activity until the app's
// first screen draws. No JavaScript screen draws here, so the splash stays.
package expo.modules.splashscreen

import android.app.Activity
import android.graphics.Color
import android.view.View

object SplashScreenManager {
  fun registerOnActivity(activity: Activity) {
    activity.setContentView(View(activity).apply { setBackgroundColor(Color.WHITE) })
  }
}
