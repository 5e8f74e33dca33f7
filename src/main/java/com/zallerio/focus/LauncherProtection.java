/*
 * Disables a launcher component through LauncherSystem for a session that asks for it, then puts
 * back the state it had before. A journal JSON object in per-database SharedPreferences records
 * the session, the boot id, the installed version, the original component state and the pending,
 * applied and withdrawn flags. The journal is saved before each component change, so an
 * interrupted change can be undone on a later call. checkStart gates a start, synchronize applies
 * or withdraws hiding on each call, and restore forces withdrawal. observe and recoveryStep only
 * read the journal and the system to report status.
 */
package com.zallerio.focus;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LauncherProtection {
    /**
     * The name a session lists under protection.enhancements to request hiding; recoveryStep also
     * reports it as the capability.
     */
    static final String KEY = "launcherIconHidden";
    private static final int DISABLED = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    private final SharedPreferences preferences;
    private final SessionClock clock;
    private final LauncherSystem system;

    /**
     * One preference file per database name, so separate stores keep separate journals.
     */
    LauncherProtection(Context context, String database, SessionClock clock, LauncherSystem system) {
        preferences = context.getSharedPreferences(
                "catfocus-launcher-" + database, Context.MODE_PRIVATE);
        this.clock = clock;
        this.system = system;
    }

    /**
     * True only when session.protection.enhancements holds KEY. A null session, a missing
     * protection object or a missing array gives false, and each entry is compared as its
     * optString text.
     */
    static boolean requested(JSONObject session) {
        JSONObject protection = session == null ?
                null : session.optJSONObject("protection");
        JSONArray enhancements = protection == null ?
                null : protection.optJSONArray("enhancements");
        if (enhancements == null) {
            return false;
        }
        for (int index = 0; index < enhancements.length(); index++) {
            if (KEY.equals(enhancements.optString(index))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Parses the stored journal; with nothing stored it returns an empty object, which has no
     * sessionId and no pending flag.
     */
    private JSONObject journal() throws JSONException {
        return new JSONObject(preferences.getString("journal", "{}"));
    }

    /**
     * Uses commit rather than apply, so a failed write throws before any component change that
     * relies on the journal being on disk.
     */
    private void save(JSONObject value) {
        if (!preferences.edit().putString("journal", value.toString()).commit()) {
            throw new IllegalStateException("无法保存桌面入口原状态，未继续修改组件");
        }
    }

    /**
     * A session that doesn't request hiding passes unchecked; otherwise it refuses while an
     * earlier change still awaits restoration or while the recovery entry is unavailable.
     */
    void checkStart(JSONObject session) throws JSONException {
        if (!requested(session)) {
            return;
        }
        if (journal().optBoolean("pending")) {
            throw new IllegalStateException("上一轮桌面入口仍待恢复，请先进入故障恢复重试");
        }
        if (!system.recoveryAvailable()) {
            throw new IllegalStateException("请先开启控制通知并保留帮助与故障恢复入口，再隐藏桌面图标");
        }
    }

    void synchronize(JSONObject session) throws JSONException {
        JSONObject journal = journal();
        // Hiding only applies to a session started during the current boot.
        boolean requested = requested(session) &&
                session.optInt("bootId") == clock.boot();
        // A journal for another session, or one for hiding no longer wanted, is released first. A
        // new journal is created only when that release succeeded, so a failed restoration keeps
        // its recorded original.
        if (!requested || !journal.optString("sessionId").equals(session.optString("id"))) {
            if (!release(journal) || !requested) {
                return;
            }
            // Fresh journal: phase ready, nothing pending or withdrawn, and no original recorded
            // yet.
            journal = new JSONObject()
                    .put("sessionId", session.optString("id"))
                    .put("bootId", clock.boot())
                    .put("version", system.installedVersion())
                    .put("phase", "ready")
                    .put("withdrawn", false)
                    .put("pending", false);
            save(journal);
        }
        // Once withdrawn, a round never hides again; each later call only retries the release.
        if (journal.optBoolean("withdrawn")) {
            release(journal);
            return;
        }
        try {
            // If the installed version has changed since the journal was created, the round is
            // withdrawn.
            if (journal.optLong("version") != system.installedVersion()) {
                save(journal.put("withdrawn", true)
                        .put("error", "应用已升级，已撤销本轮桌面入口隐藏"));
                release(journal);
                return;
            }
            // The recovery entry is checked on every pass, and the round is withdrawn before the
            // component is touched if it can't be reached.
            if (!system.recoveryReachable()) {
                save(journal.put("withdrawn", true)
                        .put("error", "控制通知或恢复入口不可达，未继续隐藏；请核实通知权限"));
                release(journal);
                return;
            }
            int current = system.componentState();
            // applied with a state other than disabled means the component was changed after
            // hiding. Clearing pending keeps that change, because release then leaves the
            // component alone.
            if (journal.optBoolean("applied") && current != DISABLED) {
                save(journal.put("pending", false)
                        .put("withdrawn", true)
                        .put("error", "桌面入口已有后续更改，已保留；本轮不再隐藏"));
                release(journal);
                return;
            }
            // The original is captured once, on the first pass, and saved before the component is
            // touched, so a crash after the change can still restore it.
            if (!journal.has("original")) {
                journal.put("original", current);
                save(journal);
            }
            // pending and applied are saved before disabling, so the journal already covers a
            // change that is interrupted.
            if (current != DISABLED) {
                save(journal.put("pending", true).put("applied", true));
                system.componentState(DISABLED);
            }
            // Reads back both the state and launcher resolution; if either still shows the entry,
            // the throw lands in the catch below and the round is withdrawn.
            if (system.componentState() != DISABLED || system.launcherVisible()) {
                throw new IllegalStateException("系统仍报告桌面入口可用，隐藏未验证");
            }
            save(journal.put("phase", "active").put("error", ""));
        } catch (RuntimeException exception) {
            save(journal.put("withdrawn", true).put("error", message(exception)));
            release(journal);
        }
    }

    /**
     * Writes the recorded original back when a change is pending. On success it clears pending and
     * sets phase to withdrawn or restored; on failure it sets phase restoration_failed, keeps
     * pending for a retry and returns false. Example: original ENABLED and current DISABLED, so
     * ENABLED is written back; if the launcher then doesn't resolve, it throws.
     */
    private boolean release(JSONObject journal) throws JSONException {
        if (journal.optBoolean("pending")) {
            try {
                // Writes back only while the component is still disabled, so a later change by
                // something else is kept.
                if (system.componentState() == DISABLED) {
                    system.componentState(journal.getInt("original"));
                }
                if (system.componentState() == DISABLED
                        && journal.getInt("original") != DISABLED) {
                    throw new IllegalStateException("桌面入口仍被停用，请重试恢复");
                }
                int original = journal.getInt("original");
                // Only DEFAULT and ENABLED originals are expected to make the launcher resolve, so
                // other originals skip the visibility check.
                boolean restoreable = original == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                        || original == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
                if (system.componentState() == original && restoreable
                        && !system.launcherVisible()) {
                    throw new IllegalStateException("组件原状态已写回，但系统尚未解析到桌面入口，请重试恢复");
                }
                journal.put("pending", false);
            } catch (RuntimeException exception) {
                save(journal.put("phase", "restoration_failed")
                        .put("error", message(exception)));
                return false;
            }
        }
        // An empty journal with no session is not saved, so a release with nothing recorded leaves
        // preferences untouched.
        if (!journal.optString("sessionId").isEmpty()) {
            save(journal.put("phase",
                    journal.optBoolean("withdrawn") ? "withdrawn" : "restored"));
        }
        return true;
    }

    /**
     * For a hiding session it marks the round withdrawn, taking the session's id when the journal
     * has none. For any other session it only retries the release of whatever is pending.
     */
    void restore(JSONObject session) throws JSONException {
        JSONObject journal = journal();
        if (requested(session)) {
            if (journal.optString("sessionId").isEmpty()) {
                journal.put("sessionId", session.optString("id"));
            }
            save(journal.put("withdrawn", true));
        }
        release(journal);
    }

    /**
     * active requires phase active, a disabled component, an unresolved launcher and a reachable
     * recovery entry; a stored active phase that no longer matches is reported as failed. A system
     * read that throws reports failed and leaves the values not yet read at -1 or false.
     */
    JSONObject observe(JSONObject session) throws JSONException {
        JSONObject journal = journal();
        String phase = journal.optString("phase", "off");
        String error = journal.optString("error");
        int state = -1;
        boolean launcherVisible = false;
        boolean recoveryAvailable = false;
        boolean recoveryReachable = false;
        boolean active = false;
        try {
            state = system.componentState();
            launcherVisible = system.launcherVisible();
            recoveryAvailable = system.recoveryAvailable();
            recoveryReachable = system.recoveryReachable();
            active = phase.equals("active") && state == DISABLED
                    && !launcherVisible && recoveryReachable;
            if (phase.equals("active") && !active) {
                phase = "failed";
                error = "实际入口或控制通知状态已变化，请返回控制页核实并恢复";
            }
        } catch (RuntimeException exception) {
            phase = "failed";
            error = message(exception);
        }
        return new JSONObject()
                .put("supported", true)
                .put("requested", requested(session))
                .put("phase", phase)
                .put("active", active)
                .put("verified", active)
                .put("recoveryAvailable", recoveryAvailable)
                .put("recoveryReachable", recoveryReachable)
                .put("componentState", state)
                .put("launcherResolved", launcherVisible)
                .put("launcherCacheVerified", false)
                .put("error", error)
                .put("recoveryPending", journal.optBoolean("pending") &&
                        (!requested(session) || journal.optBoolean("withdrawn") || !active));
    }

    /**
     * Returns null when no session has been journaled. status is failed when a pending restoration
     * last failed, active while a change is pending or the current session is still hiding, and
     * restored otherwise.
     */
    JSONObject recoveryStep(JSONObject session) throws JSONException {
        JSONObject journal = journal();
        if (journal.optString("sessionId").isEmpty()) {
            return null;
        }
        boolean pending = journal.optBoolean("pending");
        boolean activeRound = requested(session) &&
                session.optString("id").equals(journal.optString("sessionId")) &&
                !journal.optBoolean("withdrawn");
        return new JSONObject()
                .put("sessionId", journal.optString("sessionId"))
                .put("capability", KEY)
                .put("title", "自身桌面启动入口")
                .put("status", pending && journal.optString("phase").equals("restoration_failed")
                        ? "failed" : (pending || activeRound ? "active" : "restored"))
                .put("withdrawn", journal.optBoolean("withdrawn"))
                .put("reason", pending || activeRound ? "恢复本轮修改前的桌面入口状态；计时、严格规则和偏好保留。恢复失败可重试。"
                        : "本轮入口更改已恢复；桌面可能需要等待缓存刷新，原本停用的入口保持原状。");
    }

    /**
     * Falls back to the exception's class name when it has no message, so the stored error is
     * never null.
     */
    private static String message(RuntimeException exception) {
        return exception.getMessage() == null ?
                exception.getClass().getSimpleName() : exception.getMessage();
    }
}
