/*
 * Keeps a persisted journal that lets a focus round switch the home screen, and possibly the lock
 * screen, to the app's own live wallpaper through the system picker, and later put the original
 * back. prepare records the current wallpaper as a baseline; a static original first needs a
 * matching private copy from importOriginal. checkStart re-checks that baseline before a round.
 * synchronize opens the picker when a new round appears, and pickerReturned binds what the picker
 * produced as "owned". restore rolls the owned state back once the round ends or is withdrawn.
 * Each step reads the journal afresh and commits it before touching the system, so a crash leaves
 * the recovery duty recorded.
 */
package com.zallerio.focus;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Journal fields: sessionId and bootId bind the duty to one round. pending means a change may
 * still need undoing, and withdrawn means the assist is no longer wanted for that round.
 * pickerOpen and pickerToken track the single outstanding picker launch. owned is the wallpaper
 * state the picker produced, and original is the baseline saved by prepare.
 */
final class WallpaperProtection {
    /**
     * Serves both as the enhancement name looked up in the session's protection list and as the
     * capability reported by recoveryStep.
     */
    static final String KEY = "wallpaperProtection";
    private final SharedPreferences preferences;
    private final WallpaperSystem system;
    private final SessionClock clock;

    /**
     * system wraps every read and write of the real wallpaper state, and clock supplies the boot
     * id and monotonic time that round uses.
     */
    WallpaperProtection(Context context, String database, SessionClock clock, WallpaperSystem system) {
        // Each database name keeps its own private journal.
        preferences = context.getSharedPreferences("catfocus-wallpaper-" + database, Context.MODE_PRIVATE);
        this.system = system;
        this.clock = clock;
    }

    /**
     * True only when active has a "protection" object whose "enhancements" array holds KEY. A null
     * session, a missing object or a non-array value all give false, and elements are compared by
     * their string form.
     */
    static boolean requested(JSONObject active) {
        JSONObject protection = active == null ? null : active.optJSONObject("protection");
        JSONArray values = protection == null ? null : protection.optJSONArray("enhancements");
        if (values != null) {
            for (int index = 0; index < values.length(); index++) {
                if (KEY.equals(values.optString(index))) return true;
            }
        }
        return false;
    }

    /**
     * A missing entry parses as an empty object, so every flag reads false and has("sessionId") is
     * false. A corrupt stored string throws JSONException to the caller.
     */
    private JSONObject journal() throws JSONException {
        return new JSONObject(preferences.getString("journal", "{}"));
    }

    /**
     * Uses the synchronous commit so that a failed write is detected. The exception stops the
     * caller before it changes any wallpaper, because callers save before they act.
     */
    private void save(JSONObject value) {
        if (!preferences.edit().putString("journal", value.toString()).commit()) {
            throw new IllegalStateException("无法保存壁纸原状态与恢复责任，未继续修改系统壁纸");
        }
    }

    /**
     * Requires left to carry a non-negative homeId, so a snapshot without a tracked home id never
     * matches. The live component names must also be equal, with "" meaning a static image.
     */
    private static boolean sameHome(JSONObject left, JSONObject right) {
        return left != null && right != null && left.optInt("homeId", -1) >= 0
                && left.optInt("homeId") == right.optInt("homeId")
                && left.optString("component").equals(right.optString("component"));
    }

    /**
     * Unlike sameHome, no non-negative id is required: two snapshots that both lack a lockId (-1
     * each) and have the same lockComponent count as the same lock screen.
     */
    private static boolean sameLock(JSONObject left, JSONObject right) {
        return left != null && right != null && left.optInt("lockId", -1) == right.optInt("lockId", -1)
                && left.optString("lockComponent").equals(right.optString("lockComponent"));
    }

    private boolean selected(JSONObject current) {
        return system.ownComponent().equals(current.optString("component"));
    }

    private boolean selectedLock(JSONObject current) {
        return system.ownComponent().equals(current.optString("lockComponent"));
    }

    /**
     * True while active is still the journal's round: protection requested, same boot and same
     * session id. A session from an earlier boot never counts, since monotonic time restarts.
     * Elapsed time adds the running span, clamped at 0, to elapsedMs. Example: elapsedMs 60000,
     * running, anchorMono 1000, mono 31000 gives 90000; with targetMs 90000, 90000 < 90000 fails,
     * so the countdown round has ended. Modes other than countdown never end by time here.
     */
    private boolean round(JSONObject active, JSONObject value) {
        if (!requested(active) || active.optInt("bootId") != clock.boot()
                || !active.optString("id").equals(value.optString("sessionId"))) return false;
        long elapsed = active.optLong("elapsedMs") + (active.optString("state").equals("running")
                ? Math.max(0, clock.mono() - active.optLong("anchorMono")) : 0);
        return !active.optString("mode").equals("countdown") || elapsed < active.optLong("targetMs");
    }

    /**
     * Records whether the newest engine is a preview, but only once a duty exists. observe uses
     * the flag to report picker_preview.
     */
    void engineCreated(boolean preview) throws JSONException {
        JSONObject value = journal();
        if (value.has("sessionId")) save(value.put("preview", preview));
    }

    /**
     * Writes only when the flag was set, so repeated destroy calls cost nothing.
     */
    void previewDestroyed() throws JSONException {
        JSONObject value = journal();
        if (value.optBoolean("preview")) save(value.put("preview", false));
    }

    void importOriginal(String uri, boolean lock) throws JSONException {
        JSONObject value = journal();
        // A new source could not be trusted while a duty or picker is still outstanding.
        if (value.optBoolean("pending") || value.optBoolean("pickerOpen")) {
            throw new IllegalStateException("请先完成本轮壁纸恢复，再更换原图来源");
        }
        // The old copy for this screen is dropped and prepared cleared before importing. A failed
        // import then leaves no stale source, and prepare must run again.
        String key = lock ? "lockSource" : "homeSource";
        value.remove(key);
        value.remove(key + "Identity");
        save(value.put("prepared", false));
        try {
            // Snapshots on both sides of the import. If either screen changed meanwhile, the copy
            // cannot be tied to one wallpaper state.
            JSONObject before = system.current();
            String source = system.importOriginal(uri, lock);
            JSONObject after = system.current();
            if (!sameHome(before, after) || !sameLock(before, after)) {
                throw new IllegalStateException("选择图片期间壁纸已变化，请重新提供与当前原壁纸匹配的图片");
            }
            // The identity stored is the "before" snapshot: the wallpaper this copy is meant to
            // reproduce, which sourceMatches later compares against the baseline.
            save(value.put(key, source).put(key + "Identity", before).put("phase", "off")
                    .put("error", "原图已私有保存，还需确认它与当前原壁纸匹配"));
        } catch (JSONException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new IllegalStateException(message(exception), exception);
        }
    }

    /**
     * A copy qualifies only if its recorded identity equals both screens of original and the
     * system still reports the file available. A missing identity gives null and fails sameHome.
     */
    private boolean sourceMatches(JSONObject value, String key, JSONObject original) {
        JSONObject identity = value.optJSONObject(key + "Identity");
        return sameHome(identity, original) && sameLock(identity, original)
                && system.sourceAvailable(value.optString(key));
    }

    /**
     * Both flags are confirmations from the caller and both are required before anything is read.
     */
    void prepare(boolean containmentAccepted, boolean originalMatches) throws JSONException {
        JSONObject old = journal();
        if (old.optBoolean("pending") || old.optBoolean("pickerOpen")) {
            throw new IllegalStateException("上一轮壁纸或系统选择器仍待处理，请先关闭选择器并重试恢复");
        }
        if (!containmentAccepted || !originalMatches) {
            throw new IllegalStateException("请先确认原状态及裁剪、动态壁纸设置和系统确认限制");
        }
        if (!system.supported()) {
            throw new IllegalStateException("本机不支持设置动态壁纸或系统策略禁止修改");
        }
        try {
            JSONObject original = system.current();
            // The baseline needs a tracked home id and must not already show the app's component
            // on either screen. Otherwise a later restore would just reinstate the app's own
            // wallpaper.
            if (original.optInt("homeId", -1) < 0 || selected(original) || selectedLock(original)) {
                throw new IllegalStateException("无法取得可追踪的原壁纸；请先在系统中恢复原壁纸");
            }
            // staticLock: the lock screen has its own id and no live component. singleStatic: a
            // static home whose lock id equals the home id, meaning one image on both screens. The
            // defaults -1 and -2 keep two missing ids from matching. Example: homeId 7 with lockId
            // 7 is singleStatic; homeId 7 with lockId 9 is not, so the lock needs its own copy.
            boolean staticLock = original.optInt("lockId", -1) >= 0 && original.optString("lockComponent").isEmpty();
            boolean singleStatic = original.optString("component").isEmpty() && original.optInt("lockId", -1) == original.optInt("homeId", -2);
            if (original.optString("component").isEmpty() && !sourceMatches(old, "homeSource", original)) {
                throw new IllegalStateException("静态原壁纸需要先通过文件选择器提供匹配原图；Android 13+ 无法读取任意真实原图");
            }
            if (staticLock && !singleStatic && !sourceMatches(old, "lockSource", original)) {
                throw new IllegalStateException("当前锁屏另有静态原图，请提供匹配的锁屏原图后再确认");
            }
            // The journal is rebuilt from scratch, so session, owned, withdrawn, uncertain and
            // restoreAttempted from any earlier round are dropped. Only the source paths and
            // identities carry over, and singleStatic reuses the home copy for the lock.
            JSONObject value = new JSONObject().put("original", original)
                    .put("prepared", true).put("pending", false).put("phase", "baseline_ready")
                    .put("error", "")
                    .put("homeSource", old.optString("homeSource"))
                    .put("lockSource", singleStatic ? old.optString("homeSource") : old.optString("lockSource"))
                    .put("homeSourceIdentity", old.optJSONObject("homeSourceIdentity"))
                    .put("lockSourceIdentity", singleStatic ? old.optJSONObject("homeSourceIdentity") : old.optJSONObject("lockSourceIdentity"));
            save(value);
        } catch (JSONException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new IllegalStateException(message(exception), exception);
        }
    }

    /**
     * Does nothing unless the session requests this protection; otherwise it throws to block a
     * start whose baseline is stale.
     */
    void checkStart(JSONObject active) throws JSONException {
        if (!requested(active)) return;
        JSONObject value = journal();
        if (value.optBoolean("pending") || value.optBoolean("pickerOpen")) {
            throw new IllegalStateException("上一轮壁纸或系统选择器仍待处理，不能覆盖旧恢复责任");
        }
        if (!value.optBoolean("prepared")) {
            throw new IllegalStateException("请先在提升强制性选项中保存可恢复的原壁纸并确认限制");
        }
        try {
            // A journal marked prepared but lacking original throws JSONException here, which is
            // rethrown.
            JSONObject original = value.getJSONObject("original");
            JSONObject current = system.current();
            if (!sameHome(original, current) || !sameLock(original, current)) {
                throw new IllegalStateException("壁纸已变化，请重新确认本轮原壁纸；没有打开选择器");
            }
            // Static screens need their private copies still present, since restore can only write
            // them back from those files.
            if (original.optString("component").isEmpty() && !system.sourceAvailable(value.optString("homeSource"))) {
                throw new IllegalStateException("私有原图已不可用，未启动壁纸保护；请重新提供原图");
            }
            if (original.optInt("lockId", -1) >= 0 && original.optString("lockComponent").isEmpty()
                    && !system.sourceAvailable(value.optString("lockSource"))) {
                throw new IllegalStateException("私有锁屏原图已不可用，未启动壁纸保护；请重新提供原图");
            }
        } catch (JSONException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new IllegalStateException(message(exception), exception);
        }
    }

    void synchronize(JSONObject active) throws JSONException {
        JSONObject value = journal();
        // Outside a live round, a pending duty is rolled back. A requested session with a new id
        // on this boot starts a new duty instead.
        if (!round(active, value)) {
            if (value.optBoolean("pending")) {
                restore(active);
            } else if (requested(active) && active.optInt("bootId") == clock.boot()
                    && !active.optString("id").equals(value.optString("sessionId"))) {
                // A new round starts a fresh duty; a session whose round has ended starts none.
                // prepared is cleared so that each saved baseline covers exactly one round, and
                // owned is removed so the next selection is bound anew.
                value.put("sessionId", active.optString("id")).put("bootId", clock.boot())
                        .put("pending", true).put("withdrawn", false)
                        .put("prepared", false).put("phase", "requested");
                // The duty is saved before the picker opens, so a crash during launch still leaves
                // it recorded.
                value.remove("owned");
                save(value);
                open(value, system.ownComponent(), false);
            }
            return;
        }
        // A withdrawn live round only needs rollback if something is still pending.
        if (value.optBoolean("withdrawn")) {
            if (value.optBoolean("pending")) restore(active);
            return;
        }
        try {
            JSONObject current = system.current(), owned = value.optJSONObject("owned");
            // Covers a lost picker callback: if the home screen already shows the app's component
            // while phase is still requested, that state is adopted as owned.
            if (selected(current) && owned == null && value.optString("phase").equals("requested")) {
                save(value.put("owned", current).put("phase", "active").put("error", ""));
            } else if (owned != null && (!sameHome(owned, current) || (selectedLock(current) && !sameLock(owned, current)))) {
                restore(active);
            }
        } catch (Exception exception) {
            save(value.put("error", message(exception)).put("phase", "failed"));
        }
    }

    /**
     * Allows one picker at a time. The random token is committed with pickerOpen before launch, so
     * pickerReturned can match the result to this launch.
     */
    private void open(JSONObject value, String component, boolean restoring) throws JSONException {
        if (value.optBoolean("pickerOpen")) throw new IllegalStateException("请先完成或关闭当前系统壁纸选择器");
        String token = UUID.randomUUID().toString();
        save(value.put("pickerOpen", true).put("pickerToken", token)
                .put("restoringOriginal", restoring).put("phase", restoring ? "recovery_pending" : "requested"));
        try {
            system.openPicker(component, token);
        } catch (Exception exception) {
            value.put("pickerOpen", false).put("error", message(exception));
            if (!restoring) value.put("pending", false).put("withdrawn", true).put("phase", "declined");
            else value.put("phase", "restoration_failed");
            save(value);
        }
    }

    void requestPicker(JSONObject active, boolean restoring) throws JSONException {
        JSONObject value = journal();
        if (restoring) {
            // restore handles whatever can be undone directly; the picker is needed only if a duty
            // is still pending afterwards.
            restore(active);
            value = journal();
            if (!value.optBoolean("pending")) return;
            JSONObject current;
            try {
                current = system.current();
            } catch (Exception exception) {
                throw new IllegalStateException(message(exception));
            }
            // A static original cannot be brought back through the picker; only restore's file
            // write can.
            if (value.getJSONObject("original").optString("component").isEmpty()) {
                throw new IllegalStateException("静态原图恢复未完成，请在故障恢复中重试或前往系统壁纸设置修复");
            }
            // The original live component is reopened only if home still shows the owned app
            // wallpaper or already shows that component. Otherwise a later user choice would be
            // overwritten.
            if ((selected(current) && sameHome(value.optJSONObject("owned"), current))
                    || value.getJSONObject("original").optString("component").equals(current.optString("component"))) {
                open(value, value.getJSONObject("original").getString("component"), true);
            } else {
                throw new IllegalStateException("主屏已有后续选择，不能用原动态壁纸覆盖；请在系统壁纸设置恢复仍受影响的锁屏");
            }
            return;
        }
        // A non-restoring request is accepted only in a live, non-withdrawn round that has not yet
        // handled its selection.
        if (!round(active, value) || value.optBoolean("withdrawn")) {
            throw new IllegalStateException("本轮未请求壁纸辅助或已撤销，请在下一轮重新选择");
        }
        if (!value.optString("phase").equals("requested")) {
            throw new IllegalStateException("本轮已处理壁纸选择，请查看实际状态");
        }
        open(value, system.ownComponent(), false);
    }

    void pickerReturned(JSONObject active, String token) throws JSONException {
        JSONObject value = journal();
        // Only a return carrying the outstanding token counts, so duplicate or stale callbacks
        // change nothing.
        if (!value.optBoolean("pickerOpen") || token == null || !token.equals(value.optString("pickerToken"))) return;
        // Closing the picker is committed before the system is read, so a failed read cannot leave
        // it marked open.
        value.put("pickerOpen", false).put("preview", false);
        save(value);
        try {
            JSONObject current = system.current();
            // For a restoring launch, restore itself checks what the picker actually changed.
            if (value.optBoolean("restoringOriginal")) {
                restore(active);
            } else if (selected(current)) {
                // The selection is bound and committed first. If the round ended or was withdrawn
                // while the picker was open, it is rolled back straight away.
                save(value.put("owned", current).put("phase", "active").put("pending", true).put("error", ""));
                if (!round(active, value) || value.optBoolean("withdrawn")) restore(active);
            } else if (selectedLock(current)) {
                // Only the lock screen was taken: keep the recovery duty but do not enable the home assistant.
                save(value.put("owned", current).put("withdrawn", true).put("phase", "recovery_pending")
                        .put("error", "只选择了锁屏，主屏辅助未启用；请在系统壁纸设置恢复锁屏"));
            } else {
                // Nothing of the app's was chosen, so the round ends with no duty and the
                // wallpaper is left as it is.
                save(value.put("pending", false).put("withdrawn", true).put("phase", "declined")
                        .put("error", "系统未选择小猫壁纸，原状态保持"));
            }
        } catch (Exception exception) {
            save(value.put("phase", "failed").put("error", message(exception)));
        }
    }

    void restore(JSONObject active) throws JSONException {
        JSONObject value = journal();
        // Without a recorded session there is no duty to act on.
        if (!value.has("sessionId")) return;
        // Withdrawal is committed first, so the round stops counting as active even if restoration
        // fails below.
        save(value.put("withdrawn", true));
        if (!value.optBoolean("pending")) return;
        try {
            JSONObject current = system.current();
            JSONObject original = value.getJSONObject("original");
            JSONObject owned = value.optJSONObject("owned");
            // Picker still open and nothing of the app's visible: the duty is kept and no guess is
            // made about what the picker may still commit.
            if (owned == null && value.optBoolean("pickerOpen") && !selected(current) && !selectedLock(current)) {
                save(value.put("phase", "recovery_pending")
                        .put("error", "系统选择器尚未返回，恢复责任保留；请关闭选择器后重试"));
                return;
            }
            if (owned == null && (value.optString("phase").equals("requested")
                    || (value.optBoolean("pickerOpen") && !value.optBoolean("restoringOriginal")))
                    && (selected(current) || selectedLock(current))) {
                // A crash may have lost the callback after the system committed only part of a selection.
                // Bind the current state as the mutation to roll back before attempting static restoration.
                owned = current;
                value.put("owned", current);
                save(value);
            }
            // Each flag is true only while that screen still shows exactly the owned state;
            // anything else means something else has changed it since.
            boolean ownHome = owned != null && sameHome(owned, current) && selected(current);
            boolean ownLock = owned != null && sameLock(owned, current) && selectedLock(current);
            // restoreAttempted is committed before each write. Finding it set while the screens
            // differ from owned means an earlier write may have partly landed. uncertain then
            // blocks automatic writes until confirmManualRecovery.
            if (value.optBoolean("restoreAttempted") && (!sameHome(owned, current) || !sameLock(owned, current))) {
                value.put("uncertain", true);
            }
            if (value.optBoolean("uncertain")) {
                save(value.put("phase", "restoration_failed")
                        .put("error", "此前恢复写入可能部分成功；当前壁纸保持，请在系统中核对后明确确认手动恢复"));
                return;
            }
            // Neither screen shows the owned wallpaper, so there is nothing to undo. The duty
            // stays pending only while a picker is open.
            if (!ownHome && !ownLock) {
                boolean restored = !original.optString("component").isEmpty()
                        && original.optString("component").equals(current.optString("component"));
                boolean pickerOpen = value.optBoolean("pickerOpen");
                save(value.put("pending", pickerOpen)
                        .put("phase", pickerOpen ? "recovery_pending" : restored ? "restored" : "user_choice_preserved")
                        .put("error", restored ? "原动态组件已观察到；私有设置与裁剪不能保证，请核对"
                        : "保留用户后续壁纸选择，未执行覆盖"));
                return;
            }
            // A lock is restorable when its static original differs from owned, it still shows
            // owned, and either home is static too or home is already back on its original live
            // component.
            boolean staticHome = original.optString("component").isEmpty();
            boolean staticLock = owned != null && !sameLock(original, owned) && sameLock(owned, current)
                    && original.optString("lockComponent").isEmpty();
            boolean restorableLock = staticLock && (staticHome || (!ownHome && original.optString("component").equals(current.optString("component"))));
            // A live original, or a lock that cannot be written safely, falls back to the picker
            // path or to the user. Example: a live home with a static lock waits for the picker to
            // restore home, after which the lock qualifies.
            if (!(staticHome && ownHome) && !(restorableLock && ownLock)) {
                save(value.put("phase", "recovery_pending")
                        .put("error", ownHome
                                ? "原动态壁纸需要再次打开系统选择器并确认；恢复责任保留，私有设置和裁剪无法导出"
                                : "主屏后续选择已保留；仍需在系统壁纸设置恢复小猫锁屏"));
                return;
            }
            // Copies are checked before any write, so nothing is half-applied for lack of a file.
            if (staticHome && ownHome && !system.sourceAvailable(value.optString("homeSource"))) {
                throw new IllegalStateException("已保存的原图不可用，恢复责任保留，请手动恢复后核对");
            }
            if (restorableLock && original.optInt("lockId", -1) >= 0
                    && !system.sourceAvailable(value.optString("lockSource"))) {
                throw new IllegalStateException("已保存的锁屏原图不可用，恢复责任保留");
            }
            // Committed before the write so that a crash during restoreStatic is caught by the
            // check above on the next call.
            save(value.put("restoreAttempted", true));
            system.restoreStatic(original, value.optString("homeSource"), value.optString("lockSource"), staticHome && ownHome, restorableLock);
            current = system.current();
            // A written static home must be non-app, have no live component, and carry a new id
            // different from the owned one; otherwise the write is treated as unverified.
            if (staticHome && ownHome && (selected(current) || !current.optString("component").isEmpty()
                    || current.optInt("homeId") == owned.optInt("homeId"))) {
                throw new IllegalStateException("静态原图写入后未观察到正确主屏身份，恢复未核验");
            }
            // Cleared in memory only; the next save records it together with the outcome.
            value.put("restoreAttempted", false);
            boolean homeRemains = sameHome(owned, current) && selected(current);
            boolean lockRemains = ownLock && selectedLock(current);
            // The lock screen was not rewritten and still shows the app, so owned takes its
            // current ids and later comparisons use fresh values.
            if (lockRemains) {
                owned.put("lockId", current.optInt("lockId", -1)).put("lockComponent", current.optString("lockComponent"));
                value.put("owned", owned);
            }
            if (!homeRemains && !lockRemains) {
                boolean pickerOpen = value.optBoolean("pickerOpen");
                value.put("pending", pickerOpen).put("phase", pickerOpen ? "recovery_pending" : "restored");
                save(value.put("error", pickerOpen ? "原图已写回，系统选择器尚未返回；可能的后续选择仍由本轮负责，请完成或关闭选择器"
                        : "所提供原图已写回；后续锁屏选择保留。原裁剪、偏移与显示仍需核对"));
                return;
            }
            String message = ownHome
                    ? "原动态壁纸需要再次打开系统选择器并确认；恢复责任保留，私有设置和裁剪无法导出"
                    : "主屏后续选择已保留；仍需在系统壁纸设置恢复小猫锁屏";
            save(value.put("phase", "recovery_pending").put("error", message));
        } catch (Exception exception) {
            // After a failure that follows a started write, a state that differs from owned or
            // cannot be read marks the result uncertain.
            if (value.optBoolean("restoreAttempted")) {
                try {
                    JSONObject afterFailure = system.current();
                    JSONObject ownedAfterFailure = value.optJSONObject("owned");
                    if (!sameHome(ownedAfterFailure, afterFailure) || !sameLock(ownedAfterFailure, afterFailure)) {
                        value.put("uncertain", true);
                    }
                } catch (Exception ignored) {
                    value.put("uncertain", true);
                }
            }
            save(value.put("phase", "restoration_failed").put("error", message(exception)));
        }
    }

    /**
     * The caller asserts that the user checked the screens by hand. The duty is cleared only when
     * no picker is open and neither screen still shows the owned app wallpaper.
     */
    void confirmManualRecovery(boolean userChecked) throws JSONException {
        if (!userChecked) throw new IllegalStateException("请先在系统中核对原状态，再确认手动恢复");
        JSONObject value = journal();
        if (value.optBoolean("pickerOpen")) {
            throw new IllegalStateException("请先完成或关闭本轮系统选择器，不能确认仍可能产生变更的恢复");
        }
        try {
            JSONObject current = system.current();
            JSONObject owned = value.optJSONObject("owned");
            if ((sameHome(owned, current) && selected(current)) || (sameLock(owned, current) && selectedLock(current))) {
                throw new IllegalStateException("仍观察到本轮小猫壁纸，请先恢复受影响的主屏或锁屏");
            }
            // Clearing uncertain here is the only path that lifts the block set inside restore.
            save(value.put("pending", false).put("withdrawn", true).put("uncertain", false)
                    .put("phase", "restored")
                    .put("error", "用户已明确核对手动恢复；裁剪和私有设置未经自动核验"));
        } catch (JSONException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new IllegalStateException(message(exception), exception);
        }
    }

    /**
     * Builds a report from the journal and the current wallpaper without writing anything.
     */
    JSONObject observe(JSONObject active) throws JSONException {
        JSONObject value = journal(), current = new JSONObject();
        String phase = value.optString("phase", "off"), error = value.optString("error");
        boolean selected = false, lockSelected = false;
        try {
            current = system.current();
            selected = selected(current);
            lockSelected = selectedLock(current);
        } catch (Exception exception) {
            phase = "failed";
            error = message(exception);
        }
        // Active is claimed only for a live, non-withdrawn round whose home screen shows the app's
        // component matching owned while the stored phase is active.
        boolean verified = round(active, value) && !value.optBoolean("withdrawn")
                && selected && sameHome(value.optJSONObject("owned"), current) && phase.equals("active");
        // A stored active phase that no longer checks out is reported as failed, while the journal
        // itself stays untouched.
        if (phase.equals("active") && !verified) {
            phase = "failed";
            error = "本轮会话或实际壁纸身份已变化，辅助未核验；请协调恢复，当前后续选择保持";
        }
        // While a selection is awaited, an engine in preview without the app being selected means
        // the picker is showing its preview.
        if (phase.equals("requested") && value.optBoolean("preview") && !selected) phase = "picker_preview";
        return new JSONObject().put("supported", system.supported()).put("requested", requested(active))
                .put("phase", phase).put("selected", selected).put("lockSelected", lockSelected)
                .put("active", verified).put("verified", verified).put("current", current)
                .put("prepared", value.optBoolean("prepared")).put("pickerOpen", value.optBoolean("pickerOpen"))
                .put("preview", value.optBoolean("preview"))
                .put("recoveryPending", value.optBoolean("pending") && !verified)
                .put("withdrawn", value.optBoolean("withdrawn"))
                .put("error", error)
                .put("homeSourceAvailable", system.sourceAvailable(value.optString("homeSource")))
                .put("lockSourceAvailable", system.sourceAvailable(value.optString("lockSource")))
                .put("manualConfirmationRequired", value.optBoolean("uncertain"))
                .put("forceStopImmune", false).put("cropVerified", false).put("providerSettingsVerified", false);
    }

    /**
     * Returns null until a duty has ever been recorded. Status: failed when pending after
     * restoration_failed, limited when pending and withdrawn, restored when nothing is pending
     * outside a live round, otherwise active.
     */
    JSONObject recoveryStep(JSONObject active) throws JSONException {
        JSONObject value = journal();
        if (!value.has("sessionId")) return null;
        boolean pending = value.optBoolean("pending");
        boolean current = round(active, value) && !value.optBoolean("withdrawn");
        return new JSONObject().put("sessionId", value.optString("sessionId")).put("capability", KEY)
                .put("title", "壁纸辅助与原状态").put("status", (pending && value.optString("phase").equals("restoration_failed")) ? "failed"
                        : pending && value.optBoolean("withdrawn") ? "limited" : (!pending && !current) ? "restored" : "active")
                .put("withdrawn", value.optBoolean("withdrawn"))
                .put("reason", pending ? "撤销本轮壁纸辅助并恢复原状态；动态原组件需系统确认。" + value.optString("error")
                        : "本轮壁纸责任已解决；裁剪和第三方私有设置需要用户核对");
    }

    /**
     * Falls back to the exception's simple class name, so a stored error is never null.
     */
    private static String message(Exception exception) {
        return exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage();
    }
}
