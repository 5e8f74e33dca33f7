/*
 * Controls and inspects the LauncherAlias component that gives the app its home-screen entry, and
 * checks whether the help-and-recovery route is still usable. Setting the component state writes
 * the setting, reads it back and throws if the system did not apply it. recoveryAvailable builds
 * on AndroidRecentTasksSystem's notification checks and also requires MainActivity to be enabled.
 * recoveryReachable further requires the focus notification to be posted with its recovery action.
 */
package com.zallerio.focus;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.service.notification.StatusBarNotification;

final class AndroidLauncherSystem implements LauncherSystem {
    private final Context context;
    private final ComponentName alias;

    AndroidLauncherSystem(Context context) {
        this.context = context.getApplicationContext();
        // The alias class name is built from MainActivity's Java package, not from the context's
        // application package name.
        alias = new ComponentName(context.getPackageName(), MainActivity.class.getPackageName() + ".LauncherAlias");
    }

    public int componentState() { return context.getPackageManager().getComponentEnabledSetting(alias); }

    public void componentState(int state) {
        // DONT_KILL_APP keeps the process running while the component is toggled.
        context.getPackageManager().setComponentEnabledSetting(alias, state, PackageManager.DONT_KILL_APP);
        if (componentState() != state)
            throw new IllegalStateException("系统未确认桌面入口组件状态，请进入故障恢复重试");
    }

    public boolean launcherVisible() {
        // Only this package's launcher activities are queried. The alias counts as visible only if
        // it resolves there, which a disabled alias does not.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        for (ResolveInfo item : context.getPackageManager().queryIntentActivities(launcher, 0))
            if (alias.getClassName().equals(item.activityInfo.name)) return true;
        return false;
    }

    public boolean recoveryAvailable() {
        if (!new AndroidRecentTasksSystem(context).recoveryAvailable()) return false;
        try {
            ComponentName main = new ComponentName(context, MainActivity.class);
            int state = context.getPackageManager().getComponentEnabledSetting(main);
            // DEFAULT counts as enabled because the manifest then decides, so the manifest's own
            // enabled flag is also required.
            return (state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                    || state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED)
                    && context.getPackageManager().getActivityInfo(main, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) { return false; }
    }

    public boolean recoveryReachable() {
        if (!recoveryAvailable()) return false;
        for (StatusBarNotification item : context.getSystemService(NotificationManager.class)
                .getActiveNotifications()) {
            Notification notification = item.getNotification();
            // Only notification FOCUS_ID on the focus-status channel counts. Its content intent and
            // the recovery action must both be created by this package.
            if (item.getId() != Reminders.FOCUS_ID
                    || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && !"focus-status".equals(notification.getChannelId()))
                    || notification.contentIntent == null
                    || !context.getPackageName().equals(notification.contentIntent.getCreatorPackage())
                    || notification.actions == null) continue;
            // The first notification carrying the recovery action title with an intent created by
            // this package makes the route reachable.
            for (Notification.Action action : notification.actions)
                if ("帮助与故障恢复".contentEquals(action.title)
                        && action.actionIntent != null
                        && context.getPackageName().equals(action.actionIntent.getCreatorPackage()))
                    return true;
        }
        return false;
    }
}
