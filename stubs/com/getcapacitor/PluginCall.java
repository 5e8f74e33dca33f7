// Stand-in for Capacitor's PluginCall: one call from the web layer, its JSON data, and the
// outcome (resolved data or a rejection message) handed back to whoever dispatched it.
package com.getcapacitor;

/**
 * Capacitor's PluginCall has no Listener and sends results through the bridge's message handler to
 * the WebView by callback id, whereas this stub hands them straight to the listener.
 */
public class PluginCall {
    /** Receives the outcome once: data on resolve, or the message and error on reject. */
    public interface Listener {
        void done(JSObject data, String error, Exception cause);
    }

    private final JSObject data;
    private final Listener listener;

    public PluginCall(JSObject data, Listener listener) {
        this.data = data == null ? new JSObject() : data;
        this.listener = listener;
    }

    public JSObject getData() {
        return data;
    }

    public String getString(String name) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : null;
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public JSObject getObject(String name) {
        org.json.JSONObject value = data.optJSONObject(name);
        try {
            return value == null ? null : new JSObject(value.toString());
        } catch (org.json.JSONException error) {
            return null;
        }
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        listener.done(result, null, null);
    }

    public void reject(String message) {
        reject(message, null);
    }

    public void reject(String message, Exception error) {
        listener.done(null, message, error);
    }
}
