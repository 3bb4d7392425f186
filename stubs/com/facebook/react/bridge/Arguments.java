// Stand-in for React Native, which does not run on the JVM (see README).
package com.facebook.react.bridge;

import java.util.LinkedHashMap;

public class Arguments {

  public static WritableMap createMap() {
    return new JavaOnlyMap();
  }

  /** A plain map in place of React Native's native one. */
  private static class JavaOnlyMap extends LinkedHashMap<String, Object> implements WritableMap {

    @Override
    public void putBoolean(String key, boolean value) {
      put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
      put(key, value);
    }

    @Override
    public void putString(String key, String value) {
      put(key, value);
    }
  }
}
