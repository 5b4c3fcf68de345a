/*
 * Hosts the app's native modules inside a Robolectric test. The constructor asks every package
 * MainApplication returns for its modules, and only then attaches an emitter, so anything emitted
 * before that point finds no JavaScript side. Emitted events go into one shared list that call's
 * waiting loop and background threads may fill while a test reads it. The events and logMessages
 * methods filter that list by name afterwards.
 */
package com.quarirel;

import android.os.Looper;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does React Native's part, as the start example and the tests need it: makes the ReactApplicationContext,
 * asks MainApplication's packages for their modules, attaches a JavaScript side that keeps every event,
 * and calls a module's @ReactMethod methods, idling the main looper until the promise has settled.
 */
public class ReactHost {
    /**
     * Filled once by the constructor, in package order, and module(name) returns the first module
     * with a matching name.
     */
    public final List<NativeModule> modules = new ArrayList<>();
    /**
     * Each entry pairs an event name with its data, in arrival order, and a test may clear it
     * between steps to look at one call's events alone.
     */
    public final List<Map.Entry<String, Object>> events = Collections.synchronizedList(new ArrayList<>());

    public ReactHost(boolean printEvents) {
        // The cast holds only when the application Robolectric created is MainApplication, as the
        // manifest names it.
        MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();
        ReactApplicationContext context = new ReactApplicationContext(application);
        for (ReactPackage reactPackage : application.getPackages()) {
            modules.addAll(reactPackage.createNativeModules(context));
        }
        // Attached after the modules are made, since getJSModule throws until an emitter is
        // attached.
        context.attachJavaScript((name, data) -> {
            events.add(new AbstractMap.SimpleEntry<>(name, data));
            if (printEvents) {
                System.out.println("event " + name + " " + data);
            }
        });
    }

    public NativeModule module(String name) {
        for (NativeModule module : modules) {
            if (module.getName().equals(name)) {
                return module;
            }
        }
        // An unknown name fails with an exception rather than returning null.
        throw new IllegalArgumentException("No module " + name);
    }

    /** The data of every event with this name, in order. */
    public List<Object> events(String name) {
        List<Object> found = new ArrayList<>();
        // Iterating a synchronized list needs its lock held by hand; without it, an event added
        // from another thread mid-loop could throw ConcurrentModificationException.
        synchronized (events) {
            for (Map.Entry<String, Object> event : events) {
                if (event.getKey().equals(name)) {
                    found.add(event.getValue());
                }
            }
        }
        return found;
    }

    /** The messages of the LOG events, in order. */
    public List<String> logMessages() {
        List<String> messages = new ArrayList<>();
        for (Object log : events("LOG")) {
            // Each LOG event's data is taken as a ReadableMap with a message key, so other data
            // there would fail the cast.
            messages.add(((ReadableMap) log).getString("message"));
        }
        return messages;
    }

    public Settled call(String method, Object... args) throws Exception {
        // Only ArubaNetworking is ever called, whatever other modules the packages supply.
        NativeModule module = module("ArubaNetworking");
        for (Method candidate : module.getClass().getMethods()) {
            // A method matches on name, the annotation, and one parameter more than the arguments
            // given, for the promise. Arguments go through unconverted, so their runtime types
            // must fit the parameters or invoke throws.
            if (candidate.getName().equals(method) && candidate.isAnnotationPresent(ReactMethod.class)
                    && candidate.getParameterCount() == args.length + 1) {
                Settled settled = new Settled();
                Object[] withPromise = new Object[args.length + 1];
                System.arraycopy(args, 0, withPromise, 0, args.length);
                // The promise always goes into the last parameter.
                withPromise[args.length] = settled;
                candidate.invoke(module, withPromise);
                // Waits up to 60 seconds; a call that never settles returns with done still false
                // rather than hanging the test.
                long deadline = System.currentTimeMillis() + 60_000;
                while (!settled.done && System.currentTimeMillis() < deadline) {
                    // Idling runs whatever the module posted to the main looper, and the short
                    // sleep lets background threads progress between idles.
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(5);
                }
                return settled;
            }
        }
        throw new IllegalArgumentException("No @ReactMethod " + method + " taking " + args.length + " arguments");
    }

    /** How a call's promise settled. */
    public static class Settled implements Promise {
        /**
         * done is volatile because resolve or reject may run on another thread while call polls
         * it. The other fields are written before done, so they are visible once done reads true.
         */
        public volatile boolean done;
        public boolean resolved;
        public Object value;
        public String code;
        public String message;

        @Override
        public void resolve(Object value) {
            this.value = value;
            resolved = true;
            done = true;
        }

        @Override
        public void reject(String code, String message) {
            this.code = code;
            this.message = message;
            done = true;
        }

        @Override
        public String toString() {
            // Three states: not settled, resolved with its value, or rejected with its code and
            // message.
            return !done ? "not settled" : resolved ? "resolved " + value : "rejected " + code + " " + message;
        }
    }
}
