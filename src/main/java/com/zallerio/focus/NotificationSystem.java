/*
 * Abstracts the platform notification listener for NotificationProtection: capability checks,
 * snapshots of active and snoozed notices, and snoozing by key.
 */
package com.zallerio.focus;

import java.util.List;

interface NotificationSystem {
    boolean supported();
    boolean authorized();
    boolean connected();
    default String failure() { return ""; }
    List<Notice> active();
    List<Notice> snoozed();
    void snooze(String key, long durationMs);

    /**
     * Immutable snapshot of one notice. A null group becomes empty so callers can test isEmpty,
     * and the five-argument constructor leaves postTime at 0, which canHold treats as unknown.
     */
    final class Notice {
        final String key;
        final String packageName;
        final int uid;
        final String group;
        final boolean necessary;
        final long postTime;

        Notice(String key, String packageName, int uid, String group, boolean necessary) {
            this(key, packageName, uid, group, necessary, 0L);
        }

        Notice(String key, String packageName, int uid, String group, boolean necessary, long postTime) {
            this.postTime = postTime;
            this.key = key;
            this.packageName = packageName;
            this.uid = uid;
            this.group = group == null ? "" : group;
            this.necessary = necessary;
        }
    }
}
