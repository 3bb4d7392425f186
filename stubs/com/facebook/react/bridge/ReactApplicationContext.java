// Stand-in for React Native, which does not run on the JVM (see README).
package com.facebook.react.bridge;

import android.content.Context;

public class ReactApplicationContext extends ReactContext {

  public ReactApplicationContext(Context context) {
    super(context);
  }
}
