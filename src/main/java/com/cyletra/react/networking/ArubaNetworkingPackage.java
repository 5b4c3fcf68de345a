/*
 * Supplies the React host with a single native module, an ArubaNetworking built on the context the
 * host passes in.
 */
package com.cyletra.react.networking;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the ArubaNetworking module to the React Native host.
 */
public class ArubaNetworkingPackage implements ReactPackage
{
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext)
    {
        List<NativeModule> modules = new ArrayList<>();
        // A new module is made on each call, so each context handed in gets its own instance.
        modules.add(new ArubaNetworking(reactContext));
        return modules;
    }
}
