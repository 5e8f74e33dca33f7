/*
 * Keeps a JSON journal, one per database name, recording this app's own sound do-not-disturb rule
 * for a focus session, so the rule can be created, activated, checked and later removed across
 * process restarts. synchronize moves the journal toward what the session asks for. It first
 * releases a rule left by another session or no longer wanted, then writes a new condition and
 * creates, reads and activates the rule, saving after each step so an interruption leaves a record
 * of how far it got. release removes the rule only if it still matches what was recorded. restore,
 * observe and recoveryStep turn the journal and the live system state into status objects.
 */
package com.zallerio.focus;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

final class DndProtection {
    /**
     * All reads, creations, activations and removals of the real rule go through this object.
     */
    private final DndSystem system;
    private final String packageName;
    private final SharedPreferences preferences;

    DndProtection(Context context, String database, DndSystem system) {
        this.system = system;
        packageName = context.getPackageName();
        // Each database name gets its own preferences file, so journals for different stores
        // never mix.
        preferences = context.getSharedPreferences("catfocus-dnd-" + database, Context.MODE_PRIVATE);
    }

    /**
     * Parses a fresh copy on every call, with an empty object when nothing is stored, so a
     * caller's changes persist only once passed to save.
     */
    private JSONObject journal() throws JSONException {
        String value = preferences.getString("journal", null);
        return value == null ? new JSONObject() : new JSONObject(value);
    }

    /**
     * Writing is skipped when the text is unchanged. commit is synchronous, so the system call
     * that follows a save runs only after the record is on disk. A failed commit throws instead of
     * continuing.
     */
    private void save(JSONObject value) {
        String serialized = value.toString();
        if (serialized.equals(preferences.getString("journal", null))) return;
        if (!preferences.edit().putString("journal", serialized).commit())
            throw new IllegalStateException("声音辅助恢复记录保存失败");
    }

    /**
     * Applies only when the request asks for sound assistance. A pending condition is checked
     * first, so an unfinished recovery blocks a start even when support and permission are fine.
     */
    void checkStart(JSONObject request) throws JSONException {
        if (!request.optBoolean("dndRequested")) return;
        if (journal().has("condition"))
            throw new IllegalStateException("上一轮声音规则仍有待恢复项目，请先进入故障恢复重试");
        if (!system.supported())
            throw new IllegalStateException("本机不支持声音免打扰辅助，请在设置中明确关闭该选项后再开始");
        if (!system.permissionGranted())
            throw new IllegalStateException("声音免打扰辅助尚未授权，请完成勿扰授权，或在设置中明确关闭该选项后再开始");
    }

    /**
     * Returns null when no session was ever recorded. Status is "restored" once the condition is
     * gone, "failed" while it remains with phase restoration_failed, and "active" while it remains
     * otherwise.
     */
    JSONObject recoveryStep() throws JSONException {
        JSONObject journal = journal();
        if (journal.optString("sessionId").isEmpty()) return null;
        boolean pending = journal.has("condition");
        boolean failed = pending && journal.optString("phase").equals("restoration_failed");
        return new JSONObject()
                .put("sessionId", journal.getString("sessionId")).put("capability", "soundDnd")
                .put("title", "声音免打扰辅助")
                .put("status", !pending ? "restored" : failed ? "failed" : "active")
                .put("withdrawn", journal.optBoolean("withdrawn"))
                .put("reason", !pending ? "小猫声音规则已撤销；计时和偏好保留"
                        : failed ? journal.optString("error", "声音规则恢复未完成，请重试")
                        : "撤销本轮小猫声音规则；计时、严格规则和其他系统勿扰选择保留");
    }

    void synchronize(JSONObject session) throws JSONException {
        JSONObject journal = journal();
        // A null session counts as not requested, so the branch below only releases.
        String id = session == null ? "" : session.optString("id");
        boolean requested = session != null && session.optBoolean("dndRequested");
        // The old rule is released when the journal belongs to another session or the session
        // stopped asking. A failed release returns early and keeps the old condition pending.
        // Otherwise a new journal replaces the old one, which drops its withdrawn and applied
        // flags.
        if (!journal.optString("sessionId").equals(id) || !requested) {
            if (!release(journal) || !requested) return;
            // The random UUID gives each session a distinct condition, so find can locate the rule
            // by condition even if its id was never saved.
            journal = new JSONObject().put("sessionId", id).put("requested", true)
                    .put("condition", "condition://" + packageName + "/focus-sound/"
                            + UUID.randomUUID())
                    .put("originalRule", JSONObject.NULL).put("phase", "ready");
            save(journal);
        }
        // Once restore marks a session withdrawn, it is never applied again.
        if (journal.optBoolean("withdrawn") || !requested) return;
        // Unsupported and unpermitted states are only recorded, without touching the system. A
        // later call retries them.
        if (!system.supported()) {
            save(journal.put("phase", "unsupported")); return;
        }
        if (!system.permissionGranted()) {
            save(journal.put("phase", "permission_required")); return;
        }
        // applied is saved before activate is called, so a restart after that point does not
        // activate the rule again.
        if (journal.optBoolean("applied")) return;
        try {
            String condition = journal.getString("condition");
            // The stored id is preferred. Searching by condition covers an interruption between
            // create returning and its id being saved.
            DndSystem.Rule rule = journal.optString("ruleId").isEmpty()
                    ? system.find(condition)
                    : system.read(journal.getString("ruleId"), condition);
            if (rule == null) {
                // creationAttempted is saved before create, so release knows a system rule may
                // exist even without a ruleId.
                save(journal.put("creationAttempted", true));
                String created = system.create(condition);
                if (created == null || created.isEmpty())
                    throw new IllegalStateException("系统未创建声音规则");
                journal.put("ruleId", created); save(journal);
                rule = system.read(created, condition);
            }
            if (rule == null) throw new IllegalStateException("系统无法读取刚创建的声音规则");
            // The fingerprint taken here is the baseline that release and observe compare against
            // to detect later edits to the rule.
            journal.put("ruleId", rule.id).put("fingerprint", rule.fingerprint);
            save(journal);
            // A rule outside the default scope stays recorded but is not activated. restore can
            // still remove it.
            if (!rule.original)
                throw new IllegalStateException("声音规则不符合默认范围，未请求激活；可撤销本应用规则");
            save(journal.put("phase", "requested").put("applied", true));
            system.activate(rule.id, condition);
            save(journal.put("applied", true).put("phase", "requested")
                    .put("error", JSONObject.NULL));
        } catch (RuntimeException error) {
            save(journal.put("phase", "error").put("error", message(error)));
        }
    }

    /**
     * Returns true when nothing is pending or the rule is confirmed gone. Returns false after
     * recording restoration_failed.
     */
    private boolean release(JSONObject journal) throws JSONException {
        if (journal.optString("condition").isEmpty()) return true;
        try {
            // Without a creation attempt or an id, no system rule can exist, so the condition is
            // dropped without calling the system.
            if (!journal.optBoolean("creationAttempted") && !journal.has("ruleId")) {
                journal.remove("condition");
                save(journal.put("phase", "restored").put("requested", false)
                        .put("error", JSONObject.NULL));
                return true;
            }
            if (!system.supported()) throw new IllegalStateException("系统无法读取待恢复的声音规则");
            if (!system.permissionGranted()) throw new IllegalStateException("需要勿扰授权才能核实并撤销小猫规则");
            String condition = journal.getString("condition");
            DndSystem.Rule rule = journal.optString("ruleId").isEmpty()
                    ? system.find(condition)
                    : system.read(journal.getString("ruleId"), condition);
            // A rule that can no longer be found counts as already removed.
            if (rule != null) {
                // The rule is removed only if its condition matches and its fingerprint equals the
                // recorded one. With no fingerprint, it must still be original. Anything else is
                // left in place for the user to handle.
                if (!rule.condition.equals(condition) || (journal.has("fingerprint")
                        ? !journal.getString("fingerprint").equals(rule.fingerprint)
                        : !rule.original))
                    throw new IllegalStateException("声音规则已有后续修改；已保留，请在系统勿扰设置中处理");
                // Removal counts only when remove reports success and reading the rule back finds
                // nothing.
                if (!system.remove(rule.id) || system.read(rule.id, condition) != null)
                    throw new IllegalStateException("系统未确认移除小猫声音规则，请重试");
            }
            // Clearing the condition is what ends recoveryPending and lets checkStart accept a new
            // session.
            journal.remove("condition"); journal.remove("ruleId");
            journal.remove("fingerprint");
            save(journal.put("phase", "restored").put("requested", false)
                    .put("error", JSONObject.NULL));
            return true;
        } catch (RuntimeException error) {
            save(journal.put("phase", "restoration_failed").put("error", message(error)));
            return false;
        }
    }

    /**
     * For a requested session the journal is marked withdrawn, so synchronize will not reapply the
     * rule. The session id is overwritten only when no condition is pending, so an older
     * unreleased rule keeps its own id. The result of release is not checked here; observe reports
     * it.
     */
    JSONObject restore(JSONObject session) throws JSONException {
        JSONObject journal = journal();
        if (session != null && session.optBoolean("dndRequested")) {
            if (!journal.has("condition"))
                journal.put("sessionId", session.optString("id"));
            journal.put("withdrawn", true); save(journal);
        }
        release(journal);
        return observe(session);
    }

    JSONObject observe(JSONObject session) throws JSONException {
        JSONObject journal = journal();
        boolean supported = system.supported();
        boolean granted = system.permissionGranted();
        // "off" is used only when no phase has ever been saved.
        String phase = journal.optString("phase", "off");
        String error = journal.optString("error", "");
        boolean requested = session != null && session.optBoolean("dndRequested");
        boolean enabled = false; Boolean active = null;
        try {
            // Precedence runs unsupported, missing permission, withdrawn, then live rule state. If
            // none applies, the stored phase is kept.
            if (!supported) phase = "unsupported";
            else if (!granted && (requested || journal.has("condition")))
                phase = journal.optString("phase").equals("restoration_failed")
                        ? "restoration_failed" : "permission_required";
            else if (journal.optBoolean("withdrawn") && !journal.has("condition"))
                phase = "withdrawn";
            else if (journal.has("ruleId")) {
                DndSystem.Rule rule = system.read(journal.getString("ruleId"),
                        journal.getString("condition"));
                if (rule == null) phase = "missing";
                else {
                    enabled = rule.enabled; active = rule.active;
                    if (!rule.enabled) phase = "user_disabled";
                    else if (!rule.original || !journal.optString("fingerprint")
                            .equals(rule.fingerprint)) phase = "user_modified";
                    else if (Boolean.TRUE.equals(rule.active)) phase = "active";
                    else if (Boolean.FALSE.equals(rule.active) && journal.optBoolean("applied"))
                        phase = "inactive";
                    else if (journal.optBoolean("applied")) phase = "requested";
                }
            }
            // A failed restoration overrides any phase derived from the live rule.
            if (journal.optString("phase").equals("restoration_failed"))
                phase = "restoration_failed";
        } catch (RuntimeException failure) {
            phase = "error"; error = message(failure);
        }
        // A globalFilter failure reports its message and leaves 0, but does not change the phase.
        int filter = 0;
        try { filter = system.globalFilter(); } catch (RuntimeException failure) {
            error = message(failure);
        }
        return new JSONObject().put("supported", supported).put("permissionGranted", granted)
                .put("requested", requested).put("phase", phase)
                .put("sessionId", journal.optString("sessionId"))
                .put("ruleEnabled", enabled)
                .put("ruleActive", active == null ? JSONObject.NULL : active)
                .put("verified", active != null).put("globalFilter", filter)
                .put("recoveryPending", journal.has("condition") && (!requested
                        || journal.optBoolean("withdrawn")
                        || phase.equals("restoration_failed"))).put("error",
                error.equals("null") ? "" : error);
    }

    /**
     * Falls back to the exception's simple class name when it has no message.
     */
    private static String message(RuntimeException error) {
        return error.getMessage() == null ? error.getClass().getSimpleName()
                : error.getMessage();
    }
}
