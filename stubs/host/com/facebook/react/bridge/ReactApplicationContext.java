// Stand-in for React Native's bridge (the host that loads native modules), which cannot run on a JVM here.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * The app's context as the host hands it to native modules. Events emitted through getJSModule
 * reach the JavaScript side that the host attached.
 */
public class ReactApplicationContext extends ContextWrapper {
    private volatile DeviceEventManagerModule.RCTDeviceEventEmitter javaScript;

    public ReactApplicationContext(Context base) {
        super(base);
    }

    /** Called by the host once its JavaScript side runs. */
    public void attachJavaScript(DeviceEventManagerModule.RCTDeviceEventEmitter eventEmitter) {
        javaScript = eventEmitter;
    }

    public boolean hasActiveCatalystInstance() {
        return null != javaScript;
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        if (null == javaScript) {
            throw new IllegalStateException("No JavaScript side attached to reach " + jsInterface.getName());
        }
        return jsInterface.cast(javaScript);
    }
}
