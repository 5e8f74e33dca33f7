/*
 * Boots MainActivity under Robolectric and drives its Capacitor bridge the way the web layer does,
 * so the test classes exercise plugins end to end. Tests call freshProcess before start so static
 * singletons left by an earlier test don't leak into the next one. connectAccessibility is needed
 * only where a feature checks the accessibility service. call dispatches one plugin method and
 * pumps the main looper until the callback fires, and resolve turns a rejection into a test
 * failure.
 */
package com.zallerio.focus;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.view.accessibility.AccessibilityManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Runs the app as the system starts it and reaches its plugins the way the web layer does: a
 * named call with JSON data through MainActivity's bridge.
 */
final class Bridged {
    private Bridged() {
    }

    /** The outcome of one call: the resolved data, or the rejection message. */
    static final class Outcome {
        final JSONObject data;
        final String error;

        Outcome(JSONObject data, String error) {
            this.data = data;
            this.error = error;
        }
    }

    /** Drops the app's process-wide singletons, as a new process would start without them. */
    static void freshProcess() throws Exception {
        // LocalStore keeps its singleton in a private static field, so reflection sets it to null
        // and the next access builds a fresh store, as a new process would.
        Field store = LocalStore.class.getDeclaredField("instance");
        store.setAccessible(true);
        store.set(null, null);
        FocusProtection.clearSettingsAuthorization();
    }

    /**
     * Lists this app's accessibility service as enabled and connects it as the framework does;
     * destroying the returned controller clears the service's static connection state.
     */
    static ServiceController<FocusAccessibilityService> connectAccessibility() {
        Context context = RuntimeEnvironment.getApplication();
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.setComponentName(new ComponentName(context, FocusAccessibilityService.class));
        // Putting this component in the manager's enabled list means a query of
        // AccessibilityManager's enabled services finds this app's service.
        shadowOf(context.getSystemService(AccessibilityManager.class))
                .setEnabledAccessibilityServiceList(Collections.singletonList(info));
        ServiceController<FocusAccessibilityService> service =
                Robolectric.buildService(FocusAccessibilityService.class).create();
        // Robolectric's create runs only onCreate, so onServiceConnected is called by hand to
        // reach the connected state.
        service.get().onServiceConnected();
        return service;
    }

    static ActivityController<MainActivity> start() {
        // setup drives the activity through create, start and resume, so the bridge and its
        // plugins are loaded before the first call.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Dispatches plugin.method with the JSON data and waits for what it resolves or rejects. */
    static Outcome call(MainActivity activity, String plugin, String method, String json) throws Exception {
        AtomicReference<Outcome> outcome = new AtomicReference<>();
        // The callback stores whatever data or error the plugin answers with; resolve treats a
        // non-null error as a rejection.
        activity.getBridge().callPluginMethod(plugin, method, new PluginCall(new JSObject(json),
                (data, error, cause) -> outcome.set(new Outcome(data, error))));
        // Plugins may answer after posted main-thread work, so the loop idles the main looper
        // every 5 ms until the outcome is set. It fails after 20 seconds of real time.
        long deadline = System.currentTimeMillis() + 20_000;
        while (outcome.get() == null) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError(plugin + "." + method + " never answered");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return outcome.get();
    }

    /** The resolved data; a rejection fails with its message. */
    static JSONObject resolve(MainActivity activity, String plugin, String method, String json) throws Exception {
        Outcome outcome = call(activity, plugin, method, json);
        if (outcome.error != null) throw new AssertionError(plugin + "." + method + " rejected: " + outcome.error);
        return outcome.data;
    }
}
