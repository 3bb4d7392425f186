/*
 * Drives DeviceManagerModule, fetched by name from a freshly launched app before each test, and
 * checks its effects through Robolectric shadows: the partial and full wake locks it holds, the
 * keyguard it turns off, the keep-screen-on flag on the activity's window, and the settings screen
 * it opens. Tests whose calls touch the window or start an activity idle the main looper before
 * checking, so that any work queued there has run.
 */
package ph.com.jalrelix.bolt.devicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ph.com.jalrelix.bolt.pos.android.LaunchedApp;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagerModuleTest {

  private LaunchedApp app;
  private DeviceManagerModule module;

  @Before
  public void launch() {
    app = new LaunchedApp();
    module = app.module("DeviceManager");
  }

  @Test
  public void partialWakeLockIsAcquiredOnceAndReleased() {
    module.acquirePartialWakelock();
    // Acquiring twice before one release checks that holds do not stack; a reference-counted lock
    // acquired twice would still be held after the single release below.
    module.acquirePartialWakelock();
    assertTrue(module.partialWakelock.isHeld());

    module.releasePartialWakelock();
    assertFalse(module.partialWakelock.isHeld());
  }

  @Test
  public void fullWakeLockDisablesTheKeyguard() {
    KeyguardManager keyguardManager = (KeyguardManager) app.context.getSystemService(Context.KEYGUARD_SERVICE);

    module.acquireFullWakelock();
    // The full lock must be held and the keyguard disabled together; releasing is checked only for
    // the lock.
    assertTrue(module.fullWakelock.isHeld());
    assertFalse(shadowOf(keyguardManager.newKeyguardLock("test")).isEnabled());

    module.releaseFullWakelock();
    assertFalse(module.fullWakelock.isHeld());
  }

  @Test
  public void keepScreenOnIsSetAndClearedOnTheWindow() {
    module.flagKeepScreenOn();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, keepScreenOn());

    module.unflagKeepScreenOn();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, keepScreenOn());
  }

  private int keepScreenOn() {
    // Masks the window flags down to FLAG_KEEP_SCREEN_ON, giving that flag's value when it is set
    // and 0 when it is cleared, whatever other flags the window carries.
    return app.activity.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
  }

  @Test
  public void developerSettingsAreOpened() {
    // Only the action of the next started intent is compared, so its extras and flags may change
    // without failing this test.
    module.openDeveloperSettings();
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS,
        shadowOf(app.activity.get()).getNextStartedActivity().getAction());
  }
}
