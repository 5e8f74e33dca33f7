/*
 * Abstracts the platform calls for listing the app's own tasks with their excluded flag, setting
 * that flag, and checking the recovery entry; recoveryAvailable defaults to recoveryReachable.
 */
package com.zallerio.focus;

import java.util.List;

interface RecentTasksSystem {
    final class Task {
        final int id;
        final String identity;
        final boolean excluded;

        Task(int id, String identity, boolean excluded) {
            this.id = id;
            this.identity = identity;
            this.excluded = excluded;
        }
    }

    List<Task> ownTasks();

    void exclude(Task task, boolean excluded);

    boolean recoveryReachable();

    default boolean recoveryAvailable() {
        return recoveryReachable();
    }
}
