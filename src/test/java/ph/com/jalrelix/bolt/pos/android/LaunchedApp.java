/*
 * Launches MainActivity through create, start and resume, then idles the main looper before
 * reading the React context, because building that context is posted there. Tests then fetch
 * native modules by name through module and read what was emitted to JS from events.
 */
package ph.com.jalrelix.bolt.pos.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app as Android launches it, reached as its JS app reaches it. */
public class LaunchedApp {

    public final ActivityController<MainActivity> activity;
    public final ReactContext context;
    public final List<Map.Entry<String, Object>> events;

    public LaunchedApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        // Without this idle, the queued context build has not run yet and getCurrentReactContext
        // gives null.
        shadowOf(Looper.getMainLooper()).idle();
        context = ((ReactApplication) RuntimeEnvironment.getApplication())
                .getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
        // The emitter is the context's own event log, so this list is live: later emits appear in
        // it and tests may clear it.
        events = ((DeviceEventManagerModule.JSEventLog)
                context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)).events;
    }

    @SuppressWarnings("unchecked")
    public <T> T module(String name) {
        // Unchecked cast to whatever type the caller assigns; an unknown name gives null, and a
        // wrong type fails with ClassCastException at the caller's assignment.
        return (T) context.getNativeModule(name);
    }
}
