// Stand-in for React Native's bridge (the host that loads native modules), which cannot run on a JVM here.
package com.facebook.react.bridge;

/** A map that native code fills and hands to the JavaScript side. */
public interface WritableMap extends ReadableMap {
    void putString(String key, String value);
}
