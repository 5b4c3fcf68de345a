// Stand-in for react-native-navigation, which needs the React Native runtime that cannot run here.
package com.reactnativenavigation;

import android.app.Application;

import com.facebook.react.ReactPackage;

import java.util.List;

/** The application base through which an app hands the host its React packages. */
public abstract class NavigationApplication extends Application {
    public abstract List<ReactPackage> getPackages();
}
