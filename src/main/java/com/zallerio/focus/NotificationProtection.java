/*
 * Keeps a journal in private preferences of every notification this class asks the platform to
 * snooze during a focus session, so held notices can be renewed while a session controls them and
 * released and checked afterwards, even across process restarts. synchronize and posted drive the
 * flow. They read the journal, reconcile it with the platform's active and snoozed lists in
 * verify, and then either hold new notices through hold or release pending ones through release.
 * Each entry is saved as "requested" before its snooze call, so a crash between the two still
 * leaves a pending entry to release later. removed feeds listener callbacks back in, and restore,
 * recoveryStep and observe unwind the journal and report on it.
 */
package com.zallerio.focus;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NotificationProtection {
    /**
     * Length of the rolling snooze window for ordinary sessions; each sync moves the deadline at
     * most this far past now.
     */
    private static final long LEASE_MS = 60_000L;
    /**
     * A snoozed entry this close to its deadline is snoozed again during verify, unless the
     * journal uses a fixed deadline.
     */
    private static final long RENEW_BEFORE_MS = 15_000L;
    private final SharedPreferences preferences;
    private final NotificationSystem system;
    private final SessionClock clock;
    private final String ownPackage;

    NotificationProtection(Context context, String database, SessionClock clock, NotificationSystem system) {
        // One journal per database name, so separate databases keep separate hold records.
        preferences = context.getSharedPreferences("catfocus-notifications-" + database, Context.MODE_PRIVATE);
        this.system = system;
        this.clock = clock;
        ownPackage = context.getPackageName();
    }

    private JSONObject read() throws JSONException {
        return new JSONObject(preferences.getString("journal", "{\"entries\":[]}"));
    }

    private void save(JSONObject value) {
        String text = value.toString();
        // Skips the write when the text is unchanged, which keeps the frequent save calls cheap.
        if (text.equals(preferences.getString("journal", ""))) return;
        // commit is synchronous and reports failure; throwing here stops hold before any snooze is
        // requested, because the journal write comes first.
        if (!preferences.edit().putString("journal", text).commit()) {
            throw new IllegalStateException("通知恢复责任保存失败，未请求新的暂缓");
        }
    }

    /**
     * Pending phases mean a release may still be owed; restored, present and absent end an entry's
     * duty.
     */
    private static boolean pending(JSONObject value) {
        String phase = value.optString("phase");
        return phase.equals("requested") || phase.equals("snoozed")
            || phase.equals("failed") || phase.equals("removed");
    }

    /**
     * Counts entries still owing a release; checkStart and synchronize refuse to open a new
     * session while this is above zero.
     */
    private static int pendingCount(JSONObject value) throws JSONException {
        int count = 0;
        JSONArray entries = value.getJSONArray("entries");
        for (int index = 0; index < entries.length(); index++) {
            if (pending(entries.getJSONObject(index))) count++;
        }
        return count;
    }

    /**
     * Scans from the end so the newest entry wins when a key was recorded again after its earlier
     * entry became absent.
     */
    private static JSONObject entry(JSONObject value, String key) throws JSONException {
        JSONArray entries = value.getJSONArray("entries");
        for (int index = entries.length() - 1; index >= 0; index--) {
            if (entries.getJSONObject(index).optString("key").equals(key)) return entries.getJSONObject(index);
        }
        return null;
    }

    private boolean canHold(JSONObject journal, NotificationSystem.Notice source) throws JSONException {
        JSONObject recorded = entry(journal, source.key);
        // A key never seen can always be held; a known key only after its last entry is absent or
        // was seen missing from both platform lists.
        if (recorded == null) return true;
        if (!recorded.optString("phase").equals("absent") && !recorded.optBoolean("observedAbsent")) return false;
        // 同 key 只有在 postTime 变化且与当前活跃通知身份一致时才允许重新记录。
        if (source.postTime == 0L || source.postTime == recorded.optLong("postTime")) return false;
        for (NotificationSystem.Notice active : system.active()) {
            if (active.key.equals(source.key) && active.uid == source.uid
                && active.packageName.equals(source.packageName)
                && active.postTime == source.postTime) return true;
        }
        return false;
    }

    /**
     * Runs before a session starts and does nothing unless the session asks for notification
     * interception; otherwise it throws a user-facing message for the first blocking condition,
     * checked in order: leftover pending entries, support, authorization, connection.
     */
    void checkStart(JSONObject active) throws JSONException {
        if (!active.optBoolean("notificationsRequested")) return;
        if (pendingCount(read()) > 0) throw new IllegalStateException("上一轮原通知仍待系统释放，请先进入故障恢复核实或重试");
        if (!system.supported()) throw new IllegalStateException("本机不支持通知拦截，请在设置中明确关闭该选项后再开始");
        if (!system.authorized()) throw new IllegalStateException("通知拦截尚未授权，请完成通知访问授权，或在设置中明确关闭该选项后再开始");
        if (!system.connected()) throw new IllegalStateException("通知拦截服务尚未连接，请返回权限页重新检查，或在设置中明确关闭该选项后再开始");
    }

    private boolean ready() {
        return system.supported() && system.authorized() && system.connected();
    }

    private static String groupIdentity(NotificationSystem.Notice notice) {
        return notice.packageName + ':' + notice.uid + ':' + notice.group;
    }

    /**
     * A strict countdown keeps one absolute deadline instead of the rolling window, and verify
     * skips near-deadline renewals for it.
     */
    private static boolean fixedDeadline(JSONObject active) {
        return active != null
            && active.optBoolean("strictMode")
            && active.optString("mode").equals("countdown");
    }

    /**
     * Milliseconds left in a countdown, or Long.MAX_VALUE for any other mode. Example: elapsedMs
     * 100000, running with anchorMono 5000 and mono 35000 gives elapsed 130000, so with targetMs
     * 1500000 the result is 1370000. A clock reading before the anchor adds nothing instead of a
     * negative span.
     */
    private long remaining(JSONObject active) {
        if (!active.optString("mode").equals("countdown")) return Long.MAX_VALUE;
        long elapsed = active.optLong("elapsedMs");
        if (active.optString("state").equals("running")) {
            elapsed += Math.max(0L, clock.mono() - active.optLong("anchorMono"));
        }
        return Math.max(0L, active.optLong("targetMs") - elapsed);
    }

    /**
     * Monotonic time at which the current hold should end. Example with mono 10000 and 500000 ms
     * left: a normal session gets 10000 + min(60000, 500000) = 70000, while a strict countdown
     * gets 510000. A paused session uses 60000 as its limit in both cases, so even strict holds
     * roll while paused.
     */
    private long cutoff(JSONObject active) {
        long limit = active.optString("state").equals("paused")
            ? LEASE_MS : remaining(active);
        // 普通阶段只保留 60 秒滚动窗口；严格倒计时保持绝对结束点。
        return clock.mono() + (fixedDeadline(active) ? limit : Math.min(LEASE_MS, limit));
    }

    /**
     * True only while this journal belongs to the given session, is neither withdrawn nor ended,
     * and both it and the session carry the current boot id. The mono check rejects an anchor that
     * lies after now, and remaining > 0 ends control once a countdown has run out.
     */
    private boolean controlling(JSONObject journal, JSONObject active) {
        return active != null && active.optBoolean("notificationsRequested")
            && journal.optString("sessionId").equals(active.optString("id"))
            && !journal.optBoolean("withdrawn") && !journal.optBoolean("ended")
            && journal.optInt("bootId") == clock.boot()
            && active.optInt("bootId") == clock.boot()
            && clock.mono() >= active.optLong("anchorMono")
            && remaining(active) > 0;
    }

    void synchronize(JSONObject active) throws JSONException {
        synchronize(active, null);
    }

    /**
     * changed is a notice the listener just reported, and verify trusts it over the platform lists
     * when deciding exemption.
     */
    private void synchronize(JSONObject active, NotificationSystem.Notice changed) throws JSONException {
        JSONObject journal = read();
        boolean requested = active != null && active.optBoolean("notificationsRequested");
        // A new session is adopted only once the previous journal owes no releases; until then the
        // old journal is kept and nothing is held for the new session.
        if (requested && !journal.optString("sessionId").equals(active.optString("id"))) {
            if (pendingCount(journal) > 0) {
                save(journal);
                return;
            }
            // The fresh journal starts with no entries and copies the session's boot id and
            // strictness for later control checks.
            journal = new JSONObject().put("entries", new JSONArray())
                .put("sessionId", active.optString("id"))
                .put("bootId", active.optInt("bootId"))
                .put("withdrawn", false)
                .put("fixedDeadline", fixedDeadline(active));
            save(journal);
        }
        // ended is never cleared here, so this journal cannot control again; only a new session id
        // starts a fresh journal.
        if (!requested || !journal.optString("sessionId").equals(active.optString("id"))) journal.put("ended", true);
        boolean controlling = controlling(journal, active);
        if (controlling) {
            // Stores the deadline twice: as monotonic time for the checks here, and as wall-clock
            // time for observe, found by adding the gap between cutoff and now to the current
            // epoch.
            journal.put("deadlineMono", cutoff(active)).put("deadlineEpoch", clock.epoch() + cutoff(active) - clock.mono());
        }
        // Reconciles entries before any new holds, so renewals and exemptions use the deadline
        // just stored.
        verify(journal, controlling, changed);
        save(journal);
        // Without control, every pending entry is asked to come back.
        if (!controlling) {
            release(journal);
            return;
        }
        // The journal is already saved, so a listener that is not ready only postpones new holds.
        if (!ready()) return;
        try {
            List<NotificationSystem.Notice> activeNotices = system.active();
            // Collects the package:uid:group identities of groups that contain a necessary notice.
            Set<String> necessaryGroups = new HashSet<>();
            for (NotificationSystem.Notice notice : activeNotices) {
                if (notice.necessary && !notice.group.isEmpty()) necessaryGroups.add(groupIdentity(notice));
            }
            for (NotificationSystem.Notice notice : activeNotices) {
                // 含有必要通知的组整体跳过。
                if (!notice.group.isEmpty() && necessaryGroups.contains(groupIdentity(notice))) continue;
                hold(journal, active, notice);
            }
        } catch (RuntimeException exception) {
            // A platform failure goes into the journal's error field, which observe reports as the
            // failed phase, instead of reaching the caller.
            save(journal.put("error", exception.getClass().getSimpleName()));
        }
    }

    /**
     * Listener entry point for a newly posted notice.
     */
    void posted(JSONObject active, NotificationSystem.Notice notice) throws JSONException {
        JSONObject journal = read();
        JSONObject already = entry(journal, notice.key);
        if (already != null) {
            // 已记录的 key 再次发布时，以该通知为准重新同步。
            synchronize(active, notice);
            return;
        }
        if (!controlling(journal, active) || !ready()) return;
        // Syncs first so the session and deadline are current; the journal is read again because
        // synchronize saved its own copy and may already have held this notice.
        synchronize(active);
        journal = read();
        if (entry(journal, notice.key) == null) hold(journal, active, notice);
    }

    /**
     * Records and snoozes one notice together with the holdable members of its group.
     */
    private void hold(JSONObject journal, JSONObject active, NotificationSystem.Notice notice) throws JSONException {
        if (!canHold(journal, notice)) return;
        // The app's own package is always in the whitelist handed to NotificationPolicy, along
        // with any packages under the session's protection.whitelist.
        Set<String> whitelist = new HashSet<>();
        whitelist.add(ownPackage);
        JSONObject protection = active.optJSONObject("protection");
        JSONArray packages = protection == null ? null : protection.optJSONArray("whitelist");
        if (packages != null) for (int index = 0; index < packages.length(); index++) whitelist.add(packages.optString(index));
        // NotificationPolicy picks the snooze length from the notice, whitelist, deadline and
        // readiness; a zero result leaves the notice unheld.
        long duration = NotificationPolicy.duration(notice, whitelist,
            journal.optLong("deadlineMono"), clock.mono(), ready());
        if (duration == 0L) return;
        List<NotificationSystem.Notice> targets = new ArrayList<>();
        targets.add(notice);
        if (!notice.group.isEmpty()) {
            // 同组任一通知为必要通知时整组不暂缓；其余可暂缓的同组通知一起记录。
            for (NotificationSystem.Notice member : system.active()) {
                if (!member.group.equals(notice.group) || !member.packageName.equals(notice.packageName)
                    || member.uid != notice.uid) {
                    continue;
                }
                // One necessary member cancels the whole hold before anything is written.
                if (member.necessary) return;
                if (!member.key.equals(notice.key) && canHold(journal, member)) targets.add(member);
            }
        }
        // Entries are written and saved before any snooze call, so a crash leaves them pending and
        // a later release still finds them.
        for (NotificationSystem.Notice target : targets) {
            journal.getJSONArray("entries").put(new JSONObject().put("key", target.key)
                .put("package", target.packageName).put("uid", target.uid).put("group", target.group)
                .put("postTime", target.postTime).put("phase", "requested")
                .put("requestMono", clock.mono()).put("deadlineMono", journal.optLong("deadlineMono")));
        }
        save(journal);
        try {
            // The posted notice gets the policy duration. Group members still active get the time
            // left until the journal deadline, at least 1 ms, so the request is never zero or
            // negative.
            system.snooze(notice.key, duration);
            for (NotificationSystem.Notice overlap : system.active()) {
                for (NotificationSystem.Notice target : targets) {
                    if (overlap.key.equals(target.key) && !overlap.key.equals(notice.key)) {
                        system.snooze(target.key, Math.max(1L, journal.optLong("deadlineMono") - clock.mono()));
                    }
                }
            }
            // Reads the platform lists again so entries the platform now reports as snoozed move
            // to that phase at once.
            verify(journal, true);
            save(journal);
        } catch (RuntimeException exception) {
            // Only the triggering notice is marked failed; other group entries keep their phase
            // until verify observes them.
            entry(journal, notice.key).put("phase", "failed");
            save(journal.put("error", exception.getClass().getSimpleName()));
        }
    }

    /**
     * Listener callback for a removed notice. A click on a notice that was seen held counts as
     * restored, and a removal flagged as snoozed confirms the hold. Any other removal leaves the
     * entry pending as removed. Keys without a pending entry are ignored.
     */
    void removed(String key, boolean snoozed, boolean clicked) throws JSONException {
        JSONObject journal = read();
        JSONObject entry = entry(journal, key);
        if (entry == null || !pending(entry)) return;
        if (clicked && entry.optBoolean("observedHeld")) {
            entry.put("phase", "restored").put("observedMono", clock.mono());
        } else if (snoozed) {
            entry.put("observedHeld", true).put("phase", "snoozed");
        } else {
            entry.put("phase", "removed");
        }
        save(journal);
    }

    private void verify(JSONObject journal, boolean controlling) throws JSONException {
        verify(journal, controlling, null);
    }

    /**
     * Brings every entry in line with what the platform reports now, and renews, releases or
     * closes pending ones. Nothing changes while the listener is not ready, so entries keep their
     * phase until it reconnects.
     */
    private void verify(JSONObject journal, boolean controlling,
                        NotificationSystem.Notice trustedChanged) throws JSONException {
        if (!ready()) return;
        try {
            Map<String, NotificationSystem.Notice> active = new HashMap<>();
            Map<String, NotificationSystem.Notice> snoozed = new HashMap<>();
            for (NotificationSystem.Notice notice : system.active()) active.put(notice.key, notice);
            for (NotificationSystem.Notice notice : system.snoozed()) snoozed.put(notice.key, notice);
            // Clears the last error first, so a successful pass removes a stale failure from
            // observe.
            journal.remove("error");
            JSONArray entries = journal.getJSONArray("entries");
            for (int index = 0; index < entries.length(); index++) {
                JSONObject entry = entries.getJSONObject(index);
                String key = entry.optString("key");
                if (!pending(entry)) {
                    if (!active.containsKey(key) && !snoozed.containsKey(key)) {
                        // A finished entry learns that its key has left the platform, which lets
                        // canHold accept the same key again.
                        entry.put("observedAbsent", true);
                    }
                    continue;
                }
                NotificationSystem.Notice observed = active.containsKey(key) ? active.get(key) : snoozed.get(key);
                // Updates postTime from the platform so a later repost is compared with the
                // current post.
                if (observed != null && observed.postTime != 0L) entry.put("postTime", observed.postTime);
                NotificationSystem.Notice seen = trustedChanged != null && trustedChanged.key.equals(key)
                    ? trustedChanged : active.containsKey(key) ? active.get(key) : snoozed.get(key);
                // The exempt flag is never cleared here, so from then on the entry is released
                // rather than renewed.
                if (seen != null && seen.necessary) entry.put("exempt", true);
                if (snoozed.containsKey(key)) {
                    entry.put("observedHeld", true).put("phase", "snoozed");
                    // Exempt held entries are released while control lasts. Others are renewed
                    // only near the deadline: with deadlineMono 70000 and mono 56000, the 14000 ms
                    // left fall within RENEW_BEFORE_MS.
                    if (controlling && entry.optBoolean("exempt")) releaseEntry(journal, entry);
                    else if (controlling && !journal.optBoolean("fixedDeadline")
                        && entry.optLong("deadlineMono") - clock.mono() <= RENEW_BEFORE_MS) {
                        renew(journal, entry);
                    }
                } else if (active.containsKey(key)) {
                    // 控制期间重新暂缓；否则按是否曾被暂缓记为已恢复或仍在显示。
                    if (controlling && !entry.optBoolean("exempt")) {
                        renew(journal, entry);
                    } else {
                        entry.put("phase", entry.optBoolean("observedHeld") ? "restored" : "present")
                            .put("observedMono", clock.mono());
                    }
                } else if (!entry.optBoolean("releaseRequested")
                    || clock.mono() - entry.optLong("releaseRequestMono") >= 2_000L) {
                    // For a key in neither list, a release asked for less than 2 s ago is given
                    // time to take effect. Otherwise the entry becomes absent once a hold was
                    // seen, 2 s have passed since the request, or the device has rebooted; before
                    // that the platform may not have applied the snooze yet.
                    if (entry.optBoolean("observedHeld") || clock.mono() - entry.optLong("requestMono") >= 2_000L
                        || journal.optInt("bootId") != clock.boot()) entry.put("phase", "absent");
                }
            }
        } catch (RuntimeException exception) {
            journal.put("error", exception.getClass().getSimpleName());
        }
    }

    /**
     * Snoozes an entry again until the journal deadline; nothing happens once that deadline has
     * passed.
     */
    private void renew(JSONObject journal, JSONObject entry) throws JSONException {
        long remaining = journal.optLong("deadlineMono") - clock.mono();
        if (remaining <= 0) return;
        entry.put("phase", "requested").put("requestMono", clock.mono())
            .put("deadlineMono", journal.optLong("deadlineMono"));
        // Saved before the snooze call, for the same crash reason as in hold.
        save(journal);
        system.snooze(entry.optString("key"), remaining);
        // Confirms the hold at once if the platform already lists the key as snoozed.
        for (NotificationSystem.Notice held : system.snoozed()) {
            if (held.key.equals(entry.optString("key"))) entry.put("observedHeld", true).put("phase", "snoozed");
        }
    }

    /**
     * Does nothing while not ready, leaving pending entries for a later call.
     */
    private void release(JSONObject journal) throws JSONException {
        if (!ready()) return;
        JSONArray entries = journal.getJSONArray("entries");
        for (int index = 0; index < entries.length(); index++) {
            releaseEntry(journal, entries.getJSONObject(index));
        }
    }

    /**
     * Asks the platform to end one pending hold by snoozing it again for only 1 ms.
     */
    private void releaseEntry(JSONObject journal, JSONObject entry) throws JSONException {
        if (!pending(entry)) return;
        // Repeat requests within 5 s are skipped so frequent syncs do not flood the platform.
        if (entry.optBoolean("releaseRequested")
            && clock.mono() - entry.optLong("releaseRequestMono") < 5_000L) return;
        entry.put("releaseRequested", true).put("releaseFailed", false)
            .put("releaseRequestMono", clock.mono());
        save(journal);
        try {
            system.snooze(entry.optString("key"), 1L);
        } catch (RuntimeException exception) {
            // On failure the request flag is cleared so the next pass retries at once, and
            // releaseFailed is the flag observe counts.
            entry.put("releaseRequested", false).put("releaseFailed", true).put("phase", "failed");
            journal.put("error", exception.getClass().getSimpleName());
        }
        save(journal);
    }

    /**
     * Withdraws interception for fault recovery, then requests release of anything still held.
     */
    JSONObject restore(JSONObject repairSession) throws JSONException {
        JSONObject journal = read();
        // An empty journal takes the repair session's id so observe and recoveryStep can report
        // it.
        if (repairSession != null && repairSession.optBoolean("notificationsRequested")
            && journal.optString("sessionId").isEmpty()) journal.put("sessionId", repairSession.optString("id"));
        // withdrawn is saved before anything else, which makes controlling false for every later
        // call on this journal.
        save(journal.put("withdrawn", true));
        verify(journal, false);
        save(journal);
        // 撤回后请求系统释放仍被暂缓的通知。
        release(journal);
        return observe(repairSession);
    }


    /**
     * Builds the recovery step for the current journal, or null when no session was ever recorded.
     * While releases are owed the status is failed if any release request failed and limited
     * otherwise; with none owed it is active while controlling and restored after.
     */
    JSONObject recoveryStep(JSONObject session) throws JSONException {
        JSONObject journal = read();
        if (journal.optString("sessionId").isEmpty()) return null;
        JSONObject status = observe(session);
        boolean controlling = controlling(journal, session);
        int pending = pendingCount(journal);
        return new JSONObject()
            .put("sessionId", journal.optString("sessionId"))
            .put("capability", "notificationInterception")
            .put("title", "原应用通知暂缓")
            .put("withdrawn", journal.optBoolean("withdrawn"))
            .put("status", pending > 0 ? status.optInt("releaseFailedCount") > 0 ? "failed" : "limited"
                : controlling ? "active" : "restored")
            .put("reason", pending > 0
                ? journal.optBoolean("withdrawn")
                    ? "已停止新拦截；原通知释放请求与失败分别保留，只有系统确认原通知再次出现才记为恢复。可重试；断连时等待授权、重连或有限租期结束后核实"
                    : "撤销将停止新拦截，并对系统仍持有的原通知请求立即改期释放；请求不等于已恢复，计时和严格约束保留"
                : controlling ? "停止本轮通知拦截；计时和严格约束保留" : status.optString("reason"));

    }

    /**
     * Summarizes journal and platform state for display. The phase is chosen in order:
     * unsupported, withdrawn, missing permission or connection for a requesting session, a
     * recorded or platform failure, then holding, requested or ready while controlling, and
     * release_pending, released or off otherwise. A controlling journal with one snoozed entry and
     * no error reports holding.
     */
    JSONObject observe(JSONObject session) throws JSONException {
        JSONObject journal = read();
        boolean requested = session != null && session.optBoolean("notificationsRequested");
        int pending = pendingCount(journal);
        int restored = 0, absent = 0, present = 0, snoozed = 0, releasePending = 0, releaseFailed = 0;
        JSONArray entries = journal.getJSONArray("entries");
        for (int index = 0; index < entries.length(); index++) {
            JSONObject entry = entries.getJSONObject(index);
            String phase = entry.optString("phase");
            if (pending(entry) && entry.optBoolean("releaseRequested")) releasePending++;
            if (pending(entry) && entry.optBoolean("releaseFailed")) releaseFailed++;
            if (phase.equals("restored")) restored++;
            if (phase.equals("absent")) absent++;
            if (phase.equals("present")) present++;
            if (phase.equals("snoozed")) snoozed++;
        }
        boolean controlling = controlling(journal, session);
        boolean supported = system.supported();
        boolean authorized = system.authorized();
        boolean connected = system.connected();
        // A journal error takes priority over the platform's failure text.
        String failure = journal.optString("error", system.failure());
        String phase = !supported ? "unsupported" : journal.optBoolean("withdrawn") ? "withdrawn"
            : requested && !authorized ? "permission_required"
            : requested && !connected ? "disconnected"
            : !failure.isEmpty() ? "failed" : controlling
            ? snoozed > 0 ? "holding" : pending > 0 ? "requested" : "ready"
            : pending > 0 ? "release_pending" : entries.length() > 0 ? "released" : "off";
        // leaseDurationMs is 0 for a fixed deadline, since such holds do not roll.
        return new JSONObject().put("supported", supported).put("authorized", authorized)
            .put("connected", connected).put("requested", requested).put("phase", phase)
            .put("active", controlling && authorized && connected && failure.isEmpty())
            .put("sessionId", journal.optString("sessionId"))
            .put("deadlineEpoch", journal.optLong("deadlineEpoch"))
            .put("pendingCount", pending).put("restoredCount", restored)
            .put("absentCount", absent).put("presentCount", present)
            .put("snoozedCount", snoozed).put("releaseRequestedCount", releasePending)
            .put("releaseFailedCount", releaseFailed)
            .put("leaseDurationMs", journal.optBoolean("fixedDeadline") ? 0 : LEASE_MS)
            .put("recoveryPending", pending > 0).put("error", failure)
            .put("reason", "原通知与点击动作始终由 Android 保留。普通专注、暂停、正计时和普通锁机使用最长 60 秒的滚动暂缓；监听失联会让有限租期到期。结束、休息或故障恢复会请求立即改期释放，实际恢复需由系统核实；不同系统可能受限。");
    }
}
