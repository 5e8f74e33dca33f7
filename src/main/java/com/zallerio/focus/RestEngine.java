/*
 * Runs a five-minute rest that follows a completed focus, stored under "rest" in LocalStore. The
 * end is kept both as wall-clock endsAt and as monotonic endMono, tied to the boot count. Every
 * operation locks on the store. read is the only method that rebases the end after a reboot or
 * marks the rest completed, and sync and start go through it. Alarms and notifications are
 * delegated to Reminders.
 */
package com.zallerio.focus;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

final class RestEngine {
    /**
     * 300,000 ms, which also caps every remaining time computed below.
     */
    static final long DURATION_MS = 5 * 60 * 1000L;
    private final Context context;
    private final LocalStore store;
    private final SessionClock clock;

    RestEngine(Context context) { this(context, LocalStore.get(context), SessionClock.system(context)); }
    RestEngine(Context context, LocalStore store, SessionClock clock) {
        this.context = context.getApplicationContext();
        this.store = store;
        this.clock = clock;
    }

    /**
     * Rejects focus records with no duration or an interrupted status. The record is copied by
     * reparsing its text, and both ends are set; for example, startedAt 1,000,000 gives endsAt
     * 1,300,000.
     */
    static JSONObject create(JSONObject finished, long startedAt, long startedMono, int bootId) throws JSONException {
        if (finished.optLong("durationMs") <= 0 || finished.optString("status").equals("interrupted"))
            throw new IllegalArgumentException("本次专注不能开始休息");
        return new JSONObject().put("record", new JSONObject(finished.toString()))
                .put("startedAt", startedAt).put("endsAt", startedAt + DURATION_MS)
                .put("endMono", startedMono + DURATION_MS).put("bootId", bootId)
                .put("state", "running");
    }

    /**
     * Calling again for the same focus id returns the current state. A running rest for another
     * focus is refused, and a completed one is overwritten.
     */
    JSONObject start(String completedFocusId) throws JSONException {
        synchronized (store) {
            if (store.read("active") != null) throw new IllegalStateException("请先结束当前专注");
            JSONObject last = store.read("lastFinished");
            if (last == null || !last.optString("id").equals(completedFocusId))
                throw new IllegalArgumentException("没有可用于休息的专注记录");
            JSONObject current = store.read("rest");
            if (current != null && current.getJSONObject("record").optString("id").equals(completedFocusId))
                return read();
            if (current != null && current.optString("state").equals("running"))
                throw new IllegalStateException("已有一段休息正在进行");
            store.write("rest", create(last, clock.epoch(), clock.mono(), clock.boot()));
            sync();
            return read();
        }
    }

    JSONObject read() throws JSONException {
        synchronized (store) {
            JSONObject session = store.read("rest");
            if (session == null) return snapshot(null, 0);
            if (session.optString("state").equals("completed")) return snapshot(session, 0);
            long monotonic = clock.mono();
            // After a reboot the old endMono no longer means anything. The remaining wall-clock
            // time is carried onto the new monotonic clock; for example, 120,000 ms left at mono
            // 5,000 gives endMono 125,000.
            if (session.optInt("bootId") != clock.boot()) {
                long remaining = Math.max(0, Math.min(DURATION_MS, session.optLong("endsAt") - clock.epoch()));
                session.put("endMono", monotonic + remaining).put("bootId", clock.boot());
                store.write("rest", session);
                if (remaining > 0) Reminders.scheduleRest(context, session.optLong("endMono"));
            }
            long remaining = Math.max(0, Math.min(DURATION_MS, session.optLong("endMono") - monotonic));
            // Marks the session completed so later reads return early, and the finished
            // notification is shown once per rest.
            if (remaining == 0) {
                session.put("state", "completed");
                store.write("rest", session);
                Reminders.cancelRest(context);
                Reminders.showRestFinished(context);
            }
            return snapshot(session, remaining);
        }
    }

    /**
     * Computes the same remaining time as read without writing, rebasing or notifying; the
     * variable named monotonic holds that remaining time.
     */
    JSONObject observe() throws JSONException {
        synchronized (store) {
            JSONObject session = store.read("rest");
            if (session == null || session.optString("state").equals("completed")) return snapshot(session, 0);
            long monotonic = session.optInt("bootId") == clock.boot()
                    ? session.optLong("endMono") - clock.mono()
                    : session.optLong("endsAt") - clock.epoch();
            return snapshot(session, Math.max(0, Math.min(DURATION_MS, monotonic)));
        }
    }

    void sync() throws JSONException {
        synchronized (store) {
            // Going through read can complete an expired rest before deciding whether an alarm is
            // needed.
            JSONObject session = read().optJSONObject("session");
            if (session != null && session.optString("state").equals("running"))
                Reminders.scheduleRest(context, session.optLong("endMono"));
        }
    }

    JSONObject exit() {
        synchronized (store) {
            store.write("rest", null);
            Reminders.cancelRest(context);
            return new JSONObject();
        }
    }

    private JSONObject snapshot(JSONObject session, long remaining) throws JSONException {
        // A missing session is stored as JSONObject.NULL, so the "session" key is always present.
        return new JSONObject().put("session", session == null ? JSONObject.NULL : session)
                .put("remainingMs", remaining);
    }
}
