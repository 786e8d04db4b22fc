// Stand-in for React Native's ReactActivityDelegate: where React Native starts its surface for the
// activity. With no renderer here it keeps the component name and takes the lifecycle calls that
// the activity hands it.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public class ReactActivityDelegate {
  private final String mMainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    mMainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mMainComponentName;
  }

  public void onCreate(Bundle savedInstanceState) {}

  public void onResume() {}

  public void onPause() {}

  public void onDestroy() {}
}
