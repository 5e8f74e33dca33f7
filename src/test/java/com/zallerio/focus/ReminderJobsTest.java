/*
 * Saves events, semesters and courses through CatFocus.saveData and checks the schedule alarms
 * that saving sets. It then fires the course alarm and checks the notice that alarm posts. Dates
 * are built from today's date so the expected trigger times line up with what was saved.
 */
package com.zallerio.focus;

import static com.zallerio.focus.FocusJobsTest.alarm;
import static com.zallerio.focus.FocusJobsTest.alarms;
import static com.zallerio.focus.FocusJobsTest.notices;
import static com.zallerio.focus.FocusJobsTest.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Event and course reminders. */
@RunWith(RobolectricTestRunner.class)
public class ReminderJobsTest {
    private MainActivity app;

    @Before
    public void setUp() throws Exception {
        Bridged.freshProcess();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        app = Bridged.start().get();
    }

    @Test
    public void saveSetsNextOccurrencesAndTheScheduleAlarmPostsTheNotice() throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat at = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US);
        // days holds today and the next three days as yyyy-MM-dd strings.
        Calendar cursor = Calendar.getInstance();
        String[] days = new String[4];
        int weekday = 0;
        for (int i = 0; i < 4; i++, cursor.add(Calendar.DAY_OF_YEAR, 1)) {
            days[i] = day.format(cursor.getTime());
            // Converts Calendar's Sunday-first numbering for tomorrow to Monday as 1 through
            // Sunday as 7. Monday (2) gives (2 + 5) % 7 + 1 = 1, and Sunday (1) gives 7.
            if (i == 1) weekday = (cursor.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
        }
        // A daily event from tomorrow to three days on, its middle day cancelled; a one-week
        // semester from today, active, with a course tomorrow; the same course in another
        // semester gets no alarm.
        String semester = ",\"startDate\":\"" + days[0] + "\",\"weeks\":1,\"periods\":[{\"index\":1,\"start\":\"08:00\",\"end\":\"08:45\"}]}";
        // The course runs in weeks 1 to 20 on tomorrow's weekday in period 1, with a 15-minute
        // reminder. Both semesters share one 08:00–08:45 period starting today.
        String course = ",\"room\":\"A101\",\"weekday\":" + weekday
                + ",\"firstPeriod\":1,\"lastPeriod\":1,\"firstWeek\":1,\"lastWeek\":20,\"reminderMinutes\":15}";
        FocusJobsTest.call(app, "saveData", "{\"data\":{\"schemaVersion\":1,\"preferences\":{\"activeSemesterId\":\"now\"},"
                + "\"events\":[{\"id\":\"e\",\"title\":\"组会\",\"start\":\"" + days[1] + "T09:00\",\"repeat\":\"daily\","
                + "\"weekdays\":[1,2,3,4,5,6,7],\"until\":\"" + days[3] + "\",\"reminderMinutes\":10}],"
                + "\"eventExceptions\":[{\"eventId\":\"e\",\"date\":\"" + days[2] + "\",\"cancelled\":true}],"
                + "\"semesters\":[{\"id\":\"now\"" + semester + ",{\"id\":\"old\"" + semester + "],"
                + "\"courses\":[{\"id\":\"c\",\"semesterId\":\"now\",\"title\":\"高数\"" + course
                + ",{\"id\":\"o\",\"semesterId\":\"old\",\"title\":\"旧课\"" + course + "]}}");

        Map<Long, String> due = new TreeMap<>(), expected = new TreeMap<>();
        ScheduledAlarm courseAlarm = null;
        for (ScheduledAlarm alarm : shadowOf(alarms()).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // Only SCHEDULE alarms are collected, keyed by trigger time, so the sorted maps
            // compare whole schedules regardless of alarm order.
            if (!"com.zallerio.focus.SCHEDULE".equals(intent.getAction())) continue;
            due.put(alarm.triggerAtTime, intent.getStringExtra("title"));
            if ("高数".equals(intent.getStringExtra("title"))) courseAlarm = alarm;
        }
        // Expected triggers: the 09:00 event minus 10 minutes gives 08:50 on days[1] and days[3],
        // with cancelled days[2] absent. The course's 08:00 period minus 15 minutes gives 07:45
        // tomorrow, and the inactive semester's course sets none.
        expected.put(at.parse(days[1] + "T08:50").getTime(), "组会");
        expected.put(at.parse(days[3] + "T08:50").getTime(), "组会");
        expected.put(at.parse(days[1] + "T07:45").getTime(), "高数");
        assertEquals(expected, due);
        // Saving also schedules a REFRESH_REMINDERS alarm, and alarm fails if it is missing.
        alarm("com.zallerio.focus.REFRESH_REMINDERS");

        // The notification id is read from the alarm's intent so the notice that alarm posts can
        // be looked up.
        int id = shadowOf(courseAlarm.operation).getSavedIntent().getIntExtra("id", 0);
        shadowOf(alarms()).fireAlarm(courseAlarm);
        until(() -> notices().getNotification(id) != null);
        Notification notice = notices().getNotification(id);
        assertEquals("schedule", notice.getChannelId());
        // The notice goes on the schedule channel, with the course title as its title and the room
        // as its text.
        assertEquals("高数 A101", notice.extras.getString(Notification.EXTRA_TITLE) + " "
                + notice.extras.getString(Notification.EXTRA_TEXT));
    }
}
