// Stand-in for React Native's bridge (the host that loads native modules), which cannot run on a JVM here.
package com.facebook.react.bridge;

public class Arguments {
    public static WritableMap createMap() {
        return new WritableNativeMap();
    }
}
