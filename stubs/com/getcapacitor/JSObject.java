// Stand-in for Capacitor's JSObject (Capacitor's Android library is served by no Maven registry):
// a JSONObject that the bridge and the plugins pass as call data and results.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Capacitor's JSObject adds helpers such as putSafe and fromJSONObject, but this stub adds nothing
 * beyond JSONObject.
 */
public class JSObject extends JSONObject {
    public JSObject() {
        super();
    }

    public JSObject(String json) throws JSONException {
        super(json);
    }
}
