/*
 * Exposes to React Native JavaScript, under the name "DeviceManager", controls for keeping the
 * device awake and visible: a partial wake lock, a full wake lock paired with disabling the
 * keyguard, the window's keep-screen-on flag, and a shortcut to the developer settings screen.
 * Both wake locks are created once in the constructor and reused. Each acquire or release checks
 * isHeld first, so repeated calls from JavaScript do nothing.
 */
package ph.com.jalrelix.bolt.devicemanager;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.WindowManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;

public class DeviceManagerModule extends ReactContextBaseJavaModule {

  public static final String LOGTAG = "BOLT";

  /**
   * Because of ACQUIRE_CAUSES_WAKEUP, acquiring the full lock also turns the screen on; it is
   * always taken and released together with keyguardLock.
   */
  PowerManager.WakeLock fullWakelock;
  PowerManager.WakeLock partialWakelock;
  KeyguardManager keyguardManager;
  /**
   * Set only by acquireFullWakelock; releaseFullWakelock re-enables the lock last created there,
   * so a release must follow an acquire.
   */
  KeyguardManager.KeyguardLock keyguardLock;

  public DeviceManagerModule(ReactApplicationContext context) {
    super(context);

    PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
    keyguardManager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);

    fullWakelock = powerManager.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), "BOLT - FULL WAKE LOCK");
    partialWakelock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BOLT - PARTIAL WAKE LOCK");
  }

  @ReactMethod
  public void acquirePartialWakelock() {
    if (!partialWakelock.isHeld()) {
      try {
        // Any failure is swallowed here and in the other wake lock methods, so JavaScript callers
        // never learn whether the call worked.
        partialWakelock.acquire();
      } catch (Throwable ex) {
        // Ignore
      }
    }
  }

  @ReactMethod
  public void releasePartialWakelock() {
    if (partialWakelock.isHeld()) {
      try {
        partialWakelock.release();
      } catch (Throwable ex) {
        // Ignore
      }
    }
  }

  @ReactMethod
  public void acquireFullWakelock() {
    if (!fullWakelock.isHeld()) {
      try {
        // The keyguard is disabled before the wake lock is taken; if either step throws, the rest
        // of the block is skipped.
        keyguardLock = keyguardManager.newKeyguardLock(LOGTAG);
        keyguardLock.disableKeyguard();
        fullWakelock.acquire();
      } catch (Throwable ex) {
        // Ignore
      }
    }
  }

  @ReactMethod
  public void releaseFullWakelock() {
    if (fullWakelock.isHeld()) {
      try {
        // Release runs before the keyguard is re-enabled, so if release throws, the keyguard stays
        // disabled.
        fullWakelock.release();
        keyguardLock.reenableKeyguard();
      } catch (Throwable ex) {
        // Ignore
      }
    }
  }

  @ReactMethod
  public void flagKeepScreenOn() {
    // Returns early when no activity is attached; window flags are changed on the UI thread, so
    // the change is posted as a Runnable.
    final Activity activity = getCurrentActivity();
    if (activity == null) return;
    UiThreadUtil.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
    });
  }

  @ReactMethod
  public void unflagKeepScreenOn() {
    final Activity activity = getCurrentActivity();
    if (activity == null) return;
    UiThreadUtil.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
    });
  }

  @ReactMethod
  public void openDeveloperSettings() {
    final Activity activity = getCurrentActivity();
    if (activity == null) return;
    UiThreadUtil.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
        // NEW_TASK starts the settings screen in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
      }
    });
}

  @Override
  public String getName() {
    return "DeviceManager";
  }
  
}
