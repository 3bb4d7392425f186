/*
 * Gives React Native the app's native modules. One host is created with the application and
 * returned by every getReactNativeHost call. Its single inline package builds a new
 * DeviceManagerModule and a new WebSocketServerModule on each createNativeModules call, both bound
 * to the context passed in, so the JS app reaches them under whatever names those modules report.
 */
package ph.com.jalrelix.bolt.pos.android;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Arrays;
import java.util.List;

import ph.com.jalrelix.bolt.devicemanager.DeviceManagerModule;
import ph.com.jalrelix.bolt.wss.WebSocketServerModule;

public class MainApplication extends Application implements ReactApplication {

    /**
     * Built once per application, so the lifecycle code and the tests that cast the application to
     * ReactApplication all work through this same host.
     */
    private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            return Arrays.<ReactPackage>asList(new ReactPackage() {
                @Override
                public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
                    return Arrays.<NativeModule>asList(
                            new DeviceManagerModule(reactContext),
                            new WebSocketServerModule(reactContext));
                }
            });
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }
}
