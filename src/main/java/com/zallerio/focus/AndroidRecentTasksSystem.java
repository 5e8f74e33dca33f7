/*
 * Lists and edits this app's own entries in the recent-tasks screen, and reports whether the focus
 * notification's recovery route is enabled and posted. describe turns an AppTask into a Task only
 * when its base intent targets MainActivity, either directly or through an alias. ownTasks
 * collects those tasks. exclude finds the same task by id and identity, toggles its
 * exclude-from-recents flag and checks the result.
 */
package com.zallerio.focus;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;
import java.util.List;

final class AndroidRecentTasksSystem implements RecentTasksSystem {
    private final Context context;

    AndroidRecentTasksSystem(Context context) {
        this.context = context.getApplicationContext();
    }

    public boolean recoveryAvailable() {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Both the app's own notification setting (Reminders) and the system-level switch must
        // allow notifications.
        if (!Reminders.notificationsAllowed(context) || !manager.areNotificationsEnabled())
            return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A missing channel does not block recovery; only a channel turned down to
            // IMPORTANCE_NONE does.
            NotificationChannel channel = manager.getNotificationChannel("focus-status");
            if (channel != null
                    && channel.getImportance()
                    == NotificationManager.IMPORTANCE_NONE)
                return false;
        }
        return true;
    }

    public boolean recoveryReachable() {
        if (!recoveryAvailable()) return false;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (!manager.areNotificationsEnabled()) return false;
        for (StatusBarNotification item : manager.getActiveNotifications()) {
            Notification notification = item.getNotification();
            // This check is looser than the launcher one: it checks neither the channel nor the
            // creator package. Any FOCUS_ID notification with a content intent and a matching action
            // title is accepted.
            if (item.getId() != Reminders.FOCUS_ID
                    || notification.contentIntent == null
                    || notification.actions == null) continue;
            for (Notification.Action action : notification.actions)
                if (action.actionIntent != null
                        && "帮助与故障恢复".contentEquals(action.title))
                    return true;
        }
        return false;
    }

    private Task describe(ActivityManager.AppTask item) {
        ActivityManager.RecentTaskInfo info = item.getTaskInfo();
        Intent base = info.baseIntent;
        // A task with no base intent or no component is skipped.
        ComponentName root = base == null ? null : base.getComponent();
        if (root == null || !root.getPackageName().equals(context.getPackageName())
                || !isMainActivity(root)) {
            return null;
        }
        // The identity joins component, action and data, e.g.
        // "pkg/cls:android.intent.action.MAIN:null" when the intent has no data, because string
        // concatenation prints null.
        return new Task(info.persistentId,
                root.flattenToString() + ":" + base.getAction() + ":" + base.getDataString(),
                (base.getFlags() & Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS) != 0);
    }

    /** 任务可能由别名启动；别名的 targetActivity 指向 MainActivity，禁用的别名也要查到。 */
    private boolean isMainActivity(ComponentName root) {
        // A task started from MainActivity itself matches without a package lookup.
        if (root.getClassName().equals(MainActivity.class.getName())) return true;
        try {
            // MATCH_DISABLED_COMPONENTS lets a disabled alias still resolve, so its tasks are
            // still recognised.
            ActivityInfo alias = context.getPackageManager().getActivityInfo(root,
                    PackageManager.MATCH_DISABLED_COMPONENTS);
            return MainActivity.class.getName().equals(alias.targetActivity);
        } catch (PackageManager.NameNotFoundException ignored) {
            return false;
        }
    }

    public List<Task> ownTasks() {
        List<Task> tasks = new ArrayList<>();
        for (ActivityManager.AppTask item : context.getSystemService(ActivityManager.class).getAppTasks()) {
            Task task = describe(item);
            if (task != null) tasks.add(task);
        }
        return tasks;
    }

    public void exclude(Task expected, boolean value) {
        for (ActivityManager.AppTask item : context.getSystemService(ActivityManager.class).getAppTasks()) {
            Task current = describe(item);
            // Both id and identity must match, so a task reused with a different base intent is
            // not touched.
            if (current == null || current.id != expected.id
                    || !current.identity.equals(expected.identity)) continue;
            item.setExcludeFromRecents(value);
            // The task is described again after the change; if it no longer qualifies or its flag
            // does not show the new value, the change is treated as unconfirmed.
            Task changed = describe(item);
            if (changed == null || changed.excluded != value)
                throw new IllegalStateException("系统未确认任务卡状态");
            return;
        }
        // Reached when no current task matches the expected one.
        throw new IllegalStateException("原任务已变化，请重新核实恢复状态");
    }
}
