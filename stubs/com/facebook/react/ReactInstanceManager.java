// Stand-in for React Native, which does not run on the JVM (see README).
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactInstanceManager {

  public interface ReactInstanceEventListener {
    void onReactContextInitialized(ReactContext context);
  }

  private final Application application;
  private final List<ReactPackage> packages;
  private final List<ReactInstanceEventListener> listeners = new CopyOnWriteArrayList<>();
  private ReactApplicationContext currentReactContext;
  private Activity currentActivity;

  ReactInstanceManager(Application application, List<ReactPackage> packages) {
    this.application = application;
    this.packages = packages;
  }

  public void addReactInstanceEventListener(ReactInstanceEventListener listener) {
    listeners.add(listener);
  }

  public void removeReactInstanceEventListener(ReactInstanceEventListener listener) {
    listeners.remove(listener);
  }

  public ReactContext getCurrentReactContext() {
    return currentReactContext;
  }

  /** Builds the context after the caller returns, as React Native does in the background. */
  void createReactContextInBackground() {
    // Runs on the main looper instead of a background thread, so the context and its listeners
    // appear only once that looper is idled.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        ReactApplicationContext context = new ReactApplicationContext(application);
        for (ReactPackage reactPackage : packages) {
          for (NativeModule module : reactPackage.createNativeModules(context)) {
            context.addNativeModule(module);
          }
        }
        currentReactContext = context;
        if (currentActivity != null) {
          context.onHostResume(currentActivity);
        }
        for (ReactInstanceEventListener listener : listeners) {
          listener.onReactContextInitialized(context);
        }
      }
    });
  }

  void onHostResume(Activity activity) {
    currentActivity = activity;
    if (currentReactContext != null) {
      currentReactContext.onHostResume(activity);
    }
  }

  void onHostPause() {
    if (currentReactContext != null) {
      currentReactContext.onHostPause();
    }
  }

  void onHostDestroy() {
    currentActivity = null;
    if (currentReactContext != null) {
      currentReactContext.onHostDestroy();
    }
  }
}
