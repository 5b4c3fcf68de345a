/*
 * Robolectric tests with native graphics that run the app's activity and drive ArubaNetworking
 * through ReactHost. They cover the splash layout, the module's registration, GPS state read from
 * the location-mode setting and the broadcast that reports its change, and BLE support read from
 * the device feature. Each test changes settings, broadcasts or features through Robolectric. It
 * then reads the module back through host.call for promise results or host.events for emitted
 * events. Each test builds its own ReactHost, so its event list starts empty.
 */
package com.quarirel;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyletra.react.networking.ArubaNetworking;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1-5: the splash, the module's registration, GPS state and its events, BLE support. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppJobsTest {
    @Test
    public void splashShowsTheLogoCappedCentredAndLiftedOnOrange() {
        // setup() takes the activity through create, start and resume, and drawScreen idles the
        // main looper, so layout has run before any size or position is read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bitmap bitmap = StartExample.drawScreen(activity);
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        // The first child of the content frame is taken as the splash layout and its first child
        // as the logo, so this test depends on that view order.
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ImageView logo = (ImageView) layout.getChildAt(0);
        // The caps are 70% of the display width and 30% of its height, truncated to int: a 1000 by
        // 2000 display gives 700 and 600.
        assertEquals((int) (size.x * 0.7), logo.getMaxWidth());
        assertEquals((int) (size.y * 0.3), logo.getMaxHeight());
        // The logo is lifted by a tenth of the height, so a 2000 px display gives -200, allowing
        // half a pixel either way.
        assertEquals(size.y * -0.1f, logo.getTranslationY(), 0.5f);

        int[] logoAt = new int[2];
        int[] layoutAt = new int[2];
        logo.getLocationInWindow(logoAt);
        layout.getLocationInWindow(layoutAt);
        // The horizontal centres of logo and layout must agree within one pixel, which absorbs the
        // rounding of odd widths halved by integer division.
        assertEquals(layoutAt[0] + layout.getWidth() / 2, logoAt[0] + logo.getWidth() / 2, 1);
        // Two pixels in from the layout's top-left corner lies outside the logo, so this pixel
        // checks the backdrop colour, compared as full-alpha ARGB.
        assertEquals(0xFFFF9300, bitmap.getPixel(layoutAt[0] + 2, layoutAt[1] + 2));
        // The logo's centre pixel checks that the image itself was drawn, not only sized and
        // placed.
        assertEquals(0xFF1A237E, bitmap.getPixel(logoAt[0] + logo.getWidth() / 2, logoAt[1] + logo.getHeight() / 2));
    }

    @Test
    public void packagesRegisterArubaNetworking() {
        ReactHost host = new ReactHost(false);
        // Exactly one module is expected, because MainApplication lists one package and that
        // package makes one module.
        assertEquals(1, host.modules.size());
        assertTrue(host.module("ArubaNetworking") instanceof ArubaNetworking);
    }

    @Test
    public void gpsIsEnabledInSensorsOnlyAndHighAccuracyModesOnly() throws Exception {
        ReactHost host = new ReactHost(false);
        // Only the first two modes count as GPS on, and battery saving must read as off; the
        // arrays pair each mode with its expected answer by index.
        int[] modes = {Settings.Secure.LOCATION_MODE_SENSORS_ONLY, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY,
                Settings.Secure.LOCATION_MODE_BATTERY_SAVING};
        boolean[] enabled = {true, true, false};
        for (int i = 0; i < modes.length; i++) {
            setLocationMode(modes[i]);
            // The mode is put into the assertion message, so a failure names the setting that read
            // wrong.
            assertEquals("mode " + modes[i], enabled[i], host.call("isGPSEnabled").value);
        }
    }

    @Test
    public void providersChangedEmitsGpsState() {
        ReactHost host = new ReactHost(false);
        setLocationMode(Settings.Secure.LOCATION_MODE_OFF);
        // sendProvidersChanged idles the main looper, so the module's receiver has run before the
        // events are read.
        sendProvidersChanged();
        List<Object> disabled = host.events("GPS_DISABLED");
        // The last GPS_DISABLED event is read, not the first, so only the state after this
        // broadcast decides the result.
        assertEquals("GPS Disabled", ((ReadableMap) disabled.get(disabled.size() - 1)).getString("message"));

        setLocationMode(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        sendProvidersChanged();
        List<Object> enabled = host.events("GPS_ENABLED");
        assertEquals("GPS Enabled", ((ReadableMap) enabled.get(enabled.size() - 1)).getString("message"));
    }

    @Test
    public void bleSupportFollowsTheDeviceFeature() throws Exception {
        ReactHost host = new ReactHost(false);
        // Robolectric reports no BLE feature until the shadow package manager sets it. The same
        // host then answers true, so the feature is read on each call, not only once at start.
        assertEquals(false, host.call("isBLESupported").value);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        assertEquals(true, host.call("isBLESupported").value);
    }

    /**
     * Writes the secure LOCATION_MODE setting through the application's content resolver, which is
     * the value the GPS tests vary.
     */
    private static void setLocationMode(int mode) {
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.LOCATION_MODE, mode);
    }

    private static void sendProvidersChanged() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        // Broadcasts are delivered on the main looper, so idling it runs the receivers before this
        // method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
