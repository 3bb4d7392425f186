// Stand-in for React Native, which does not run on the JVM (see README).
package com.facebook.react.bridge;

public interface WritableMap {

  void putBoolean(String key, boolean value);

  void putInt(String key, int value);

  void putString(String key, String value);
}
