/*
 * Hides the app's own recent-task cards for a session and keeps a write-ahead journal in
 * SharedPreferences so they can be put back. synchronize records each task's original excluded
 * flag and saves the journal before every system.exclude call, so an interrupted round leaves
 * enough state for release to undo it. release is called from synchronize and restore; it reverts
 * only rows this code applied and marks each handled row restored. observe and recoveryStep report
 * status from the journal, and checkStart gates the start of a session that requests hiding.
 */
package com.zallerio.focus;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RecentTasksProtection {
    /**
     * Enhancement name looked up in session.protection.enhancements, and reported as the
     * capability in recoveryStep.
     */
    static final String KEY = "recentTasksHidden";
    private final SharedPreferences preferences;
    private final RecentTasksSystem system;
    private final SessionClock clock;

    RecentTasksProtection(Context context, String database, SessionClock clock, RecentTasksSystem system) {
        // One preferences file per database name, so each database keeps its own journal.
        preferences = context.getSharedPreferences("catfocus-recents-" + database, Context.MODE_PRIVATE);
        this.system = system;
        this.clock = clock;
    }

    private JSONObject journal() throws JSONException {
        return new JSONObject(preferences.getString("journal", "{}"));
    }

    private void save(JSONObject value) {
        // commit is synchronous; throwing on failure stops the caller before it changes system
        // tasks that the journal does not describe.
        if (!preferences.edit().putString("journal", value.toString()).commit())
            throw new IllegalStateException("无法保存原任务卡状态，没有继续修改系统任务");
    }

    /**
     * True only when session.protection.enhancements contains KEY; a null session, a missing
     * object or a missing array all give false.
     */
    static boolean requested(JSONObject session) {
        JSONObject protection = session == null ? null : session.optJSONObject("protection");
        JSONArray enhancements = protection == null ? null : protection.optJSONArray("enhancements");
        if (enhancements == null) return false;
        for (int index = 0; index < enhancements.length(); index++)
            if (KEY.equals(enhancements.optString(index))) return true;
        return false;
    }

    /**
     * A row stays pending until its restored flag is true; a journal with no tasks array has
     * nothing pending.
     */
    private boolean pending(JSONObject value) {
        JSONArray rows = value.optJSONArray("tasks");
        if (rows == null) return false;
        for (int index = 0; index < rows.length(); index++)
            if (!rows.optJSONObject(index).optBoolean("restored")) return true;
        return false;
    }

    /**
     * Sessions that don't request hiding pass; a requesting one is refused while an earlier round
     * has unrestored rows, when recovery isn't available, or when no own task exists.
     */
    void checkStart(JSONObject session) throws JSONException {
        if (!requested(session)) return;
        if (pending(journal()))
            throw new IllegalStateException("上一轮任务卡仍待恢复，请先进入故障恢复重试");
        if (!system.recoveryAvailable())
            throw new IllegalStateException("请先开启小猫通知，以保留控制及帮助恢复入口，再隐藏任务卡");
        if (system.ownTasks().isEmpty())
            throw new IllegalStateException("没有可核实的小猫主任务，未隐藏任务卡");
    }

    /**
     * Matches on both id and identity and returns null when no current task fits.
     */
    private RecentTasksSystem.Task find(List<RecentTasksSystem.Task> current,
                                        JSONObject original) {
        for (RecentTasksSystem.Task task : current)
            if (task.id == original.optInt("id")
                    && task.identity.equals(original.optString("identity"))) return task;
        return null;
    }

    void synchronize(JSONObject session) throws JSONException {
        JSONObject journal = journal();
        // Hiding applies only within the boot the session started in; after a reboot bootId
        // differs and the journal is released instead.
        boolean active = requested(session) && session.optInt("bootId") == clock.boot();
        if (!active || !journal.optString("sessionId").equals(session.optString("id"))) {
            // A failed release keeps the old journal so its rows can be retried; a fresh journal
            // is written only for an active session once the old one is fully released.
            if (!release(journal) || !active) return;
            journal = new JSONObject().put("sessionId", session.optString("id"))
                    .put("bootId", clock.boot())
                    .put("tasks", new JSONArray())
                    .put("phase", "ready")
                    .put("withdrawn", false);
            save(journal);
        }
        // A withdrawn round is never hidden again, even if recovery becomes reachable later.
        if (journal.optBoolean("withdrawn")) return;
        try {
            if (!system.recoveryReachable()) {
                // With nothing hidden yet, the throw is caught below and recorded as phase failed;
                // with hidden tasks, the round is withdrawn and restored.
                if (!pending(journal))
                    throw new IllegalStateException("控制通知及帮助恢复入口不可达，未隐藏任务卡；请开启通知后重试");
                save(journal.put("withdrawn", true));
                if (release(journal))
                    save(journal.put("error",
                            "控制通知入口已失效，已恢复任务卡；本轮不再隐藏"));
                return;
            }
            List<RecentTasksSystem.Task> current = system.ownTasks();
            JSONArray rows = journal.getJSONArray("tasks");
            for (int index = 0; index < rows.length(); index++) {
                JSONObject original = rows.getJSONObject(index);
                RecentTasksSystem.Task task = find(current, original);
                // A task this round hid, or one that was already hidden, being visible now means
                // it was changed elsewhere; the round is withdrawn and released rather than hidden
                // again.
                if ((original.optBoolean("applied") || original.optBoolean("excluded"))
                        && task != null && !task.excluded) {
                    save(journal.put("withdrawn", true)
                            .put("phase", "withdrawn")
                            .put("error", "任务卡已有后续更改，已保留；本轮不再重新隐藏"));
                    release(journal);
                    return;
                }
            }
            for (RecentTasksSystem.Task task : current) {
                JSONObject original = null;
                for (int index = 0; index < rows.length(); index++) {
                    JSONObject candidate = rows.getJSONObject(index);
                    if (candidate.optInt("id") == task.id
                            && candidate.optString("identity").equals(task.identity)) {
                        original = candidate;
                        break;
                    }
                }
                // A new row starts with restored equal to the current excluded flag, so a task
                // that was already hidden never needs restoring.
                if (original == null) {
                    original = new JSONObject()
                            .put("id", task.id)
                            .put("identity", task.identity)
                            .put("excluded", task.excluded)
                            .put("restored", task.excluded)
                            .put("applied", false);
                    rows.put(original);
                    save(journal);
                }
                if (task.excluded) continue;
                // The row is saved as applied before exclude runs; if exclude then fails or the
                // process dies, release finds the task not excluded and only marks the row
                // restored.
                original.put("applied", true).put("restored", false);
                save(journal);
                system.exclude(task, true);
            }
            // With no own tasks left, e.g. an empty list, the round ends as phase failed with an
            // error instead of active.
            save(journal.put("phase", current.isEmpty() ? "failed" : "active")
                    .put("error", current.isEmpty() ? "主任务已移除，当前没有任务卡可隐藏" : ""));
        } catch (RuntimeException error) {
            // Any runtime error is recorded as phase failed with its message; rows saved so far
            // stay in the journal for release.
            save(journal.put("phase", "failed").put("error", message(error)));
        }
    }

    private boolean release(JSONObject journal) throws JSONException {
        // An empty journal without a sessionId is left unwritten; returning true tells callers
        // nothing needs undoing.
        if (!pending(journal)) {
            if (!journal.optString("sessionId").isEmpty())
                save(journal.put("phase",
                        journal.optBoolean("withdrawn") ? "withdrawn" : "restored"));
            return true;
        }
        String error = "";
        try {
            List<RecentTasksSystem.Task> current = system.ownTasks();
            JSONArray rows = journal.getJSONArray("tasks");
            for (int index = 0; index < rows.length(); index++) {
                JSONObject original = rows.getJSONObject(index);
                if (original.optBoolean("restored")) continue;
                try {
                    RecentTasksSystem.Task task = find(current, original);
                    // Only rows applied here whose task is still hidden are reverted, to the
                    // recorded original flag; a missing or already visible task is just marked
                    // restored.
                    if (task != null && task.excluded && original.optBoolean("applied"))
                        system.exclude(task, original.optBoolean("excluded"));
                    original.put("restored", true);
                    save(journal);
                } catch (RuntimeException attemptError) {
                    error = message(attemptError);
                }
            }
        } catch (RuntimeException restoreError) {
            error = message(restoreError);
        }
        boolean remaining = pending(journal);
        save(journal.put("phase", remaining ? "restoration_failed"
                : journal.optBoolean("withdrawn") ? "withdrawn" : "restored")
                .put("error", error));
        // Returns true when no row is pending; e.g. two rows with one failing gives phase
        // restoration_failed and false.
        return !remaining;
    }

    void restore(JSONObject session) throws JSONException {
        JSONObject journal = journal();
        // Marking withdrawn before release stops a later synchronize from hiding the cards again
        // for this session.
        if (requested(session)) {
            if (journal.optString("sessionId").isEmpty())
                journal.put("sessionId", session.optString("id"));
            journal.put("withdrawn", true);
            save(journal);
        }
        release(journal);
        if (!pending(journal) && journal.optBoolean("withdrawn"))
            save(journal.put("phase", "withdrawn"));
    }

    JSONObject observe(JSONObject session) throws JSONException {
        JSONObject journal = journal();
        String phase = journal.optString("phase", "off");
        String error = journal.optString("error");
        boolean active = false;
        // An active phase is rechecked live: it stays active only if at least one own task exists
        // and every one is excluded; otherwise failed is reported without writing the journal.
        if (phase.equals("active")) {
            try {
                List<RecentTasksSystem.Task> current = system.ownTasks();
                active = !current.isEmpty();
                for (RecentTasksSystem.Task task : current) active &= task.excluded;
                if (!active) {
                    phase = "failed";
                    error = "实际任务卡状态已变化，请返回控制页核实";
                }
            } catch (RuntimeException observationError) {
                phase = "failed";
                error = message(observationError);
            }
        }
        return new JSONObject()
                .put("supported", true)
                .put("requested", requested(session))
                .put("phase", phase)
                .put("recoveryAvailable", system.recoveryAvailable())
                .put("active", active)
                .put("verified", active)
                .put("error", error)
                .put("recoveryPending", pending(journal)
                        && (!requested(session) || journal.optBoolean("withdrawn")
                        || phase.equals("restoration_failed")));
    }

    JSONObject recoveryStep(JSONObject session) throws JSONException {
        JSONObject journal = journal();
        // No sessionId in the journal means no round to recover, so null.
        if (journal.optString("sessionId").isEmpty()) return null;
        boolean pending = pending(journal);
        boolean failed = journal.optString("phase").equals("restoration_failed");
        boolean active = requested(session) && session.optString("id")
                .equals(journal.optString("sessionId"))
                && !journal.optBoolean("withdrawn");
        return new JSONObject()
                .put("sessionId", journal.optString("sessionId"))
                .put("capability", KEY)
                .put("title", "自身最近任务卡")
                .put("status", failed && pending ? "failed"
                        : (!pending && !active) ? "restored" : "active")
                .put("withdrawn", journal.optBoolean("withdrawn"))
                .put("reason", (!pending && !active)
                        ? "本轮任务卡更改已恢复；原先隐藏的任务保持原状"
                        : failed ? journal.optString("error")
                        : "恢复本轮修改前的自身任务卡状态；专注或锁机计时和严格规则继续保留");
    }

    private static String message(RuntimeException error) {
        // Falls back to the exception's class name when it has no message.
        return error.getMessage() == null
                ? error.getClass().getSimpleName()
                : error.getMessage();
    }
}
