// Stand-in for React Native's bridge (the host that loads native modules), which cannot run on a JVM here.
package com.facebook.react.bridge;

/** A module that the JavaScript side reaches by its name. */
public interface NativeModule {
    String getName();
}
