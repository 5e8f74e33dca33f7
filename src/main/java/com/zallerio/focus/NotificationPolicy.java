/*
 * Returns endsAt minus now, or zero when inactive, necessary, allowlisted or already expired.
 */
package com.zallerio.focus;

import java.util.Set;

final class NotificationPolicy {
  static long duration(NotificationSystem.Notice n, Set<String> allow, long endsAt, long now, boolean active) {
    return !active || n.necessary || allow.contains(n.packageName) || endsAt <= now ? 0 : endsAt - now;
  }
}
