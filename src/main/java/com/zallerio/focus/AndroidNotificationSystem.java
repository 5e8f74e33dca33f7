/*
 * Wraps the notification listener for NotificationSystem. Authorization comes from the secure
 * setting, connection and notice lists come from FocusNotificationListener, and the snooze calls
 * require API 26.
 */
package com.zallerio.focus;

import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.List;

final class AndroidNotificationSystem implements NotificationSystem {
    private final Context context;

    AndroidNotificationSystem(Context context) { this.context = context.getApplicationContext(); }

    public boolean supported() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O; }

    public boolean authorized() {
        // The setting is a colon-separated list of flattened component names. Each entry is parsed
        // before comparing, so a short class form still matches; malformed entries parse to null
        // and never match.
        String enabled = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        ComponentName own = new ComponentName(context, FocusNotificationListener.class);
        if (enabled != null) for (String item : enabled.split(":"))
                if (own.equals(ComponentName.unflattenFromString(item))) return true;
        return false;
    }

    public boolean connected() { return FocusNotificationListener.connected(); }

    /**
     * Returns the last recorded listener error, or "" when none was stored.
     */
    public String failure() { return context.getSharedPreferences("catfocus-listener-health", Context.MODE_PRIVATE).getString("error", ""); }

    /**
     * Unlike the snooze methods, this does not check the API level first.
     */
    public List<Notice> active() { return FocusNotificationListener.metadata(FocusNotificationListener.require().getActiveNotifications()); }

    public List<Notice> snoozed() {
        if (!supported()) throw new UnsupportedOperationException("系统不支持通知暂缓");
        return FocusNotificationListener.metadata(FocusNotificationListener.require().getSnoozedNotifications());
    }

    public void snooze(String key, long delayMs) {
        if (!supported()) throw new UnsupportedOperationException("系统不支持通知暂缓");
        FocusNotificationListener.require().snoozeNotification(key, delayMs);
    }
}
