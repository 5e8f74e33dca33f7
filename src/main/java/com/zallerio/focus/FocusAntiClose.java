/*
 * Detects attempts to reach system settings or installer windows for this app during a focus
 * session and answers each one by asking the accessibility-backed system to return to the focus
 * screen. `window()` and `observe()` share one SharedPreferences record per store database.
 * `window()` writes an attempt and a pending deadline 3000 ms ahead on the monotonic clock. A
 * later window event for `MainActivity` before that deadline clears the deadline and stamps
 * `returnedAt`. `observe()` reads the same fields, together with authorization and connection, to
 * report a mode and a reason. `checkStart` guards session start, and `release` wipes the record.
 */
package com.zallerio.focus;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

final class FocusAntiClose {
    /**
     * Key passed to `FocusProtection.enhancementRequested` to test whether a protection object
     * asks for this enhancement.
     */
    static final String OPTION = "preciseAntiClose";
    private final Context context;
    private final LocalStore store;
    private final SessionClock clock;
    private final AntiCloseSystem system;
    private final SharedPreferences runtime;

    FocusAntiClose(Context context, LocalStore store, SessionClock clock, AntiCloseSystem system) {
        this.context = context; this.store = store; this.clock = clock; this.system = system;
        // The file name includes the store's database name, so each store keeps its own attempt
        // record.
        runtime = context.getSharedPreferences("catfocus-anti-close-" + store.getDatabaseName(), Context.MODE_PRIVATE);
    }
    static boolean requested(JSONObject protection) { return FocusProtection.enhancementRequested(protection, OPTION); }
    void checkStart(JSONObject payload) {
        // A session that asks for the option cannot start unless the accessibility service is both
        // authorized and connected. Sessions that do not ask for it pass with no check.
        if (requested(payload.optJSONObject("protection")) && (!system.authorized() || !system.connected())) throw new IllegalStateException("精确防关闭待授权：请启用无障碍并等待连接；普通授权不能保证无法强停或卸载");
    }
    /**
     * Clears every key, so the next `window()` call finds no matching session and starts a fresh
     * record.
     */
    void release() { write(runtime.edit().clear()); }
    /**
     * Returns true when the window is handled as a protected surface, whether a return was
     * requested or the attempt was debounced. Returns false when the policy is not eligible, when
     * the window is the focus screen confirming a return, or when no target can be built.
     */
    boolean window(JSONObject policy, String packageName, String className) throws JSONException {
        JSONObject session = ControlSession.from(policy);
        if (!eligible(policy, session)) return false;
        // A record written for another session id counts as absent, so its pending deadline reads
        // as 0.
        String sessionId = session.optString("id"); boolean sameSession = sessionId.equals(runtime.getString("sessionId", ""));
        long now = clock.mono(), pending = sameSession ? runtime.getLong("pendingUntil", 0) : 0;
        // Confirms a return. For example, an attempt at mono 10000 sets `pendingUntil` to 13000.
        // `MainActivity` seen at 12000 clears it. Seen at 13500 it does not, and `observe()` then
        // reports a timeout failure.
        if (context.getPackageName().equals(packageName) && MainActivity.class.getName().equals(className) && pending >= now && pending > 0) {
            write(runtime.edit().putLong("pendingUntil", 0).putLong("returnedAt", clock.epoch()).putString("failure", ""));
            return false;
        }
        boolean protectedSurface = system.systemSurface(packageName) && AntiCloseWindow.candidateClass(className)
                && !FocusProtection.settingsAuthorizationAllowed(packageName);
        if (!protectedSurface) return false;
        // Debounce repeated attempts within the same session.
        if (sameSession && now - runtime.getLong("attemptMono", 0) < 1500) return true;
        String target;
        try {
            target = AntiCloseWindow.target(packageName, className, system.root(packageName), context.getPackageName(), system.appLabel());
        } catch (RuntimeException ignored) { target = ""; }
        if (target.isEmpty()) return false;
        SharedPreferences.Editor edit = runtime.edit();
        // Moving to a new session drops the previous session's `returnedAt`, `target` and
        // `failure` before the new attempt is written.
        if (!sameSession) edit.clear();
        // The deadline is committed before `returnToFocus` runs, so a `MainActivity` window that
        // follows can be matched against it.
        write(edit.putString("sessionId", sessionId).putString("target", target).putLong("attemptMono", now)
            .putLong("pendingUntil", now + 3000).putString("failure", ""));
        // On failure the deadline is zeroed so no confirmation is awaited, and the stored failure
        // names the exception class. The method still returns true.
        try { system.returnToFocus(); } catch (Exception error) {
            write(runtime.edit().putLong("pendingUntil", 0)
                .putString("failure", "返回专注失败（" + error.getClass().getSimpleName() + "），可重试或故障恢复"));
        }
        return true;
    }
    private void write(SharedPreferences.Editor edit) {
        // `commit()` writes synchronously. A false result throws instead of carrying on with a
        // record that was not saved.
        if (!edit.commit()) throw new IllegalStateException("无法保存防关闭执行状态");
    }
    JSONObject observe(JSONObject state) throws JSONException {
        JSONObject session = ControlSession.from(state), protection = session == null ? null : session.optJSONObject("protection");
        boolean requested = requested(protection), preference = requested(FocusProtection.preferences(store));
        boolean withdrawn = protection != null && protection.optBoolean("antiCloseWithdrawn");
        boolean sameSession = session != null && session.optString("id").equals(runtime.getString("sessionId", ""));
        long pending = sameSession ? runtime.getLong("pendingUntil", 0) : 0, returned = sameSession ? runtime.getLong("returnedAt", 0) : 0;
        String failure = sameSession ? runtime.getString("failure", "") : "";
        boolean ambiguous = system.appLabel().isEmpty();
        // A deadline that has passed with no confirmation becomes a failure, even though nothing
        // was written.
        if (pending > 0 && clock.mono() > pending) failure = "已请求返回，但未观察到专注窗口；当前系统入口可能不支持";
        // `active` needs eligibility, a recorded return, nothing pending and no failure.
        boolean eligible = eligible(state, session), active = eligible && returned > 0 && pending == 0 && failure.isEmpty();
        String mode;
        // Order matters: withdrawn wins, then failure for a requested session, then eligible
        // sessions (protecting when active, armed or unsupported otherwise), then an off
        // preference, then readiness or missing authorization.
        if (withdrawn) mode = "recovered";
        else if (requested && (!system.authorized() || !system.connected() || !failure.isEmpty())) mode = "failed";
        else if (eligible) mode = active ? "protecting" : (ambiguous ? "unsupported" : "armed");
        else if (!preference) mode = "off";
        else if (system.authorized() && system.connected()) mode = ambiguous ? "unsupported" : "ready";
        else mode = "authorization";
        // Follows nearly the same precedence as `mode`, but a stored failure message is shown
        // before the generic authorization message.
        String reason = withdrawn ? "本轮精确防关闭已撤销；服务重连不会重新启用"
            : !failure.isEmpty() ? failure : (requested && (!system.authorized() || !system.connected()) ? "本轮保护失效：请检查无障碍授权及连接" : (active ? "已观察到从本应用相关设置返回专注；仅提高绕开成本" : (ambiguous ? "存在同名应用或无法确认唯一名称，已停用名称识别；仅精确包名或服务组件可识别，当前入口支持受限" : (eligible ? "已就绪，等待可识别的本应用强退、撤权或卸载入口；尚未验证本机实际效果" : (requested ? "本轮已到期或设备重启，防关闭已停止" : (preference ? "下一轮生效；普通授权无法保证防系统强停或卸载" : "精确防关闭未开启"))))));
        // If reading the identity throws, it is reported as an object holding `unknown: true`.
        JSONObject identity; try { identity = system.identity(); } catch (Exception ignored) { identity = new JSONObject().put("unknown", true); }
        // `lastTarget` is null when the record belongs to another session, and
        // `systemUninstallBlocked` is always false.
        return new JSONObject().put("supported", true).put("authorized", system.authorized()).put("connected", system.connected())
            .put("requested", requested).put("preferenceEnabled", preference).put("active", active).put("state", mode)
            .put("reason", reason).put("lastReturnedAt", returned > 0 ? returned : JSONObject.NULL)
            .put("lastTarget", sameSession ? runtime.getString("target", "") : JSONObject.NULL).put("identity", identity)
            .put("systemUninstallBlocked", false).put("labelIdentificationLimited", ambiguous)
            .put("policyReason", "当前仅执行普通无障碍返回；普通管理员不等于设备所有者，本版本不调用系统防卸载策略")
            .put("supportScope", "AOSP 已知设置/安装器类与中文/英文动作；其他语言、OEM、系统强停和服务已失联需另行验证");
    }
    private boolean eligible(JSONObject state, JSONObject session) {
        JSONObject protection = session == null ? null : session.optJSONObject("protection");
        // `protection.optBoolean` is reached only after `requested(protection)` has returned true.
        return requested(protection) && !protection.optBoolean("antiCloseWithdrawn") && !state.optBoolean("needsReconcile") && system.authorized() && system.connected();
    }
}
