/*
 * Keeps a journal, in a private preferences file named after the store's database, of the
 * protection capabilities applied for a focus session, so that each can be withdrawn later.
 * prepare adds one "active" step per requested capability and refuses when an earlier step for the
 * same capability is still not restored. restore marks and saves each step as withdrawn before it
 * runs the matching DeviceEffects, then saves the outcome. preview merges the saved steps with the
 * projections of registered operations and builds a revision token that confirm checks before it
 * restores everything. releaseFinished withdraws only active steps of sessions other than the
 * given one.
 */
package com.zallerio.focus;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FocusRecovery {
    static final String APPLICATIONS = "applicationRestriction";
    static final String NAVIGATION = "navigationRestriction";
    static final String ANTI_CLOSE = "preciseAntiClose";
    static final String MAIN_ENTRY = "lockMainInterfaceRestricted";
    static final String DISMISS_BLOCK = "com.zallerio.focus.DISMISS_RECOVERED_BLOCK";

    /**
     * Any exception from release marks the step "failed"; an UnsupportedOperationException marks
     * it "limited" instead.
     */
    interface DeviceEffects { void release() throws Exception; }

    /**
     * Extra recovery items that are not journaled; a null preview means the operation has nothing
     * to show or restore.
     */
    interface RecoveryOperation {
        JSONObject preview() throws JSONException;
        void restore() throws JSONException;
    }

    private final SharedPreferences journal;
    private final DeviceEffects effects;
    private final List<RecoveryOperation> operations = new ArrayList<>();
    /**
     * Per-capability releasers take precedence over the default effects; registering the same
     * capability again replaces the earlier one.
     */
    private final Map<String, DeviceEffects> capabilityEffects = new HashMap<>();

    FocusRecovery(Context context, LocalStore store) {
        // The default effect broadcasts DISMISS_BLOCK to this app's own package only.
        this(context, store, () -> context.sendBroadcast(new Intent(DISMISS_BLOCK).setPackage(context.getPackageName())));
    }

    FocusRecovery(Context context, LocalStore store, DeviceEffects effects) {
        journal = context.getSharedPreferences("catfocus-recovery-" + store.getDatabaseName(), Context.MODE_PRIVATE);
        this.effects = effects;
    }

    void register(RecoveryOperation operation) { operations.add(operation); }
    void registerEffect(String capability, DeviceEffects effect) { capabilityEffects.put(capability, effect); }

    /**
     * Parses a new object on each call, so callers may change it freely; with nothing saved it
     * yields an empty revision and no steps.
     */
    private JSONObject read() throws JSONException {
        String raw = journal.getString("duties", null);
        return raw == null ? new JSONObject().put("revision", "").put("steps", new JSONArray())
                : new JSONObject(raw);
    }

    /**
     * Every write stamps a fresh random revision, which preview folds into its token. commit is
     * synchronous, so a failed save throws before restore goes on to touch the device.
     */
    private void write(JSONObject value) throws JSONException {
        value.put("revision", UUID.randomUUID().toString());
        if (!journal.edit().putString("duties", value.toString()).commit()) {
            throw new IllegalStateException("无法保存恢复责任；没有执行新的系统更改，请重试");
        }
    }

    void prepare(JSONObject session) throws JSONException {
        JSONObject protection = session.optJSONObject("protection");
        boolean mainEntry = mainEntryRequested(session);
        if (protection == null || !(protection.optBoolean("study")
                || FocusProtection.navigationRequested(protection) || FocusAntiClose.requested(protection) || mainEntry)) {
            return;
        }
        JSONObject value = read();
        JSONArray current = value.getJSONArray("steps");
        for (int i = 0; i < current.length(); i++) {
            JSONObject step = current.getJSONObject(i);
            // && binds tighter than ||, so each capability is paired with its own request flag.
            // Example: a NAVIGATION step with status "failed" while navigation is requested throws
            // below.
            boolean required = step.optString("capability").equals(APPLICATIONS)
                    && protection.optBoolean("study")
                    || step.optString("capability").equals(NAVIGATION)
                    && FocusProtection.navigationRequested(protection)
                    || step.optString("capability").equals(ANTI_CLOSE)
                    && FocusAntiClose.requested(protection)
                    || step.optString("capability").equals(MAIN_ENTRY) && mainEntry;
            if (required && !step.optString("status").equals("restored")) {
                throw new IllegalStateException("上一轮保护仍有待恢复项目，请先进入故障恢复重试");
            }
        }
        // Keep unfinished steps, then journal one step per requested capability.
        JSONArray replacement = new JSONArray();
        // Restored steps are dropped and every other status is carried over, so the journal keeps
        // only unfinished work plus the new steps.
        for (int i = 0; i < current.length(); i++) if (!current.getJSONObject(i).optString("status").equals("restored")) {
            replacement.put(current.getJSONObject(i));
        }
        if (protection.optBoolean("study")) {
            // getString throws when the session has no id; since write runs last, nothing is saved
            // in that case.
            replacement.put(new JSONObject().put("sessionId", session.getString("id")).put("capability", APPLICATIONS)
                    .put("title", "应用使用限制").put("status", "active").put("withdrawn", false)
                    .put("reason", "撤销本轮应用限制；计时、严格规则和保存的白名单继续保留"));
        }
        if (FocusProtection.navigationRequested(protection)) {
            replacement.put(new JSONObject().put("sessionId", session.getString("id")).put("capability", NAVIGATION)
                    .put("title", "桌面与最近任务限制").put("status", "active").put("withdrawn", false)
                    .put("reason", "撤销本轮桌面与最近任务限制；计时、严格规则和增强偏好继续保留"));
        }
        if (FocusAntiClose.requested(protection)) {
            replacement.put(new JSONObject().put("sessionId", session.getString("id")).put("capability", ANTI_CLOSE)
                    .put("title", "精确防关闭").put("status", "active").put("withdrawn", false)
                    .put("reason", "撤销本轮对本应用强退、撤权和卸载入口的返回；计时与增强偏好保留"));
        }
        if (mainEntry) {
            replacement.put(new JSONObject().put("sessionId", session.getString("id"))
                    .put("capability", MAIN_ENTRY).put("title", "锁机主界面入口限制")
                    .put("status", "active").put("withdrawn", false)
                    .put("reason", "恢复普通业务入口；本轮锁机、严格计时和增强偏好继续保留"));
        }
        write(value.put("steps", replacement));
    }

    /**
     * True only for sessions LockEngine owns whose original enhanced settings list contains
     * MAIN_ENTRY.
     */
    static boolean mainEntryRequested(JSONObject session) {
        if (!LockEngine.owns(session)) return false;
        JSONArray protections = session.optJSONArray("originalEnhancedProtectionSettings");
        if (protections != null) for (int i = 0; i < protections.length(); i++) {
            if (MAIN_ENTRY.equals(protections.optString(i))) return true;
        }
        return false;
    }

    /**
     * Checks the withdrawn flag, not the status, so it is true as soon as restore has begun on the
     * step, even if the release then failed.
     */
    boolean withdrawn(String sessionId, String capability) throws JSONException {
        JSONArray steps = read().getJSONArray("steps");
        for (int i = 0; i < steps.length(); i++) {
            JSONObject step = steps.getJSONObject(i);
            if (step.optString("sessionId").equals(sessionId) && step.optString("capability")
                    .equals(capability) && step.optBoolean("withdrawn")) return true;
        }
        return false;
    }

    JSONObject preview() throws JSONException {
        JSONObject value = read();
        JSONArray steps = value.getJSONArray("steps");
        JSONArray current = new JSONArray();
        for (RecoveryOperation operation : operations) {
            JSONObject projected = operation.preview();
            if (projected != null) {
                current.put(projected);
                // Projections are added to a freshly read copy and never written, so the journal
                // itself stays unchanged.
                steps.put(projected);
            }
        }
        // The token covers both the saved revision and the current projections. Example: saved
        // revision "r1" and no projections give ["r1",[]].
        value.put("revision", new JSONArray().put(value.optString("revision")).put(current).toString());
        boolean pending = false;
        for (int i = 0; i < steps.length(); i++) {
            JSONObject step = steps.getJSONObject(i);
            // Every status except "restored", including "failed" and "limited", counts as
            // retryable.
            boolean retryable = !step.optString("status").equals("restored");
            step.put("retryable", retryable);
            pending |= retryable;
        }
        return value.put("supported", true).put("pending", pending);
    }

    JSONObject confirm(String revision) throws JSONException {
        JSONObject value = read();
        JSONObject preview = preview();
        // A stale token is rejected only while something is pending; with nothing left to do,
        // confirm goes ahead.
        if (!preview.optString("revision").equals(revision) && preview.optBoolean("pending")) {
            throw new IllegalStateException("恢复项目已变化，请重新查看影响清单后确认");
        }
        // A null preserve id retries every unrestored step, whatever its status or session.
        restore(value, null);
        for (RecoveryOperation operation : operations) {
            JSONObject projected = operation.preview();
            // Registered operations run only after the journal steps, and only those whose
            // projection is not yet restored.
            if (projected != null && !projected.optString("status").equals("restored")) {
                operation.restore();
            }
        }
        return preview();
    }

    void releaseFinished(String activeId) throws JSONException {
        // Null is mapped to "" so the preserve filters below still apply: only active steps are
        // released, and never those of activeId.
        restore(read(), activeId == null ? "" : activeId);
    }

    private void restore(JSONObject value, String preserveActiveSessionId) throws JSONException {
        JSONArray steps = value.getJSONArray("steps");
        for (int i = 0; i < steps.length(); i++) {
            JSONObject step = steps.getJSONObject(i);
            if (step.optString("status").equals("restored")
                    || (preserveActiveSessionId != null && !step.optString("status").equals("active"))
                    || (preserveActiveSessionId != null
                    && step.optString("sessionId").equals(preserveActiveSessionId))) continue;
            // The withdrawn flag is saved before the release, so withdrawn() sees it even if the
            // release fails or the process stops partway.
            step.put("withdrawn", true);
            write(value);
            try {
                // A registered effect wins; otherwise applications and navigation use the default
                // effects, MAIN_ENTRY needs no device change, and anything else becomes "limited".
                if (capabilityEffects.containsKey(step.optString("capability"))) {
                    capabilityEffects.get(step.optString("capability")).release();
                } else if (step.optString("capability").equals(APPLICATIONS)
                        || step.optString("capability").equals(NAVIGATION)) {
                    effects.release();
                } else if (!step.optString("capability").equals(MAIN_ENTRY)) {
                    throw new UnsupportedOperationException("此版本无法恢复该项目，请更新后重试");
                }
                step.put("status", "restored").put("reason", "已撤销本轮保护；计时和偏好保留");
            } catch (UnsupportedOperationException limited) {
                step.put("status", "limited").put("reason", limited.getMessage());
            } catch (Exception error) {
                step.put("status", "failed").put("reason",
                        "恢复未完成（" + error.getClass().getSimpleName() + "），请重试");
            }
            // The outcome is saved per step, so steps already finished stay recorded if a later
            // write throws.
            write(value);
        }
    }
}
