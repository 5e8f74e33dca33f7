/*
 * Handles reminder and system broadcasts off the main thread: goAsync keeps the broadcast alive
 * while a named thread dispatches on the action to FocusControl and Reminders, and finish runs in
 * every case, even after an exception, which is only logged.
 */
package com.zallerio.focus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ReminderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PendingResult pending = goAsync();
        new Thread(() -> {
            try {
                FocusControl control = new FocusControl(context);
                String action = intent.getAction();
                // After the app is updated, the launcher is restored and state reconciled before
                // reminders are resynced.
                if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
                    control.restoreLauncher();
                    control.reconcile();
                    Reminders.sync(context);
                } else if (Reminders.FOCUS_ACTION.equals(action)) {
                    control.focusAction("read");
                } else if (Reminders.REST_ACTION.equals(action)) {
                    control.restAction("read");
                } else if ("com.zallerio.focus.SCHEDULE".equals(action)) {
                    // A schedule broadcast without an id extra uses 1000.
                    Reminders.showSchedule(context, intent.getIntExtra("id", 1000),
                            intent.getStringExtra("title"), intent.getStringExtra("text"));
                    Reminders.sync(context);
                } else {
                    // Any other action falls back to reconciling and resyncing reminders.
                    control.reconcile();
                    Reminders.sync(context);
                }
            } catch (Exception error) {
                Log.e("CatFocus", "Reminder handling failed", error);
            } finally {
                pending.finish();
            }
        }, "cat-focus-reminder").start();
    }
}
