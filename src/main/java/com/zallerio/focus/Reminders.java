/*
 * Schedules the alarms and posts the notifications for focus countdowns, rest breaks, lock
 * sessions, and calendar and course reminders. Every alarm is a broadcast PendingIntent to
 * ReminderReceiver, built again with the same request code and action whenever it must be replaced
 * or cancelled. The focus and rest intents use fixed codes, and schedule reminders use hashed
 * codes. sync rebuilds the schedule reminders from the "data" document in LocalStore: it first
 * cancels the ids saved by the previous run, then queues new alarms and saves their ids. The
 * finished notifications read sound and vibration preferences from the same document, and each
 * notifier returns early without notification permission.
 */
package com.zallerio.focus;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class Reminders {
    /**
     * The two actions, together with their different request codes, keep the focus and rest
     * broadcasts to ReminderReceiver apart as separate PendingIntents.
     */
    static final String FOCUS_ACTION = "com.zallerio.focus.FOCUS_DUE";
    static final String REST_ACTION = "com.zallerio.focus.REST_DUE";
    /**
     * Each number serves as both an alarm request code and a notification id, so cancelFocus and
     * cancelRest clear the alarm and the notification with one value.
     */
    static final int FOCUS_ID = 40;
    static final int REST_ID = 43;

    /**
     * With the same request code, component and action, every call matches the same PendingIntent,
     * so cancelRest reaches the alarm that scheduleRest set.
     */
    private static PendingIntent restIntent(Context c) {
        return PendingIntent.getBroadcast(c, REST_ID, new Intent(c, ReminderReceiver.class)
                .setAction(REST_ACTION), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * endMono is in the elapsedRealtime timebase, hence the ELAPSED_REALTIME alarm type; calling
     * again replaces the earlier rest alarm rather than adding one.
     */
    static void scheduleRest(Context c, long endMono) {
        schedule(c, AlarmManager.ELAPSED_REALTIME_WAKEUP, endMono, restIntent(c));
    }

    static void cancelRest(Context c) {
        c.getSystemService(AlarmManager.class).cancel(restIntent(c));
        NotificationManagerCompat.from(c).cancel(REST_ID);
    }

    /**
     * Sound and vibration default to on; a missing document, missing preferences or any read
     * failure keeps those defaults.
     */
    static void showRestFinished(Context c) {
        if (!notificationsAllowed(c)) return;
        boolean sound = true, vibration = true;
        try {
            JSONObject data = LocalStore.get(c).read("data");
            if (data != null) {
                JSONObject prefs = data.optJSONObject("preferences");
                if (prefs != null) {
                    sound = prefs.optBoolean("sound", true);
                    vibration = prefs.optBoolean("vibration", true);
                }
            }
        } catch (Exception ignored) {}
        // A channel's sound and vibration cannot be changed by the app once created, so each
        // combination gets its own channel id; for example, sound off with vibration on gives
        // "rest-done-false-true".
        String channelId = "rest-done-" + sound + "-" + vibration;
        channel(c, channelId, "休息结束提醒", sound, vibration, false);
        NotificationManagerCompat.from(c).notify(REST_ID, builder(c, channelId)
                .setContentTitle("休息结束，准备好再开始")
                .setContentText("下一段专注，由你自己开始。")
                .setAutoCancel(true)
                .build());
    }

    /**
     * Before API 33 there is no runtime notification permission, so posting is allowed.
     */
    static boolean notificationsAllowed(Context c) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(c,
                android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    // Android 12+ requires special access for exact alarms.
    static boolean exactAllowed(Context c) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || c.getSystemService(AlarmManager.class).canScheduleExactAlarms();
    }

    private static PendingIntent focusIntent(Context c) {
        return PendingIntent.getBroadcast(c, FOCUS_ID, new Intent(c, ReminderReceiver.class)
                .setAction(FOCUS_ACTION), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * This is the default tap target that builder attaches. Request codes 0, 40, 44 and 45 keep
     * this intent apart from the other MainActivity intents, because extras do not distinguish
     * PendingIntents and FLAG_UPDATE_CURRENT would otherwise overwrite the other intent's extras.
     */
    private static PendingIntent open(Context c) {
        return PendingIntent.getActivity(c, 0, new Intent(c, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent returnToFocus(Context c) {
        return PendingIntent.getActivity(c, FOCUS_ID, new Intent(c, MainActivity.class)
                .putExtra("returnToFocus", true)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent recovery(Context c) {
        return PendingIntent.getActivity(c, 44, new Intent(c, MainActivity.class)
                .putExtra("openRecovery", true)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Only a running countdown gets an alarm. The alarm fires at anchorMono plus the time still
     * owed, clamped at zero. For example, targetMs 1,500,000, elapsedMs 300,000 and anchorMono
     * 10,000,000 give an alarm at elapsedRealtime 11,200,000.
     */
    static void scheduleFocus(Context c, JSONObject s) {
        if (!s.optString("mode").equals("countdown") || !s.optString("state").equals("running")) return;
        long remaining = Math.max(0, s.optLong("targetMs") - s.optLong("elapsedMs"));
        long when = s.optLong("anchorMono") + remaining;
        schedule(c, AlarmManager.ELAPSED_REALTIME_WAKEUP, when, focusIntent(c));
    }

    /**
     * Exact alarms are used when permitted. If permission is revoked between the check and the
     * call, the SecurityException falls back to an inexact alarm; both kinds still fire in Doze.
     */
    private static void schedule(Context c, int type, long when, PendingIntent intent) {
        AlarmManager alarms = c.getSystemService(AlarmManager.class);
        try {
            if (exactAllowed(c)) alarms.setExactAndAllowWhileIdle(type, when, intent);
            else alarms.setAndAllowWhileIdle(type, when, intent);
        } catch (SecurityException ignored) {
            alarms.setAndAllowWhileIdle(type, when, intent);
        }
    }

    /**
     * Removes only the alarm and leaves the ongoing status notification; cancelFocus also removes
     * notification 40.
     */
    static void cancelFocusAlarm(Context c) {
        c.getSystemService(AlarmManager.class).cancel(focusIntent(c));
    }

    static void cancelFocus(Context c) {
        cancelFocusAlarm(c);
        NotificationManagerCompat.from(c).cancel(FOCUS_ID);
    }

    /**
     * Channels do not exist below API O, where the builder's channel id is ignored. The ongoing
     * status channel uses LOW importance so it does not make sound or peek. A null sound silences
     * the channel; otherwise it plays the default notification tone with notification usage.
     */
    private static void channel(Context c, String id, String name, boolean sound, boolean vibration, boolean ongoing) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel ch = new NotificationChannel(id, name,
                ongoing ? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_DEFAULT);
        ch.enableVibration(vibration);
        if (!sound) ch.setSound(null, null);
        else ch.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
        c.getSystemService(NotificationManager.class).createNotificationChannel(ch);
    }

    /**
     * Callers may replace the content intent; the colour and small icon are shared by every
     * notification here.
     */
    private static NotificationCompat.Builder builder(Context c, String channel) {
        return new NotificationCompat.Builder(c, channel)
                .setSmallIcon(R.drawable.ic_stat_focus)
                .setContentIntent(open(c))
                .setColor(0xFF222222);
    }

    /**
     * elapsed is the session's elapsed milliseconds, supplied by the caller. Reposting under id 40
     * with onlyAlertOnce and silent updates the shown notification in place without alerting
     * again.
     */
    static void showFocus(Context c, JSONObject s, long elapsed) {
        if (!notificationsAllowed(c)) return;
        channel(c, "focus-status", "专注状态", false, false, true);
        boolean paused = s.optString("state").equals("paused");
        boolean countdown = s.optString("mode").equals("countdown");
        NotificationCompat.Builder notification = builder(c, "focus-status")
                .setContentIntent(returnToFocus(c))
                .setContentTitle(s.optString("title"))
                .setContentText(paused ? "已暂停 · 点击返回专注" : countdown ? "倒计时专注进行中" : "正计时专注进行中")
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSilent(true);
        // When LockEngine.owns(s) is true, the text set above is replaced by a lock message chosen
        // by strictMode.
        if (LockEngine.owns(s)) {
            notification.setContentText(s.optBoolean("strictMode")
                    ? "严格锁机进行中 · 到期自动结束"
                    : "普通锁机进行中 · 点击返回锁机");
        }
        // A countdown sets when to now plus the remaining time, and the chronometer counts down to
        // it; for example, target 1,500,000 with elapsed 600,000 shows 15:00 and falls. A count-up
        // sets when to now minus elapsed, so the clock shows the time spent. A paused session gets
        // no chronometer and shows only static text.
        if (!paused) {
            notification.setUsesChronometer(true)
                    .setWhen(System.currentTimeMillis() + (countdown ? Math.max(0, s.optLong("targetMs") - elapsed) : -elapsed))
                    .setChronometerCountDown(countdown);
        }
        // Icon 0 adds the recovery action without an icon.
        notification.addAction(0, "帮助与故障恢复", recovery(c));
        NotificationManagerCompat.from(c).notify(FOCUS_ID, notification.build());
    }

    /**
     * Posts under id 41, separate from the status id 40, so this notification neither replaces the
     * status notification nor is cleared by cancelFocus.
     */
    static void showFinished(Context c, JSONObject s) {
        if (!notificationsAllowed(c)) return;
        boolean sound = true, vibration = true;
        try {
            JSONObject data = LocalStore.get(c).read("data");
            if (data != null) {
                JSONObject prefs = data.optJSONObject("preferences");
                if (prefs != null) {
                    sound = prefs.optBoolean("sound", true);
                    vibration = prefs.optBoolean("vibration", true);
                }
            }
        } catch (Exception ignored) {}
        String channelId = "focus-done-" + sound + "-" + vibration;
        channel(c, channelId, "专注结束提醒", sound, vibration, false);
        NotificationManagerCompat.from(c).notify(41, builder(c, channelId)
                .setContentTitle("本次专注已完成")
                .setContentText(s.optString("title") + " · 认真投入的时间已经记录")
                .setAutoCancel(true)
                .build());
    }

    /**
     * A tap goes to MainActivity with returnToLock through request code 45 instead of the default
     * open intent; id 45 keeps this notification apart from ids 40 to 43.
     */
    static void showLockFinished(Context c, JSONObject session) {
        if (!notificationsAllowed(c)) return;
        boolean sound = true, vibration = true;
        try {
            JSONObject data = LocalStore.get(c).read("data");
            JSONObject preferences = data == null ? null : data.optJSONObject("preferences");
            if (preferences != null) {
                sound = preferences.optBoolean("sound", true);
                vibration = preferences.optBoolean("vibration", true);
            }
        } catch (Exception ignored) {}
        String channel = "lock-done-" + sound + "-" + vibration;
        channel(c, channel, "锁机结束提醒", sound, vibration, false);
        Intent intent = new Intent(c, MainActivity.class)
                .putExtra("returnToLock", true)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pending = PendingIntent.getActivity(c, 45, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManagerCompat.from(c).notify(45, builder(c, channel)
                .setContentTitle("本轮锁机已到期").setContentIntent(pending)
                .setContentText(session.optString("title") + " · 查看独立锁机记录")
                .setAutoCancel(true).build());
    }

    /**
     * The caller supplies the id. This channel always has sound and vibration, whatever the stored
     * preferences say.
     */
    static void showSchedule(Context c, int id, String title, String text) {
        if (!notificationsAllowed(c)) return;
        channel(c, "schedule", "日程与课程提醒", true, true, false);
        NotificationManagerCompat.from(c).notify(id, builder(c, "schedule")
                .setContentTitle(title).setContentText(text).setAutoCancel(true).build());
    }

    // Rebuilds event and course reminders for the next 90 days and schedules a refresh a day later.
    static synchronized void sync(Context c) throws Exception {
        // The ids queued by the previous sync; an empty set on the first run.
        Set<String> old = c.getSharedPreferences("reminders", Context.MODE_PRIVATE).getStringSet("ids", new HashSet<>());
        AlarmManager alarms = c.getSystemService(AlarmManager.class);
        // An empty title and text still match the stored alarm, because extras are not part of
        // PendingIntent matching; only the request code, action and component are.
        for (String id : old) alarms.cancel(scheduleIntent(c, Integer.parseInt(id), "", ""));
        Set<String> ids = new HashSet<>();
        JSONObject data = LocalStore.get(c).read("data");
        // This return comes before the try block, so the saved ids stay unchanged and no refresh
        // alarm is set.
        if (data == null) return;
        try {
            JSONArray events = data.optJSONArray("events");
            JSONArray courses = data.optJSONArray("courses");
            JSONArray semesters = data.optJSONArray("semesters");
            // Both formats use the default time zone; Locale.US keeps the digits ASCII so they
            // compare and parse predictably.
            SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US);
            long now = System.currentTimeMillis();
            Calendar cursor = Calendar.getInstance();
            // Setting the cursor to noon means adding a day always lands on the intended date even
            // across daylight-saving shifts. Noon also matches the T12:00 semester base used
            // below.
            cursor.set(Calendar.HOUR_OF_DAY, 12); cursor.set(Calendar.MINUTE, 0); cursor.set(Calendar.SECOND, 0); cursor.set(Calendar.MILLISECOND, 0);
            // Covers today plus the next 89 days.
            for (int i = 0; i < 90; i++, cursor.add(Calendar.DAY_OF_YEAR, 1)) {
                String ds = day.format(cursor.getTime());
                // Converts Calendar's Sunday=1 to Saturday=7 numbering into Monday=1 to Sunday=7:
                // Monday 2 gives (7 % 7) + 1 = 1, and Sunday 1 gives 6 + 1 = 7.
                int weekday = (cursor.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
                if (events != null) for (int k = 0; k < events.length(); k++) {
                    JSONObject e = events.getJSONObject(k);
                    // isNull is true for both a missing key and JSON null, so only events with a
                    // reminder continue.
                    if (e.isNull("reminderMinutes")) continue;
                    // Takes the yyyy-MM-dd prefix of a start such as "…T09:00"; a start shorter
                    // than 10 characters throws, which ends sync after the finally block saves the
                    // ids.
                    String first = e.optString("start").substring(0, 10);
                    boolean once = e.optString("repeat").equals("none");
                    // A one-off event matches only its own date. A repeating event matches from
                    // its first date, on listed weekdays, up to and including until; an empty
                    // until means no end. Plain string comparison works because yyyy-MM-dd sorts
                    // chronologically.
                    if (once && !ds.equals(first) || !once && (ds.compareTo(first) < 0 || !contains(e.optJSONArray("weekdays"), weekday)
                            || (!e.optString("until").isEmpty() && ds.compareTo(e.optString("until")) > 0))) continue;
                    JSONObject moved = findException(data.optJSONArray("eventExceptions"), "eventId", e.optString("id"), ds);
                    if (moved != null && moved.optBoolean("cancelled")) continue;
                    // A moved occurrence uses its own start, falling back to the original time of
                    // day on ds when the exception has no start.
                    String start = moved == null ? ds + e.optString("start").substring(10) : moved.optString("start", ds + e.optString("start").substring(10));
                    // For example, a start of 09:00 with reminderMinutes 15 gives a reminder at
                    // 08:45 the same day.
                    long t = dt.parse(start).getTime() - e.optLong("reminderMinutes") * 60_000L;
                    // Taking the remainder before abs keeps abs away from Integer.MIN_VALUE. The
                    // result ranges from 1000 to 100,000,999, well above the fixed codes 40 to 45,
                    // and differs per occurrence because the date is hashed in. Two occurrences
                    // with the same hash share one PendingIntent, so the later one replaces the
                    // earlier.
                    if (t > now) queue(c, Math.abs((e.optString("id") + ds).hashCode() % 100_000_000) + 1000, t, e.optString("title"), "日程即将开始", ids);
                }
                if (courses != null && semesters != null) for (int k = 0; k < courses.length(); k++) {
                    JSONObject co = courses.getJSONObject(k);
                    // Courses must have a reminder, belong to the active semester and fall on this
                    // weekday; a missing preferences object throws here.
                    if (co.isNull("reminderMinutes") || !co.optString("semesterId").equals(data.getJSONObject("preferences").optString("activeSemesterId")) || co.optInt("weekday") != weekday) continue;
                    JSONObject sem = null;
                    // When several semesters share the id, the last match wins.
                    for (int m = 0; m < semesters.length(); m++) if (semesters.getJSONObject(m).optString("id").equals(co.optString("semesterId"))) sem = semesters.getJSONObject(m);
                    if (sem == null) continue;
                    long base = dt.parse(sem.optString("startDate") + "T12:00").getTime();
                    // Both times sit at noon, so rounding absorbs a daylight-saving hour. Days 0
                    // to 6 give week 1 and day 7 gives week 2; days before the start give week 0
                    // or less, which the firstWeek check then excludes.
                    long daysDiff = Math.round((cursor.getTimeInMillis() - base) / 86_400_000d);
                    int week = (int) Math.floor(daysDiff / 7.0) + 1;
                    // Odd-parity courses skip even weeks and even-parity courses skip odd weeks.
                    if (week < co.optInt("firstWeek") || week > co.optInt("lastWeek") || week > sem.optInt("weeks")
                            || co.optString("parity").equals("odd") && week % 2 == 0 || co.optString("parity").equals("even") && week % 2 != 0) continue;
                    JSONObject moved = findException(data.optJSONArray("courseExceptions"), "courseId", co.optString("id"), ds);
                    if (moved != null && moved.optBoolean("cancelled")) continue;
                    JSONArray periods = sem.getJSONArray("periods");
                    // firstPeriod is 1-based, hence the - 1 when indexing the semester's periods.
                    String t0 = ds + "T" + periods.getJSONObject(co.optInt("firstPeriod") - 1).optString("start");
                    String start = moved == null ? t0 : moved.optString("start", t0);
                    long t = dt.parse(start).getTime() - co.optLong("reminderMinutes") * 60_000L;
                    // The text is the room, or the default message when the course has no room
                    // key.
                    if (t > now) queue(c, Math.abs((co.optString("id") + ds).hashCode() % 100_000_000) + 1000, t, co.optString("title"), co.optString("room", "课程即将开始"), ids);
                }
            }
            // An occurrence handled both here and in the loop above gets the same id, the item id
            // plus the exception date, so the second call replaces the first alarm instead of
            // adding one.
            queueMovedExceptions(c, data, now, dt, ids);
            PendingIntent refresh = PendingIntent.getBroadcast(c, 42, new Intent(c, ReminderReceiver.class)
                    .setAction("com.zallerio.focus.REFRESH_REMINDERS"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // The refresh is inexact and uses wall-clock time, one day from now, under fixed
            // request code 42.
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, now + 24L * 60 * 60 * 1000, refresh);
        } finally {
            // The ids are saved even when queueing stops part way, so the next sync can cancel every
            // alarm set here.
            c.getSharedPreferences("reminders", Context.MODE_PRIVATE).edit().putStringSet("ids", ids).apply();
        }
    }

    // Queues reminders for moved occurrences whose new start lies within the next 90 days.
    private static void queueMovedExceptions(Context c, JSONObject data, long now, SimpleDateFormat dt, Set<String> ids) throws Exception {
        // Handles both kinds in turn, taking the exception and item arrays from the kind name.
        for (String type : new String[]{"event", "course"}) {
            JSONArray exceptions = data.optJSONArray(type.equals("event") ? "eventExceptions" : "courseExceptions");
            JSONArray items = data.optJSONArray(type.equals("event") ? "events" : "courses");
            if (exceptions == null || items == null) continue;
            for (int i = 0; i < exceptions.length(); i++) {
                JSONObject moved = exceptions.getJSONObject(i);
                // Skips exceptions that are cancelled or have no new start.
                if (moved.optBoolean("cancelled") || !moved.has("start")) continue;
                for (int j = 0; j < items.length(); j++) {
                    JSONObject item = items.getJSONObject(j);
                    // Matches an item through the "eventId" or "courseId" field; courses outside
                    // the active semester are skipped, as in sync.
                    if (!item.optString("id").equals(moved.optString(type + "Id")) || item.isNull("reminderMinutes")
                            || type.equals("course") && !item.optString("semesterId").equals(data.getJSONObject("preferences").optString("activeSemesterId"))) continue;
                    long t = dt.parse(moved.getString("start")).getTime() - item.optLong("reminderMinutes") * 60_000L;
                    // Keeps only reminders after now and at most 90 days ahead, counted in
                    // milliseconds.
                    if (t <= now || t > now + 90L * 24 * 60 * 60 * 1000) continue;
                    int id = Math.abs((item.optString("id") + moved.optString("date")).hashCode() % 100_000_000) + 1000;
                    // Uses the exception's title when present; a course's text is its room, which
                    // is an empty string when absent.
                    queue(c, id, t, moved.optString("title", item.optString("title")), type.equals("course") ? item.optString("room") : "日程即将开始", ids);
                }
            }
        }
    }

    /**
     * Returns the first exception matching both the item id and the date, or null when none match
     * or the array is null.
     */
    private static JSONObject findException(JSONArray exceptions, String key, String id, String date) throws Exception {
        if (exceptions == null) return null;
        for (int i = 0; i < exceptions.length(); i++) {
            JSONObject moved = exceptions.getJSONObject(i);
            if (moved.optString(key).equals(id) && moved.optString("date").equals(date)) return moved;
        }
        return null;
    }

    /**
     * optInt yields 0 for non-numeric entries, which never equals a weekday from 1 to 7.
     */
    private static boolean contains(JSONArray values, int wanted) {
        if (values == null) return false;
        for (int i = 0; i < values.length(); i++) if (values.optInt(i) == wanted) return true;
        return false;
    }

    /**
     * The request code is the reminder id; FLAG_UPDATE_CURRENT overwrites the title and text
     * extras of an existing PendingIntent with that code.
     */
    private static PendingIntent scheduleIntent(Context c, int id, String title, String text) {
        return PendingIntent.getBroadcast(c, id, new Intent(c, ReminderReceiver.class)
                .setAction("com.zallerio.focus.SCHEDULE").putExtra("id", id)
                .putExtra("title", title).putExtra("text", text),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The id is recorded even when the time only gets an inexact alarm, so the next sync can
     * cancel it.
     */
    private static void queue(Context c, int id, long when, String title, String text, Set<String> ids) {
        schedule(c, AlarmManager.RTC_WAKEUP, when, scheduleIntent(c, id, title, text));
        ids.add(String.valueOf(id));
    }

}
