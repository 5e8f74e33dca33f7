/*
 * Manages one automatic Do Not Disturb rule through NotificationManager. create adds a rule whose
 * condition URI is parsed from a caller-chosen string. find scans every rule for that URI, and
 * read rebuilds a Rule with an ownership check, enabled flag, optional live state and a
 * fingerprint. activate posts a true Condition and remove deletes the rule. The settings built in
 * policy() and the checks in matchesPolicy must describe the same rule, or read will report rules
 * created here as not owned.
 */
package com.zallerio.focus;

import android.app.AutomaticZenRule;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.service.notification.Condition;
import android.service.notification.ZenPolicy;
import android.util.Base64;

import java.util.Map;

/** Android 自动免打扰规则的系统适配。 */
final class AndroidDndSystem implements DndSystem {
    /**
     * Used both as the rule name and as the summary of the Condition in activate; read compares
     * rule names against it, so changing it makes existing rules count as not owned.
     */
    private static final String NAME = "小猫专注 · 声音辅助";
    private final NotificationManager manager;
    /**
     * The configuration activity is part of the ownership check in read.
     */
    private final ComponentName configuration;

    AndroidDndSystem(Context context) {
        manager = context.getSystemService(NotificationManager.class);
        configuration = new ComponentName(context, DndRuleActivity.class);
    }

    /**
     * Q is API 29, the level this AutomaticZenRule constructor with a ZenPolicy needs.
     */
    public boolean supported() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && manager != null; }

    public boolean permissionGranted() { return manager != null && manager.isNotificationPolicyAccessGranted(); }

    public int globalFilter() { return manager == null ? NotificationManager.INTERRUPTION_FILTER_UNKNOWN
            : manager.getCurrentInterruptionFilter(); }

    private ZenPolicy policy() {
        // 只放行来电、重复来电、闹钟与媒体声音，视觉效果全部保留。
        ZenPolicy.Builder p = new ZenPolicy.Builder().disallowAllSounds()
                .allowCalls(ZenPolicy.PEOPLE_TYPE_ANYONE).allowRepeatCallers(true)
                .allowAlarms(true).allowMedia(true).showAllVisualEffects();
        // These version gates mirror those in matchesPolicy, so the categories set here are the
        // ones compared there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) p.allowConversations(ZenPolicy.CONVERSATION_SENDERS_NONE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) p.allowPriorityChannels(false);
        return p.build();
    }

    public String create(String condition) {
        // Returns the rule id assigned by the system.
        if (!supported()) throw new IllegalStateException("此系统不支持独立的声音规则");
        // The condition becomes the rule's URI. find and read locate the rule by that URI.
        return manager.addAutomaticZenRule(new AutomaticZenRule(NAME, null, configuration,
                Uri.parse(condition), policy(), NotificationManager.INTERRUPTION_FILTER_PRIORITY, true));
    }

    /** 策略为 null 时规则沿用系统配置，视为不匹配。 */
    private boolean matchesPolicy(ZenPolicy p) {
        if (p == null) return false;
        // Older releases skip the version-gated checks. For example, on API 29 the conversation
        // category is never compared because policy() could not set it.
        return p.getPriorityCategoryCalls() == ZenPolicy.STATE_ALLOW
                && p.getPriorityCallSenders() == ZenPolicy.PEOPLE_TYPE_ANYONE
                && p.getPriorityCategoryRepeatCallers() == ZenPolicy.STATE_ALLOW
                && p.getPriorityCategoryAlarms() == ZenPolicy.STATE_ALLOW
                && p.getPriorityCategoryMedia() == ZenPolicy.STATE_ALLOW
                && p.getPriorityCategoryMessages() == ZenPolicy.STATE_DISALLOW
                && p.getPriorityCategoryEvents() == ZenPolicy.STATE_DISALLOW
                && p.getPriorityCategoryReminders() == ZenPolicy.STATE_DISALLOW
                && p.getPriorityCategorySystem() == ZenPolicy.STATE_DISALLOW
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                    || p.getPriorityCategoryConversations() == ZenPolicy.STATE_DISALLOW)
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM
                    || p.getPriorityChannelsAllowed() == ZenPolicy.STATE_DISALLOW)
                && p.getVisualEffectAmbient() == ZenPolicy.STATE_ALLOW
                && p.getVisualEffectBadge() == ZenPolicy.STATE_ALLOW
                && p.getVisualEffectFullScreenIntent() == ZenPolicy.STATE_ALLOW
                && p.getVisualEffectLights() == ZenPolicy.STATE_ALLOW
                && p.getVisualEffectNotificationList() == ZenPolicy.STATE_ALLOW
                && p.getVisualEffectPeek() == ZenPolicy.STATE_ALLOW
                && p.getVisualEffectStatusBar() == ZenPolicy.STATE_ALLOW;
    }

    public Rule find(String condition) {
        // The condition is parsed again for each rule, and the first rule whose condition id
        // matches is read; with duplicates, which one wins depends on the map's order.
        for (Map.Entry<String, AutomaticZenRule> e : manager.getAutomaticZenRules().entrySet())
            if (Uri.parse(condition).equals(e.getValue().getConditionId())) return read(e.getKey(), condition);
        return null;
    }

    public Rule read(String ruleId, String condition) {
        AutomaticZenRule r = manager.getAutomaticZenRule(ruleId);
        if (r == null) return null;
        // Owned needs all six to match. For example, a rule whose policy now allows messages, or
        // that has a non-null owner, stays readable but is reported as not owned.
        boolean owned = Uri.parse(condition).equals(r.getConditionId()) && NAME.equals(r.getName())
                && configuration.equals(r.getConfigurationActivity()) && r.getOwner() == null
                && r.getInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_PRIORITY
                && matchesPolicy(r.getZenPolicy());
        Boolean status = null;
        // Live state is read only on API 35 and above; otherwise, or for any state other than true
        // or false, status stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            int state = manager.getAutomaticZenRuleState(ruleId);
            if (state == Condition.STATE_TRUE) status = true;
            else if (state == Condition.STATE_FALSE) status = false;
        }
        // The fingerprint is the rule's Parcel bytes in Base64, so comparing two fingerprints
        // shows any change in the fields the rule writes. The Parcel is recycled even if
        // marshalling throws.
        Parcel p = Parcel.obtain();
        String fingerprint;
        try { r.writeToParcel(p, 0); fingerprint = Base64.encodeToString(p.marshall(), Base64.NO_WRAP); }
        finally { p.recycle(); }
        // A rule without a condition id reports "" here.
        return new Rule(ruleId, r.getConditionId() == null ? "" : r.getConditionId().toString(),
                fingerprint, owned, r.isEnabled(), status);
    }

    public void activate(String ruleId, String conditionId) {
        manager.setAutomaticZenRuleState(ruleId,
                new Condition(Uri.parse(conditionId), NAME, Condition.STATE_TRUE));
    }

    /**
     * Returns the system's result for the removal.
     */
    public boolean remove(String ruleId) { return manager.removeAutomaticZenRule(ruleId); }
}
