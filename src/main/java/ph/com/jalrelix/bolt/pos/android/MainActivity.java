/*
 * Hosts the "BoltPOS" React Native component in a full-screen immersive window and reports USB
 * state to JavaScript as "connectionState" events. A USB_STATE broadcast receiver is registered
 * while the activity is resumed. Registering it returns the latest sticky USB intent, which is
 * kept and sent once the React context initializes and the event emitter becomes available. Each
 * event reports whether the USB extras show a storage-style mode and whether ADB debugging is on.
 */
package ph.com.jalrelix.bolt.pos.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class MainActivity extends ReactActivity {

    /**
     * The immersive flags need API 19, so on older releases focus changes skip them.
     */
    public static boolean apiTooLowForImmersive = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;

    @Override
    protected String getMainComponentName() {
        return "BoltPOS";
    }

    /**
     * Null until the React context is initialized; until then emitData sends nothing.
     */
    private DeviceEventManagerModule.RCTDeviceEventEmitter emitter;
    /**
     * The latest sticky USB_STATE intent returned by registerReceiver in onResume, or null if none
     * has been broadcast; it is replayed when the React context initializes.
     */
    private Intent intent;

    private ReactInstanceManager.ReactInstanceEventListener rEventListener = new ReactInstanceManager.ReactInstanceEventListener() {
        @Override
        public void onReactContextInitialized(ReactContext reactContext) {
            // Only the first initialization fetches the emitter; any later one keeps it.
            if (emitter == null) {
                emitter = reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
            }
            emitData(intent);
        }
    };

    private BroadcastReceiver usbStateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Uses the broadcast's own intent, so the field keeps the value from the last
            // onResume.
            emitData(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getReactInstanceManager().addReactInstanceEventListener(rEventListener);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The flags are reapplied every time the window regains focus.
        if (hasFocus && !apiTooLowForImmersive) {
            // Set the content to appear under the system bars so that the
            // content doesn't resize when the system bars hide and show.
            getWindow().getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            // Hide the nav bar and status bar
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            // Keep the app content focused on the bottom of the navigation
                            // bar for when the user wants to interact with navigation icons
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        intent = registerReceiver(usbStateBroadcastReceiver, new IntentFilter("android.hardware.usb.action.USB_STATE"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregisters on every pause, matching the registration made in each onResume.
        unregisterReceiver(usbStateBroadcastReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getReactInstanceManager().removeReactInstanceEventListener(rEventListener);
    }

    private void emitData(Intent intent) {
        // Both values are computed even when there is no emitter yet, in which case nothing is
        // sent.
        boolean isUsbDebuggingEnabled = isUsbDebuggingEnabled();
        boolean isValidUsbState = isValidState(intent);

        if (emitter != null) {
            WritableMap data = Arguments.createMap();
            data.putBoolean("isValidUsbState", isValidUsbState);
            data.putBoolean("isUsbDebuggingEnabled", isUsbDebuggingEnabled);
            emitter.emit("connectionState", data);
        }
    }

    private boolean isValidState(Intent intent) {
        if (intent == null) {
            return false;
        }

        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Missing extras read as false.
            boolean connected = extras.getBoolean("connected");
            boolean mtp = extras.getBoolean("mtp");
            boolean ptp = extras.getBoolean("ptp");
            boolean enabled = extras.getBoolean("enabled");
            boolean massStorage = extras.getBoolean("mass_storage");

            boolean isUsbStorageEnabled = mtp ||
                    ptp ||
                    enabled ||
                    massStorage;

            // Both branches require isUsbStorageEnabled and together cover every value of
            // connected, so the result equals isUsbStorageEnabled; for example, connected false
            // with mtp true returns true.
            return (connected && isUsbStorageEnabled) || (!connected && isUsbStorageEnabled);
        }
        return false;
    }

    private boolean isUsbDebuggingEnabled() {
        // A missing setting defaults to 0 and counts as disabled.
        return Settings.Global.getInt(getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1;
    }
}
