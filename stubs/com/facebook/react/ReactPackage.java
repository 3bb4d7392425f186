// Stand-in for React Native, which does not run on the JVM (see README).
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

public interface ReactPackage {

  List<NativeModule> createNativeModules(ReactApplicationContext reactContext);
}
