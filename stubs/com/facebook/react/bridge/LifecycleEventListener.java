// Stand-in for React Native, which does not run on the JVM (see README).
package com.facebook.react.bridge;

public interface LifecycleEventListener {

  void onHostResume();

  void onHostPause();

  void onHostDestroy();
}
