// Stand-in for React Native, which does not run on the JVM (see README).
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public abstract class ReactActivity extends Activity {

  protected String getMainComponentName() {
    return null;
  }

  protected ReactInstanceManager getReactInstanceManager() {
    return ((ReactApplication) getApplication()).getReactNativeHost().getReactInstanceManager();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.i("ReactNative", "Running application " + getMainComponentName());
    // Unlike React Native, which shows a ReactRootView for a named component, this stub only
    // starts the context.
    getReactInstanceManager().createReactContextInBackground();
  }

  @Override
  protected void onResume() {
    super.onResume();
    getReactInstanceManager().onHostResume(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    getReactInstanceManager().onHostPause();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    getReactInstanceManager().onHostDestroy();
  }
}
