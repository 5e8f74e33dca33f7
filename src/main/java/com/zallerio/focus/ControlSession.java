/*
 * Picks the running session out of an observation. The owner field selects the lock or focus
 * object, and that object's session is returned.
 */
package com.zallerio.focus;

import org.json.JSONObject;

/**
 * Reads the running session out of an observation shaped like FocusControl.observeControl: the
 * lock's session when the lock owns control, otherwise the focus's.
 */
final class ControlSession {
    private ControlSession() {
    }

    /** Returns null when the observation is null or holds no session (JSON null included). */
    static JSONObject from(JSONObject observation) {
        if (observation == null) return null;
        JSONObject owner = observation.optJSONObject(
                "lock".equals(observation.optString("owner")) ? "lock" : "focus");
        return owner == null ? null : owner.optJSONObject("session");
    }
}
