// Stand-in for React Native's bridge (the host that loads native modules), which cannot run on a JVM here.
package com.facebook.react.bridge;

import java.util.LinkedHashMap;
import java.util.Map;

/** Holds what is put in it, in order. */
public class WritableNativeMap implements WritableMap {
    private final Map<String, String> values = new LinkedHashMap<>();

    @Override
    public void putString(String key, String value) {
        values.put(key, value);
    }

    @Override
    public String getString(String name) {
        return values.get(name);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
