package com.quarirel;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.facebook.react.bridge.WritableNativeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its host does: launches MainActivity (the manifest's MainApplication is created first),
 * saves a screenshot to target/splash.png, then calls ArubaNetworking's methods that the file named by the
 * setting "calls" lists, one a line as a JSON array ["method", arg, ...], printing how each promise settled;
 * ["sleep", ms] waits, so that SSH output can arrive.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    @Test
    public void start() throws Exception {
        Bitmap bitmap = drawScreen(Robolectric.buildActivity(MainActivity.class).setup().get());
        try (FileOutputStream out = new FileOutputStream("target/splash.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/splash.png");

        ReactHost host = new ReactHost(true);
        String calls = System.getProperty("calls");
        if (null == calls) {
            return;
        }
        for (String line : Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty()) {
                continue;
            }
            JSONArray call = new JSONArray(line);
            if ("sleep".equals(call.getString(0))) {
                Thread.sleep(call.getLong(1));
                continue;
            }
            Object[] args = new Object[call.length() - 1];
            for (int i = 1; i < call.length(); i++) {
                Object arg = call.get(i);
                if (arg instanceof JSONObject) {
                    WritableNativeMap map = new WritableNativeMap();
                    for (Iterator<String> keys = ((JSONObject) arg).keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        map.putString(key, ((JSONObject) arg).getString(key));
                    }
                    arg = map;
                }
                args[i - 1] = arg;
            }
            System.out.println(line + " -> " + host.call(call.getString(0), args));
        }
    }

    /** What the activity shows, once the main looper is idle. */
    static Bitmap drawScreen(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        return bitmap;
    }
}
