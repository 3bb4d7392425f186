// Stand-in for React Native, which does not run on the JVM (see README).
package com.facebook.react.modules.core;

import android.util.Log;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceEventManagerModule {

  public interface RCTDeviceEventEmitter {
    void emit(String eventName, Object data);
  }

  /** The JS app's end: every event that reaches it, in order, each logged. */
  public static class JSEventLog implements RCTDeviceEventEmitter {

    public final List<Map.Entry<String, Object>> events = new CopyOnWriteArrayList<>();

    @Override
    public void emit(String eventName, Object data) {
      Log.i("ReactNativeJS", eventName + " " + data);
      events.add(new AbstractMap.SimpleImmutableEntry<>(eventName, data));
    }
  }
}
