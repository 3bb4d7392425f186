/*
 * Checks what launching MainActivity does: MainApplication is the application, both native modules
 * are registered, USB state broadcasts become connectionState events for the JS app, and window
 * focus turns on immersive mode. USB state is fed through broadcasts on the Robolectric
 * application and the ADB switch through Settings.Global, and each expected event shows how the
 * two combine in isValidUsbState and isUsbDebuggingEnabled.
 */
package ph.com.jalrelix.bolt.pos.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ph.com.jalrelix.bolt.devicemanager.DeviceManagerModule;
import ph.com.jalrelix.bolt.wss.WebSocketServerModule;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static Intent usbState(boolean connected, String function) {
        Intent intent = new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", connected);
        // The function name becomes a true extra only when given; null leaves only the connected
        // flag.
        return function == null ? intent : intent.putExtra(function, true);
    }

    private static void setAdb(int value) {
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.ADB_ENABLED, value);
    }

    @Test
    public void startRegistersModulesAndEmitsTheStickyUsbState() {
        setAdb(1);
        // Sticky, so Android keeps this broadcast and hands it to a receiver registered later, as
        // the activity's is at launch.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(usbState(true, "mtp"));

        LaunchedApp app = new LaunchedApp();

        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        assertTrue(app.module("DeviceManager") instanceof DeviceManagerModule);
        assertTrue(app.module("WebSocketServerAndroid") instanceof WebSocketServerModule);
        // Connected with mtp counts as a valid USB state here, and ADB set to 1 shows as debugging
        // enabled; exactly one event is expected.
        assertEquals("[connectionState={isValidUsbState=true, isUsbDebuggingEnabled=true}]", app.events.toString());
    }

    @Test
    public void laterUsbStateBroadcastsAreEmittedWhileResumed() {
        LaunchedApp app = new LaunchedApp();
        // Drops whatever the launch emitted so that only the broadcasts below are compared.
        app.events.clear();
        setAdb(0);

        RuntimeEnvironment.getApplication().sendBroadcast(usbState(false, "ptp"));
        RuntimeEnvironment.getApplication().sendBroadcast(usbState(true, null));
        // Robolectric delivers sent broadcasts through the main looper, so it is idled before
        // pausing; otherwise the first two would arrive only after the pause.
        shadowOf(Looper.getMainLooper()).idle();
        app.activity.pause();
        RuntimeEnvironment.getApplication().sendBroadcast(usbState(true, "mtp"));
        shadowOf(Looper.getMainLooper()).idle();

        // Traced from the expected list: the disconnected ptp broadcast gives
        // isValidUsbState=true, the connected one without a function gives false, and the mtp
        // broadcast sent while paused gives no event at all; ADB 0 shows as false in both.
        assertEquals("[connectionState={isValidUsbState=true, isUsbDebuggingEnabled=false},"
                + " connectionState={isValidUsbState=false, isUsbDebuggingEnabled=false}]", app.events.toString());
    }

    @Test
    public void focusMakesTheWindowImmersive() {
        LaunchedApp app = new LaunchedApp();

        app.activity.windowFocusChanged(true);

        // All six flags OR-ed together, so a missing or an extra flag fails the test.
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY,
                app.activity.get().getWindow().getDecorView().getSystemUiVisibility());
    }
}
