// Stand-in for React Native's bridge (the host that loads native modules), which cannot run on a JVM here.
package com.facebook.react.bridge;

/** A JavaScript object handed to a native method. */
public interface ReadableMap {
    String getString(String name);
}
