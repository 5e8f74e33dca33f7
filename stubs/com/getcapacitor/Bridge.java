// Stand-in for Capacitor's Bridge: holds the WebView and the loaded plugins, and dispatches a named
// call to a plugin's @PluginMethod as the web layer does.
package com.getcapacitor;

import android.app.Activity;
import android.webkit.WebView;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Bridge {
    private final Activity activity;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        webView = new WebView(activity);
        for (Class<? extends Plugin> type : pluginClasses) {
            try {
                Plugin plugin = type.getDeclaredConstructor().newInstance();
                plugin.setBridge(this);
                plugin.load();
                plugins.put(type.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException("Cannot load plugin " + type.getName(), error);
            }
        }
    }

    public Activity getActivity() {
        return activity;
    }

    public WebView getWebView() {
        return webView;
    }

    /**
     * Runs pluginId.methodName with the call on the calling thread; the call's listener receives
     * what the method resolves or rejects. An unknown plugin or method is rejected.
     */
    public void callPluginMethod(String pluginId, String methodName, PluginCall call) {
        Plugin plugin = plugins.get(pluginId);
        if (plugin == null) {
            call.reject("\"" + pluginId + "\" plugin is not implemented on android");
            return;
        }
        Method method;
        try {
            method = plugin.getClass().getMethod(methodName, PluginCall.class);
        } catch (NoSuchMethodException error) {
            method = null;
        }
        if (method == null || !method.isAnnotationPresent(PluginMethod.class)) {
            call.reject("\"" + pluginId + "." + methodName + "()\" is not implemented on android");
            return;
        }
        try {
            // Runs the plugin method on the caller's thread, whereas Capacitor queues plugin calls
            // on a background handler thread.
            method.invoke(plugin, call);
        } catch (ReflectiveOperationException error) {
            Throwable cause = error.getCause() == null ? error : error.getCause();
            call.reject(String.valueOf(cause.getMessage()),
                    cause instanceof Exception ? (Exception) cause : new RuntimeException(cause));
        }
    }
}
