/*
 * Checks the phone-level protections a countdown session applies, through the CatFocus bridge.
 * These are a do-not-disturb automatic zen rule, snoozing of other apps' notifications, hiding
 * this app's task from recents, and disabling the launcher alias. Each test also checks that the
 * protection is withdrawn at finish or left alone once the user changes it. Two shadows stand in
 * for the system: HostListener keeps snoozed notices and requested durations in static
 * collections, and HostTask mirrors the recents exclusion into the task's base intent. setUp
 * clears the listener's static field and these collections, grants notification permission and
 * starts MainActivity. countdown() gives every start a new session id.
 */
package com.zallerio.focus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.AutomaticZenRule;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.Condition;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowNotificationListenerService;

/** The protections a session applies to the phone's own state and withdraws. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SystemProtectionTest.HostListener.class, SystemProtectionTest.HostTask.class})
public class SystemProtectionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    // Counts startFocus requests so each countdown gets its own id: f1, f2, and so on.
    private int sessions;

    /** The system's part in snoozing: a snoozed notice leaves the active list; a 1 ms snooze reposts it. */
    @Implements(NotificationListenerService.class)
    public static class HostListener extends ShadowNotificationListenerService {
        /**
         * Static because Robolectric creates a shadow per listener instance; setUp clears it.
         * Insertion order lets a test compare the list of snoozed keys directly.
         */
        static final Map<String, StatusBarNotification> snoozed = new LinkedHashMap<>();
        /**
         * Every requested snooze duration in call order; tests read the 60,000 ms lease and the 1
         * ms release from here.
         */
        static final List<Long> requests = new ArrayList<>();

        @Implementation
        protected void snoozeNotification(String key, long durationMs) {
            requests.add(durationMs);
            // A key already snoozed is only reposted for a duration of 1 ms or less; a longer
            // request is a renewal and leaves it snoozed.
            if (snoozed.containsKey(key)) {
                if (durationMs <= 1) addActiveNotification(snoozed.remove(key));
                return;
            }
            // Otherwise the matching active notice is cancelled and kept aside; a key with no
            // active notice is ignored.
            for (StatusBarNotification item : getActiveNotifications(null, 0))
                if (item.getKey().equals(key)) { cancelNotification(key); snoozed.put(key, item); }
        }

        @Implementation
        protected StatusBarNotification[] getSnoozedNotifications() {
            return snoozed.values().toArray(new StatusBarNotification[0]);
        }
    }

    /** The system's part in excluding a task: the flag shows in the task's base intent. */
    @Implements(ActivityManager.AppTask.class)
    public static class HostTask extends ShadowAppTask {
        @Implementation
        @Override
        protected void setExcludeFromRecents(boolean value) {
            // After the shadow records the value, the exclude flag is set or cleared on the base
            // intent. Tests hold the same RecentTaskInfo object, so they can read the flag from
            // it.
            super.setExcludeFromRecents(value);
            Intent base = getTaskInfo().baseIntent;
            base.setFlags(value ? base.getFlags() | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    : base.getFlags() & ~Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        }
    }

    @Before
    public void setUp() throws Exception {
        Bridged.freshProcess();
        // A listener left in this static field by an earlier test would otherwise still be seen.
        Field listener = FocusNotificationListener.class.getDeclaredField("listener");
        listener.setAccessible(true);
        listener.set(null, null);
        HostListener.snoozed.clear();
        HostListener.requests.clear();
        // Granted by default; the recents test denies it once to show the refusal.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity = Bridged.start().get();
    }

    private JSONObject call(String method, String json) throws Exception {
        // Unlike StudyModeTest, no looper idle follows a call; idle() is called where posted work
        // must run.
        return Bridged.resolve(activity, "CatFocus", method, json);
    }

    private String refusal(String method, String json) throws Exception {
        return Bridged.call(activity, "CatFocus", method, json).error;
    }

    /** Saves the protection preferences as the web layer does. */
    private void prefer(String protection) throws Exception {
        // Wraps the given protection object as the web layer's saveData payload.
        call("saveData", "{\"data\":{\"preferences\":{\"protection\":" + protection + "}}}");
    }

    /** A 25-minute countdown as the web layer starts it; each session has its own id. */
    private String countdown() {
        // Pre-increment makes the first id f1; 1500000 ms is a 25-minute countdown.
        return "{\"id\":\"f" + ++sessions + "\",\"itemId\":\"i\",\"themeId\":\"t\",\"title\":\"读书\",\"themeName\":\"学习\","
                + "\"color\":\"#123456\",\"mode\":\"countdown\",\"targetMs\":1500000,\"timeZone\":\"Asia/Shanghai\"}";
    }

    private JSONObject focus(String action) throws Exception {
        // "finish" ends the session; "read" only reads it, which also gives the session a chance
        // to notice changes.
        return call("focusAction", "{\"action\":\"" + action + "\"}");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dndRuleActivatedForTheSessionAndWithdrawnAtEndOrFromItsDialog() throws Exception {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        prefer("{\"dnd\":true}");
        // Without policy access the start is refused and nothing runs.
        assertTrue(refusal("startFocus", countdown()).startsWith("声音免打扰辅助尚未授权"));
        // A null owner shows the refused start left no session behind.
        assertTrue(call("observeControl", "{}").isNull("owner"));
        shadowOf(manager).setNotificationPolicyAccessGranted(true);

        call("startFocus", countdown());
        // Exactly one rule appears; its configuration activity is DndRuleActivity and its
        // condition is STATE_TRUE.
        Map<String, AutomaticZenRule> rules = manager.getAutomaticZenRules();
        assertEquals(1, rules.size());
        String id = rules.keySet().iterator().next();
        assertEquals(new ComponentName(app, DndRuleActivity.class), rules.get(id).getConfigurationActivity());
        assertEquals(Condition.STATE_TRUE, manager.getAutomaticZenRuleState(id));
        assertEquals("active", call("getDndStatus", "{}").getString("phase"));
        focus("finish");
        // Finishing deletes the rule again.
        assertTrue(manager.getAutomaticZenRules().isEmpty());

        // The rule's own dialog withdraws it mid-session; the session goes on without it.
        call("startFocus", countdown());
        assertEquals(1, manager.getAutomaticZenRules().size());
        // Opening the rule's configuration activity shows a dialog; neutral leads to a
        // confirmation whose positive button withdraws the rule.
        Robolectric.buildActivity(DndRuleActivity.class).setup();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(manager.getAutomaticZenRules().isEmpty());
        assertTrue(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString()
                .startsWith("小猫声音规则已撤销"));
        assertEquals("running", focus("read").getJSONObject("session").getString("state"));
        // Reading the still-running session does not bring the rule back, and its phase stays
        // withdrawn.
        assertTrue(manager.getAutomaticZenRules().isEmpty());
        assertEquals("withdrawn", call("getDndStatus", "{}").getString("phase"));
    }

    @Test
    public void dndRuleChangedByTheUserIsKeptAndHoldsBackTheNextRound() throws Exception {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        shadowOf(manager).setNotificationPolicyAccessGranted(true);
        prefer("{\"dnd\":true}");
        call("startFocus", countdown());
        String id = manager.getAutomaticZenRules().keySet().iterator().next();
        AutomaticZenRule rule = manager.getAutomaticZenRule(id);
        // Renaming through NotificationManager stands for the user changing the rule.
        rule.setName("我的勿扰");
        manager.updateAutomaticZenRule(id, rule);
        focus("finish");
        // Finishing leaves the changed rule in place rather than deleting it.
        assertEquals("我的勿扰", manager.getAutomaticZenRule(id).getName());
        JSONObject status = call("getDndStatus", "{}");
        assertEquals("restoration_failed", status.getString("phase"));
        assertTrue(status.getBoolean("recoveryPending"));
        // The pending recovery blocks the next start.
        assertTrue(refusal("startFocus", countdown()).startsWith("上一轮声音规则仍有待恢复项目"));
    }

    /** The framework's part: the notice joins the active list and the listener hears of it. */
    private StatusBarNotification post(FocusNotificationListener listener, String pkg, int id,
                                       Notification.Builder notice) {
        // The uid is 10,000 + id. The notice is added to the shadow's active list before the
        // listener hears of it, because snoozeNotification looks up the key among active notices.
        StatusBarNotification item = new StatusBarNotification(pkg, pkg, id, null, 10_000 + id, 0,
                notice.setContentTitle("消息").build(), Process.myUserHandle(), null, System.currentTimeMillis());
        ((HostListener) Shadow.extract(listener)).addActiveNotification(item);
        listener.onNotificationPosted(item);
        return item;
    }

    @Test
    public void otherAppsNoticeSnoozedWithLeaseNecessaryKeptAndEndReleases() throws Exception {
        // Listing the listener in enabled_notification_listeners marks it as enabled for the code
        // under test.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, FocusNotificationListener.class).flattenToString());
        FocusNotificationListener listener = Robolectric.buildService(FocusNotificationListener.class).create().get();
        listener.onListenerConnected();
        prefer("{\"interceptNotifications\":true,\"globalWhitelist\":[\"com.example.mail\"]}");
        call("startFocus", countdown());

        StatusBarNotification chat = post(listener, "com.example.chat", 7, new Notification.Builder(app, "c"));
        // Necessary notices stay (a call, an ongoing one), and so do the whitelist's.
        post(listener, "com.example.voip", 8, new Notification.Builder(app, "c").setCategory(Notification.CATEGORY_CALL));
        post(listener, "com.example.maps", 9, new Notification.Builder(app, "c").setOngoing(true));
        post(listener, "com.example.mail", 10, new Notification.Builder(app, "c"));
        // Only the chat notice is snoozed, with one 60-second lease; the call, the ongoing notice
        // and the whitelisted mail stay.
        assertEquals(List.of(chat.getKey()), new ArrayList<>(HostListener.snoozed.keySet()));
        assertEquals(List.of(60_000L), HostListener.requests);
        JSONObject status = call("getNotificationStatus", "{}");
        assertEquals("holding", status.getString("phase"));
        assertEquals(1, status.getInt("snoozedCount"));
        // The listener's own round renews the lease while the session runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        // A second 60-second request within 45 s renews the lease before it runs out.
        assertEquals(List.of(60_000L, 60_000L), HostListener.requests);
        assertEquals(List.of(chat.getKey()), new ArrayList<>(HostListener.snoozed.keySet()));

        focus("finish");
        assertTrue(HostListener.snoozed.isEmpty());
        // Finishing releases with a 1 ms snooze, which reposts the notice in the shadow.
        assertEquals(1L, (long) HostListener.requests.get(2));
        // The release counts as pending until the listener hears of the reposted notice, which
        // then raises restoredCount to 1.
        assertEquals("release_pending", call("getNotificationStatus", "{}").getString("phase"));
        listener.onNotificationPosted(chat);
        status = call("getNotificationStatus", "{}");
        assertEquals(1, status.getInt("restoredCount"));
    }

    @Test
    public void ownTaskExcludedFromRecentsDuringTheSessionAndRestoredAfter() throws Exception {
        // The task's base intent names LauncherAlias rather than MainActivity; it must still be
        // treated as this app's task.
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        info.persistentId = 5;
        // The launcher starts the task through the alias; it is still this app's main task.
        info.baseIntent = new Intent(Intent.ACTION_MAIN).setComponent(
                new ComponentName(app.getPackageName(), "com.zallerio.focus.LauncherAlias"));
        ((ShadowAppTask) Shadow.extract(task)).setTaskInfo(info);
        shadowOf(app.getSystemService(ActivityManager.class)).setAppTasks(Collections.singletonList(task));
        prefer("{\"enhancements\":[\"recentTasksHidden\"]}");
        // Without notifications there is no recovery entry, so the card is not hidden.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // With notification permission denied, the start is refused before anything is hidden.
        assertTrue(refusal("startFocus", countdown()).startsWith("请先开启小猫通知"));
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        call("startFocus", countdown());
        // The flag is read from the base intent, where HostTask mirrors it.
        assertTrue((info.baseIntent.getFlags() & Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS) != 0);
        assertTrue(call("getRecentTasksStatus", "{}").getBoolean("active"));
        focus("finish");
        assertEquals(0, info.baseIntent.getFlags() & Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        assertEquals("restored", call("getRecentTasksStatus", "{}").getString("phase"));

        // A card the user shows again mid-session stays shown for the rest of that round.
        call("startFocus", countdown());
        // Clearing the exclusion through the task stands for the user showing the card again.
        task.setExcludeFromRecents(false);
        focus("read");
        assertEquals(0, info.baseIntent.getFlags() & Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // The read leaves the card shown and reports the protection as withdrawn.
        assertEquals("withdrawn", call("getRecentTasksStatus", "{}").getString("phase"));
    }

    @Test
    public void launcherAliasDisabledDuringTheSessionRestoredAfterAndOnUpdate() throws Exception {
        PackageManager packages = app.getPackageManager();
        // The alias component whose enabled state the launcher-icon protection switches.
        ComponentName alias = new ComponentName(app.getPackageName(), "com.zallerio.focus.LauncherAlias");
        prefer("{\"enhancements\":[\"launcherIconHidden\"]}");
        call("startFocus", countdown());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packages.getComponentEnabledSetting(alias));
        assertTrue(call("getLauncherStatus", "{}").getBoolean("active"));
        focus("finish");
        // The restore returns the alias to DEFAULT, not ENABLED.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, packages.getComponentEnabledSetting(alias));
        assertEquals("restored", call("getLauncherStatus", "{}").getString("phase"));

        // An update arriving mid-session brings the icon back, and this round does not hide it again.
        call("startFocus", countdown());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packages.getComponentEnabledSetting(alias));
        // The package-replaced broadcast stands for an app update arriving mid-session.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        idle();
        // Joins any thread named cat-focus-reminder for up to 20 s, so work running on it finishes
        // before the alias is checked.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals("cat-focus-reminder")) thread.join(20_000);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, packages.getComponentEnabledSetting(alias));
        focus("read");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, packages.getComponentEnabledSetting(alias));
        // The read does not disable the alias again, and the protection is no longer active for
        // this round.
        assertFalse(call("getLauncherStatus", "{}").getBoolean("active"));
    }
}
