package ph.com.jalrelix.bolt.pos.android;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start (see README): Robolectric launches MainActivity under MainApplication, and the
 * app's log, with every event that it emits to the JS app, is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // Sends Robolectric's log to standard output, including the ReactNativeJS line for each
        // emitted event.
        ShadowLog.stream = System.out;
        // what a device's USB service keeps: plugged in, files shared over MTP
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent("android.hardware.usb.action.USB_STATE")
                .putExtra("connected", true).putExtra("mtp", true));
        // Launching is the whole run; nothing is asserted.
        new LaunchedApp();
    }
}
