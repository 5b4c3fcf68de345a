// Stand-in for react-native-navigation, which needs the React Native runtime that cannot run here.
package com.reactnativenavigation;

import android.app.Activity;

/** The base of the app's activity. */
public class NavigationActivity extends Activity {
}
