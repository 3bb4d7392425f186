// Stand-in for React Native, which does not run on the JVM (see README).
// It plays the JS app too: modules are reached by name, and emitted events are kept.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {

  private final Map<String, NativeModule> nativeModules = new ConcurrentHashMap<>();
  private final List<LifecycleEventListener> lifecycleEventListeners = new CopyOnWriteArrayList<>();
  private final DeviceEventManagerModule.JSEventLog jsEventLog = new DeviceEventManagerModule.JSEventLog();
  private Activity currentActivity;

  public ReactContext(Context base) {
    super(base);
  }

  public <T> T getJSModule(Class<T> jsInterface) {
    // Hands back the one event log for any interface; unlike React Native, which returns a proxy
    // into JS, an interface the log does not implement throws ClassCastException.
    return jsInterface.cast(jsEventLog);
  }

  public void addLifecycleEventListener(LifecycleEventListener listener) {
    lifecycleEventListeners.add(listener);
  }

  public void addNativeModule(NativeModule module) {
    nativeModules.put(module.getName(), module);
  }

  /** What the JS app reaches as NativeModules[name]. */
  public NativeModule getNativeModule(String name) {
    return nativeModules.get(name);
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  public void onHostResume(Activity activity) {
    currentActivity = activity;
    for (LifecycleEventListener listener : lifecycleEventListeners) {
      listener.onHostResume();
    }
  }

  public void onHostPause() {
    for (LifecycleEventListener listener : lifecycleEventListeners) {
      listener.onHostPause();
    }
  }

  public void onHostDestroy() {
    currentActivity = null;
    for (LifecycleEventListener listener : lifecycleEventListeners) {
      listener.onHostDestroy();
    }
  }
}
