/*
 * Drives focus sessions, rest, the ongoing status notification and control observation through the
 * CatFocus plugin. Robolectric's ShadowSystemClock moves the clock, and the tests fire alarms by
 * hand. The static helpers build focus payloads, call methods or collect refusals through Bridged,
 * and find alarms and notices; DataJobsTest and ReminderJobsTest reuse them. Alarm receivers
 * finish on their own thread, so tests wait with until for the notification that shows the work is
 * done.
 */
package com.zallerio.focus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystemClock;

/** Focus, rest, the focus status notification and control status, through the CatFocus plugin. */
@RunWith(RobolectricTestRunner.class)
public class FocusJobsTest {
    /**
     * Shared action payloads: finish has no confirmation, and read is used to fetch the current
     * session and record.
     */
    static final String FINISH = "{\"action\":\"finish\"}", READ = "{\"action\":\"read\"}";
    private MainActivity app;

    @Before
    public void setUp() throws Exception {
        Bridged.freshProcess();
        // Notification permission is granted before the activity starts so the notices these tests
        // look up can be posted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        app = Bridged.start().get();
    }

    // Compact helpers, also used by the other test classes.
    static String focus(String id, String mode, long targetMs) {
        // Builds a startFocus payload with a fixed item, theme, colour and time zone, varying only
        // id, mode and targetMs. The JSON has one closing brace, so callers add fields by
        // replacing it.
        return "{\"id\":\"" + id + "\",\"itemId\":\"i\",\"themeId\":\"t\",\"title\":\"读书\",\"themeName\":\"学习\","
                + "\"color\":\"#123456\",\"mode\":\"" + mode + "\",\"targetMs\":" + targetMs + ",\"timeZone\":\"Asia/Shanghai\"}";
    }

    static JSONObject call(MainActivity app, String method, String json) throws Exception {
        return Bridged.resolve(app, "CatFocus", method, json);
    }

    /**
     * Returns only the rejection message. A call that resolves gives null here, so an equality
     * check on the message fails.
     */
    static String refusal(MainActivity app, String method, String json) throws Exception {
        return Bridged.call(app, "CatFocus", method, json).error;
    }

    /**
     * Moves Robolectric's simulated clock, which drives the SystemClock.elapsedRealtime values
     * that alarm trigger times are checked against.
     */
    static void advance(long ms) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
    }

    static ShadowNotificationManager notices() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
    }

    /**
     * Returns the first scheduled alarm whose PendingIntent holds an intent with this action, and
     * fails if none does.
     */
    static ScheduledAlarm alarm(String action) {
        for (ScheduledAlarm alarm : shadowOf(alarms()).getScheduledAlarms())
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) return alarm;
        throw new AssertionError("no alarm for " + action);
    }

    static AlarmManager alarms() {
        return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
    }

    /** Waits for work on ReminderReceiver's own thread. */
    static void until(Callable<Boolean> condition) throws Exception {
        // Polls with the main looper idled between checks so posted work completes, failing after
        // 10 seconds of real time.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("condition never held");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    private JSONObject call(String method, String json) throws Exception {
        return call(app, method, json);
    }

    private String refusal(String method, String json) throws Exception {
        return refusal(app, method, json);
    }

    @Test
    public void countdownThroughTheBridgeEndsInLoadDataWithItsSegments() throws Exception {
        call("saveData", "{\"data\":{\"schemaVersion\":1,\"preferences\":{\"sound\":false}}}");
        JSONObject data = call("loadData", "{}").getJSONObject("data");
        assertFalse(data.getJSONObject("preferences").getBoolean("sound"));
        assertEquals(0, data.getJSONArray("records").length());
        // A zero target is refused before any session exists.
        assertEquals("计时参数无效", refusal("startFocus", focus("zero", "countdown", 0)));

        assertEquals("running", call("startFocus", focus("f", "countdown", 60_000)).getJSONObject("session").getString("state"));
        advance(10_000);
        JSONObject paused = call("focusAction", "{\"action\":\"pause\"}");
        assertEquals("paused", paused.getJSONObject("session").getString("state"));
        // Elapsed time counts only running time, so 10 s in, the paused session reports 10000.
        assertEquals(10_000, paused.getLong("elapsedMs"));
        advance(5_000);
        call("focusAction", "{\"action\":\"resume\"}");
        advance(7_000);
        // Finishing a 60 s countdown after 17 s of running time records it as early.
        call("focusAction", FINISH);

        JSONArray records = call("loadData", "{}").getJSONObject("data").getJSONArray("records");
        assertEquals(1, records.length());
        JSONObject record = records.getJSONObject(0);
        assertEquals("f", record.getString("id"));
        assertEquals("early", record.getString("status"));
        // Trace: 10 s running, 5 s paused and 7 s running give durationMs 10000 + 7000 = 17000 and
        // pausedMs 5000, with one segment for each running stretch.
        assertEquals(17_000, record.getLong("durationMs"));
        assertEquals(5_000, record.getLong("pausedMs"));
        JSONArray segments = record.getJSONArray("segments");
        assertEquals(2, segments.length());
        for (int i = 0; i < 2; i++)
            assertEquals(i == 0 ? 10_000 : 7_000, segments.getJSONObject(i).getLong("end") - segments.getJSONObject(i).getLong("start"));
    }

    @Test
    public void stopwatchFinishIsCompletedAndStrictCountdownIsConfirmedThenRefusesPause() throws Exception {
        // The saved preference protection.strict turns on strict mode for countdowns started
        // afterwards.
        call("saveData", "{\"data\":{\"schemaVersion\":1,\"preferences\":{\"protection\":{\"strict\":true}}}}");
        // Strict applies to countdowns only, so the stopwatch starts without confirmation.
        call("startFocus", focus("s", "stopwatch", 60_000));
        advance(90_000);
        JSONObject record = call("focusAction", FINISH).getJSONObject("record");
        assertEquals("completed", record.getString("status"));
        // A stopwatch is not cut at its targetMs: 90 s against a 60 s target is stored as
        // completed with 90000 ms.
        assertEquals(90_000, record.getLong("durationMs"));
        // Rest is left through restAction before the strict countdown starts.
        call("restAction", "{\"action\":\"exit\"}");

        String strict = focus("c", "countdown", 60_000);
        assertTrue(refusal("startFocus", strict).startsWith("请先确认严格倒计时"));
        // The same payload with confirmed true starts, and the session reports strict mode.
        assertTrue(call("startFocus", strict.replace("}", ",\"confirmed\":true}")).getJSONObject("session").getBoolean("strictMode"));
        advance(1_000);
        // Strict mode refuses pause, and the session stays running afterwards.
        assertTrue(refusal("focusAction", "{\"action\":\"pause\"}").startsWith("严格倒计时不能暂停"));
        assertEquals("running", call("focusAction", READ).getJSONObject("session").getString("state"));
    }

    @Test
    public void restStartsOnlyForTheLastFocusAndItsAlarmEndsIt() throws Exception {
        for (String id : new String[] {"a", "b"}) {
            call("startFocus", focus(id, "countdown", 60_000));
            advance(20_000);
            assertEquals("early", call("focusAction", FINISH).getJSONObject("record").getString("status"));
        }
        // Rest is offered only for the most recent focus record, so asking for a is refused while
        // b starts.
        assertEquals("没有可用于休息的专注记录", refusal("startRest", "{\"id\":\"a\"}"));
        JSONObject rest = call("startRest", "{\"id\":\"b\"}");
        assertEquals("running", rest.getJSONObject("session").getString("state"));
        assertEquals(RestEngine.DURATION_MS, rest.getLong("remainingMs"));
        ScheduledAlarm due = alarm(Reminders.REST_ACTION);
        // The rest-end alarm is set on the elapsed-realtime clock, DURATION_MS after the start.
        assertEquals(SystemClock.elapsedRealtime() + RestEngine.DURATION_MS, due.triggerAtTime);

        advance(RestEngine.DURATION_MS);
        // Advancing the clock does not fire alarms, so the test fires this one after moving to its
        // time.
        shadowOf(alarms()).fireAlarm(due);
        // The receiver posts from its own thread, so the notice is awaited before its title is
        // read.
        until(() -> notices().getNotification(Reminders.REST_ID) != null);
        assertEquals("休息结束，准备好再开始",
                notices().getNotification(Reminders.REST_ID).extras.getString(Notification.EXTRA_TITLE));
        JSONObject observed = call("observeControl", "{}");
        assertEquals("completed", observed.getJSONObject("rest").getJSONObject("session").getString("state"));
        // After the alarm, the rest session reads completed and no owner holds control.
        assertTrue(observed.isNull("owner"));
    }

    @Test
    public void statusNotificationShowsAndFocusDueAlarmCompletesTheCountdown() throws Exception {
        // FocusControl is used directly here, without the bridge, to start and read the focus.
        FocusControl control = new FocusControl(app);
        control.startFocus(new JSONObject(focus("d", "countdown", 60_000)));
        Notification status = notices().getNotification(Reminders.FOCUS_ID);
        assertEquals("focus-status", status.getChannelId());
        // The status notice is ongoing, and its first action's intent carries openRecovery true.
        assertTrue((status.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("帮助与故障恢复", status.actions[0].title.toString());
        assertTrue(shadowOf(status.actions[0].actionIntent).getSavedIntent().getBooleanExtra("openRecovery", false));
        ScheduledAlarm due = alarm(Reminders.FOCUS_ACTION);
        assertEquals(SystemClock.elapsedRealtime() + 60_000, due.triggerAtTime);

        advance(60_000);
        shadowOf(alarms()).fireAlarm(due);
        // Firing the due alarm posts notice 41 and removes the status notice, and the countdown
        // then reads as completed with the full 60000 ms.
        until(() -> notices().getNotification(41) != null);
        assertNull(notices().getNotification(Reminders.FOCUS_ID));
        JSONObject record = control.focusAction("read").getJSONObject("record");
        assertEquals("completed", record.getString("status"));
        assertEquals(60_000, record.getLong("durationMs"));
    }

    @Test
    public void countdownPastItsTargetNeedsReconcileUntilReconcileClosesIt() throws Exception {
        call("startFocus", focus("r", "countdown", 60_000));
        advance(61_000);
        // Observing twice gives the same answer: observeControl reports the overdue session but
        // does not close it.
        for (int i = 0; i < 2; i++) {
            JSONObject observed = call("observeControl", "{}");
            assertTrue(observed.getBoolean("needsReconcile"));
            assertEquals("r", observed.getJSONObject("focus").getJSONObject("session").getString("id"));
        }
        // Only reconcile closes the session, and read then returns its record as completed.
        JSONObject reconciled = call("reconcile", "{}");
        assertFalse(reconciled.getBoolean("needsReconcile"));
        assertTrue(reconciled.getJSONObject("focus").isNull("session"));
        assertEquals("completed", call("focusAction", READ).getJSONObject("record").getString("status"));
    }
}
