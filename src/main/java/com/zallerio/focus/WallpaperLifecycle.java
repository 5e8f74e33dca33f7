/*
 * Keeps a rolling log of wallpaper lifecycle events in SharedPreferences; record appends one event
 * with process, clock, boot and session details, and observation returns the newest reconciliation
 * event. Both hold the same static lock, so read-modify-write cycles on the stored array never
 * overlap within a process.
 */
package com.zallerio.focus;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class WallpaperLifecycle {
    private static final Object LOCK = new Object();
    /**
     * A random token per class load tells two processes apart even when the pid is reused.
     */
    private static final String PROCESS = UUID.randomUUID().toString();

    static void record(Context context, String event, boolean preview, JSONObject state) {
        synchronized (LOCK) {
            try {
                SharedPreferences values = context.getSharedPreferences("catfocus-wallpaper-lifecycle",
                        Context.MODE_PRIVATE);
                JSONArray old = new JSONArray(values.getString("events", "[]"));
                JSONArray next = new JSONArray();
                // Keeps at most the last 47 old events, so with the new one the log holds 48.
                for (int index = Math.max(0, old.length() - 47); index < old.length(); index++) {
                    next.put(old.get(index));
                }
                JSONObject value = new JSONObject()
                        .put("event", event).put("preview", preview)
                        .put("pid", android.os.Process.myPid()).put("processToken", PROCESS)
                        .put("elapsedMs", SystemClock.elapsedRealtime())
                        .put("epochMs", System.currentTimeMillis())
                        .put("bootCount", Settings.Global.getInt(context.getContentResolver(),
                                Settings.Global.BOOT_COUNT, -1));
                if (state != null) {
                    JSONObject session = ControlSession.from(state);
                    value.put("owner", state.opt("owner"))
                            .put("sessionId", session == null ? "" : session.optString("id"));
                    JSONObject focus = state.optJSONObject("focus");
                    if (focus != null) value.put("focusElapsedMs", focus.optLong("elapsedMs"));
                }
                next.put(value);
                // commit() writes synchronously, so the event is on disk before record returns.
                values.edit().putString("events", next.toString()).commit();
            } catch (Exception ignored) {
                // Recording is best effort; failures are ignored.
            }
        }
    }

    static JSONObject observation(Context context) {
        synchronized (LOCK) {
            try {
                JSONArray values = new JSONArray(context.getSharedPreferences(
                        "catfocus-wallpaper-lifecycle", Context.MODE_PRIVATE).getString("events", "[]"));
                // Scanning from the end returns the most recent match; no match or an unreadable
                // log gives an empty object.
                for (int index = values.length() - 1; index >= 0; index--) {
                    JSONObject event = values.getJSONObject(index);
                    if (event.optString("event").equals("existing_session_reconciled")) return event;
                }
            } catch (Exception ignored) {}
            return new JSONObject();
        }
    }
}
