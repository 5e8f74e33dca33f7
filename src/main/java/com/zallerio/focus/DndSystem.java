/*
 * Abstracts the platform's automatic do-not-disturb rules behind the calls DndProtection needs.
 * Rules are addressed by id or by their condition, and each read returns an immutable Rule
 * snapshot.
 */
package com.zallerio.focus;

interface DndSystem {
    boolean supported();
    boolean permissionGranted();
    int globalFilter();
    Rule find(String condition);
    Rule read(String ruleId, String condition);
    String create(String condition);
    void activate(String ruleId, String condition);
    boolean remove(String ruleId);

    final class Rule {
        final String id;
        final String condition;
        final String fingerprint;
        final boolean original;
        final boolean enabled;
        /**
         * Boxed so null can mean the system could not report activation. observe reports this as
         * not verified.
         */
        final Boolean active;

        Rule(String id, String condition, String fingerprint, boolean original,
             boolean enabled, Boolean active) {
            this.id = id; this.condition = condition; this.fingerprint = fingerprint;
            this.original = original; this.enabled = enabled; this.active = active;
        }
    }
}
