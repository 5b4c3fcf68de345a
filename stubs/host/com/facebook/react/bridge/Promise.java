// Stand-in for React Native's bridge (the host that loads native modules), which cannot run on a JVM here.
package com.facebook.react.bridge;

/** Settles one JavaScript call. */
public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);
}
