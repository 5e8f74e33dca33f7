/*
 * Supplies wall-clock time, elapsedRealtime (which restarts at boot) and BOOT_COUNT, which falls
 * back to 0; a changed boot count means a saved monotonic value no longer compares.
 */
package com.zallerio.focus;

import android.content.Context;
import android.os.SystemClock;
import android.provider.Settings;

// Source of wall-clock time, monotonic time and the device boot count.
interface SessionClock {
    long epoch();
    long mono();
    int boot();

    static SessionClock system(Context context) {
        Context app = context.getApplicationContext();
        return new SessionClock() {
            public long epoch() { return System.currentTimeMillis(); }
            public long mono() { return SystemClock.elapsedRealtime(); }
            public int boot() {
                return Settings.Global.getInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, 0);
            }
        };
    }
}
