// Stand-in for React Native, which does not run on the JVM (see README).
package com.facebook.react.bridge;

public interface NativeModule {

  String getName();
}
