/*
 * Lists the React packages the host loads, and ArubaNetworkingPackage is the only one.
 */
package com.quarirel;

import com.cyletra.react.networking.ArubaNetworkingPackage;
import com.facebook.react.ReactPackage;
import com.reactnativenavigation.NavigationApplication;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends NavigationApplication {

    @Override
    public List<ReactPackage> getPackages() {
        // A single entry, which AppJobsTest relies on when it expects exactly one module.
        return Arrays.<ReactPackage>asList(new ArubaNetworkingPackage());
    }
}
