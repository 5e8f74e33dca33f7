/*
 * Decides which apps a focus or lock session may open, and whether a foreground package should be
 * blocked, using the app's accessibility service. When a session starts, capture and captureLock
 * store the whitelist and enhancement options in a protection object. That whitelist comes from
 * the global preferences or from an item's or lock configuration's custom list. Later, status and
 * shouldBlock read that object back from the session observation through ControlSession.from.
 * Static state shared across calls holds a timed settings-screen exemption, the last execution
 * failure message and a five-second cache of packages that are never blocked.
 */
package com.zallerio.focus;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.util.Base64;
import android.view.accessibility.AccessibilityManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FocusProtection {
    /**
     * Together with settingsUntil this forms one time-boxed exemption: a single package allowed
     * until an elapsedRealtime deadline, and setting a new one replaces the previous package.
     */
    private static String settingsPackage = "";
    private static long settingsUntil;
    /**
     * Volatile so a write is visible to readers on other threads; while non-empty, status reports
     * "failed" with this message as the reason and reports active as false.
     */
    private static volatile String executionFailure = "";
    static void executionFailed(Exception error) {
        executionFailure = "无法显示应用阻挡页：" + error.getClass().getSimpleName();
    }
    static void executionSucceeded() { executionFailure = ""; }
    /**
     * elapsedRealtime of the last necessaryPackages rebuild; zero means there is no usable cache,
     * which is how invalidateNecessary forces a rebuild on the next call.
     */
    private static long exceptionsChecked;
    private static Set<String> cachedNecessary = new HashSet<>();
    static synchronized void invalidateNecessary() { exceptionsChecked = 0L; }
    /**
     * Walks data, then preferences, then protection, and returns an empty object when any level is
     * missing, so callers can use opt lookups without null checks.
     */
    static JSONObject preferences(LocalStore store) throws JSONException {
        JSONObject data = store.read("data");
        JSONObject prefs = data == null ? null : data.optJSONObject("preferences");
        JSONObject protection = prefs == null ? null : prefs.optJSONObject("protection");
        return protection == null ? new JSONObject() : protection;
    }
    /**
     * Only checks that this app's service appears among the enabled accessibility services,
     * matched by unflattening each service id to a ComponentName; whether the service is connected
     * is checked separately.
     */
    static boolean authorized(Context context) {
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (manager == null) return false;
        ComponentName own = new ComponentName(context, FocusAccessibilityService.class);
        for (AccessibilityServiceInfo service :
                manager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)) {
            if (own.equals(ComponentName.unflattenFromString(service.getId()))) return true;
        }
        return false;
    }
    /**
     * Binds the accessibility checks to the live system state; the four-argument overload accepts
     * any AccessibilityState so the checks can be supplied separately.
     */
    static JSONObject capture(Context context, LocalStore store, JSONObject session) throws JSONException {
        return capture(context, store, session, new AccessibilityState() {
            @Override public boolean authorized() { return FocusProtection.authorized(context); }
            @Override public boolean connected() { return FocusAccessibilityService.connected(); }
        });
    }
    static JSONObject captureLock(Context context, LocalStore store, JSONObject configuration) throws JSONException {
        return captureLock(context, store, configuration, new AccessibilityState() {
            @Override public boolean authorized() { return FocusProtection.authorized(context); }
            @Override public boolean connected() { return FocusAccessibilityService.connected(); }
        });
    }
    /**
     * Always requires the service, unlike capture, and always produces study true; the whitelist
     * is the configuration's custom list when its source is "custom", otherwise the global
     * whitelist.
     */
    static JSONObject captureLock(Context context, LocalStore store,
                                  JSONObject configuration,
                                  AccessibilityState accessibility) throws JSONException {
        if (!accessibility.authorized() || !accessibility.connected()) {
            throw new IllegalStateException("锁机待授权：请启用小猫专注无障碍服务，并返回确认服务已连接");
        }
        JSONObject custom = configuration.optJSONObject("whitelist");
        boolean isCustom = custom != null && "custom".equals(custom.optString("source"));
        LinkedHashSet<String> packages = new LinkedHashSet<>();
        addPackages(packages, isCustom ? custom.optJSONArray("packages")
                : preferences(store).optJSONArray("globalWhitelist"));
        // The app's own package is always whitelisted. For example, custom packages ["a", "a", "
        // "] yield ["a", own package], because the set drops duplicates and addPackages skips
        // blank entries.
        packages.add(context.getPackageName());
        return new JSONObject()
                .put("study", true)
                .put("source", isCustom ? "custom" : "global")
                .put("whitelist", new JSONArray(packages))
                .put("enhancements", lockEnhancements(store, configuration));
    }
    // Uses the configuration's own enhancements when present, otherwise the global preferences.
    static JSONArray lockEnhancements(LocalStore store, JSONObject configuration) throws JSONException {
        JSONObject prefs = configuration.has("enhancements") ? configuration : preferences(store);
        if (prefs.has("enhancements")) prefs.getJSONArray("enhancements");
        return selectedEnhancements(prefs);
    }
    /**
     * The service is required only when the stored study preference is on; otherwise the snapshot
     * is still built with study false.
     */
    static JSONObject capture(Context context, LocalStore store, JSONObject session,
                              AccessibilityState accessibility) throws JSONException {
        JSONObject prefs = preferences(store);
        boolean study = prefs.optBoolean("study", false);
        if (study && (!accessibility.authorized() || !accessibility.connected())) {
            throw new IllegalStateException("学霸模式待授权：请启用小猫专注无障碍服务，并返回确认服务已连接");
        }
        LinkedHashSet<String> packages = new LinkedHashSet<>();
        JSONArray globals = prefs.optJSONArray("globalWhitelist");
        String source = "global";
        JSONObject data = store.read("data");
        JSONArray items = data == null ? null : data.optJSONArray("items");
        String itemId = session.optString("itemId", "");
        // The first non-deleted item whose id matches the session's itemId ends the search, even
        // when its whitelist is not custom, in which case the global list stays in use.
        if (items != null && !itemId.isEmpty()) {
            for (int index = 0; index < items.length(); index++) {
                JSONObject item = items.optJSONObject(index);
                if (item == null || item.optBoolean("deleted") || !itemId.equals(item.optString("id"))) continue;
                JSONObject custom = item.optJSONObject("whitelist");
                if (custom != null && "custom".equals(custom.optString("source"))) {
                    // A custom whitelist without a packages array leaves globals null, so only the
                    // app's own package ends up allowed.
                    globals = custom.optJSONArray("packages");
                    source = "custom";
                }
                break;
            }
        }
        // Entries are dropped only when empty, not when blank, so a whitespace-only name is kept
        // here; insertion order is preserved and duplicates collapse.
        if (globals != null) {
            for (int index = 0; index < globals.length(); index++) {
                Object value = globals.opt(index);
                if (value instanceof String && !((String) value).isEmpty()) packages.add((String) value);
            }
        }
        packages.add(context.getPackageName());
        return new JSONObject()
                .put("study", study)
                .put("source", source)
                .put("whitelist", new JSONArray(packages))
                .put("enhancements", selectedEnhancements(prefs));
    }
    /**
     * Keeps only the six known enhancement keys in their stored order, dropping anything else; a
     * missing array gives an empty result.
     */
    private static JSONArray selectedEnhancements(JSONObject preferences) {
        JSONArray source = preferences.optJSONArray("enhancements");
        JSONArray selected = new JSONArray();
        if (source == null) return selected;
        for (int index = 0; index < source.length(); index++) {
            String value = source.optString(index);
            if (FocusNavigation.OPTION.equals(value)
                    || RecentTasksProtection.KEY.equals(value)
                    || LauncherProtection.KEY.equals(value)
                    || FocusAntiClose.OPTION.equals(value)
                    || WallpaperProtection.KEY.equals(value)
                    || FocusRecovery.MAIN_ENTRY.equals(value)) selected.put(value);
        }
        return selected;
    }
    /**
     * Combines live authorization and connection, the stored study preference and the session's
     * protection snapshot into one report; the reported active value also requires the protection
     * to be effective.
     */
    static JSONObject status(Context context, LocalStore store, JSONObject observation) throws JSONException {
        boolean authorized = authorized(context);
        boolean connected = FocusAccessibilityService.connected();
        boolean preference = preferences(store).optBoolean("study", false);
        JSONObject session = ControlSession.from(observation);
        JSONObject protection = session == null ? null : session.optJSONObject("protection");
        boolean restricted = protection != null && protection.optBoolean("study");
        boolean withdrawn = protection != null && protection.optBoolean("applicationsWithdrawn");
        // Protection counts as active only for a study restriction that has not been withdrawn and
        // has no reconcile pending.
        boolean active = restricted && !withdrawn && !observation.optBoolean("needsReconcile");
        boolean effective = authorized && connected && executionFailure.isEmpty();
        String state;
        String reason;
        // A withdrawn restriction is checked first. It therefore reports "recovered" even when a
        // reconcile is pending or the service is disconnected.
        if (restricted && withdrawn) {
            state = "recovered";
            reason = "本轮应用限制已主动撤销；服务重连不会重新开启，计时仍继续";
        } else if (active) {
            // The reason is chosen by priority: the recorded execution failure first, then a
            // generic ineffective notice, then owner-specific text for a lock session versus any
            // other owner.
            state = effective ? "protecting" : "failed";
            reason = !executionFailure.isEmpty() ? executionFailure
                    : !effective ? "本轮应用限制已失效，请检查无障碍授权与服务连接"
                    : "lock".equals(observation.optString("owner"))
                    ? "本轮锁机保护中；有效白名单已固定" : "本轮有效白名单已固定；暂停计时仍限制应用";
        } else if (!preference) {
            state = "off";
            reason = !authorized ? "尚未启用无障碍服务"
                    : !connected ? "已授权，等待无障碍服务连接" : "应用限制未开启";
        } else if (!authorized || !connected) {
            state = "authorization";
            reason = !authorized ? "尚未启用无障碍服务" : "已授权，等待无障碍服务连接";
        } else {
            state = "ready";
            reason = "开始专注后执行应用限制";
        }
        // effectiveWhitelist reports the list captured into the session, not the current
        // preferences, so later preference edits do not show here during a session.
        return new JSONObject().put("supported", true).put("authorized", authorized)
                .put("connected", connected).put("active", active && effective)
                .put("preferenceEnabled", preference).put("state", state).put("reason", reason)
                .put("effectiveWhitelist", protection == null ? new JSONArray()
                        : protection.optJSONArray("whitelist"))
                .put("navigation", observation.optJSONObject("navigation"))
                .put("antiClose", observation.optJSONObject("antiClose"));
    }
    static boolean navigationRequested(JSONObject protection) {
        return enhancementRequested(protection, FocusNavigation.OPTION);
    }

    /**
     * Returns false for a null protection or a missing enhancements array; entries are compared as
     * strings.
     */
    static boolean enhancementRequested(JSONObject protection, String enhancement) {
        JSONArray enhancements = protection == null ? null : protection.optJSONArray("enhancements");
        if (enhancements == null) return false;
        for (int index = 0; index < enhancements.length(); index++) {
            if (enhancement.equals(enhancements.optString(index))) return true;
        }
        return false;
    }
    static void openSettings(Context context) {
        openAuthorizationSettings(context, new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
    }
    /**
     * Resolves the intent first to pin an explicit component and learn which package hosts the
     * settings screen. Nothing resolving throws instead of launching, and the package is exempted
     * before the launch so shouldBlock does not block the screen the user was sent to.
     */
    static void openAuthorizationSettings(Context context, Intent request) {
        ResolveInfo target = context.getPackageManager().resolveActivity(request, 0);
        if (target == null) {
            throw new IllegalStateException("系统没有此授权设置入口，请从系统设置进入");
        }
        request.setComponent(new ComponentName(target.activityInfo.packageName,
                target.activityInfo.name));
        request.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        allowSettingsForAuthorization(context, target.activityInfo.packageName);
        context.startActivity(request);
    }
    static void allowSettingsForAuthorization(Context context, String authorizationPackage) {
        settingsPackage = authorizationPackage;
        // 300_000 ms is five minutes on the elapsedRealtime clock, so wall-clock changes do not
        // shorten or extend it.
        settingsUntil = SystemClock.elapsedRealtime() + 300_000L;
    }
    static void clearSettingsAuthorization() {
        settingsPackage = "";
        settingsUntil = 0L;
    }
    /**
     * A null package is never allowed; after clearSettingsAuthorization the deadline of zero has
     * already passed, so no package matches.
     */
    static boolean settingsAuthorizationAllowed(String packageName) {
        return packageName != null
                && packageName.equals(settingsPackage)
                && SystemClock.elapsedRealtime() < settingsUntil;
    }
    /**
     * Every check returns false (allow) on the first match, and a package is blocked only when it
     * passes them all. In order, the checks cover: an empty name, a pending reconcile, an owner
     * other than focus or lock, a missing protection, this app, a restriction that is not study or
     * is withdrawn, a live temporary grant, the whitelist, necessary packages, the settings
     * exemption, anti-close system surfaces, then system UI and "android".
     */
    static boolean shouldBlock(Context context, JSONObject observation, String packageName, String className) {
        if (packageName == null || packageName.isEmpty()
                || observation.optBoolean("needsReconcile")
                || (!"focus".equals(observation.optString("owner")) && !"lock".equals(
                observation.optString("owner")))) return false;
        JSONObject session = ControlSession.from(observation);
        JSONObject protection = session == null ? null : session.optJSONObject("protection");
        if (protection == null || context.getPackageName().equals(packageName)) return false;
        if (!protection.optBoolean("study") || protection.optBoolean("applicationsWithdrawn")) return false;
        // A temporary grant only helps the package it targets, and only while remainingMs is
        // positive; a grant for another app has no effect here.
        JSONObject grant = session.optJSONObject("temporaryAccess");
        if (grant != null && grant.optLong("remainingMs") > 0L
                && packageName.equals(grant.optString("targetPackage"))) return false;
        JSONArray allowed = protection.optJSONArray("whitelist");
        if (allowed != null) {
            for (int index = 0; index < allowed.length(); index++) {
                if (packageName.equals(allowed.optString(index))) return false;
            }
        }
        if (necessaryPackages(context).contains(packageName)) {
            return false;
        }
        if (settingsAuthorizationAllowed(packageName)) {
            return false;
        }
        // The anti-close system-surface check is built only when that enhancement is requested, so
        // without it only system UI and "android" are exempted at the end.
        if (FocusAntiClose.requested(protection)
                && new AndroidAntiCloseSystem(context, null).systemSurface(packageName)) return false;
        return !packageName.equals("com.android.systemui")
                && !packageName.equals("android");
    }
    /**
     * Synchronized with invalidateNecessary so the cache time and set change together. Example: a
     * rebuild at 10000 ms is reused for a call at 14000 ms, but at 15000 ms the difference is
     * 5000, which is not under 5000, so the set is rebuilt.
     */
    private static synchronized Set<String> necessaryPackages(Context context) {
        long now = SystemClock.elapsedRealtime();
        if (exceptionsChecked > 0L && now - exceptionsChecked < 5_000L) {
            return cachedNecessary;
        }
        Set<String> packages = new HashSet<>();
        // The phone and telecom packages are always exempt; the default dialer, every handler of
        // dial and emergency dial for a tel: URI, the default home app and the current input
        // method are added when resolvable.
        packages.add("com.android.phone");
        packages.add("com.android.server.telecom");
        PackageManager manager = context.getPackageManager();
        TelecomManager telecom = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        if (telecom != null && telecom.getDefaultDialerPackage() != null) {
            packages.add(telecom.getDefaultDialerPackage());
        }
        for (String action : new String[]{Intent.ACTION_DIAL, "android.intent.action.EMERGENCY_DIAL"}) {
            Intent dial = new Intent(action, Uri.parse("tel:"));
            for (ResolveInfo info : manager.queryIntentActivities(dial, PackageManager.MATCH_DEFAULT_ONLY)) {
                packages.add(info.activityInfo.packageName);
            }
        }
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo homeInfo = manager.resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
        if (homeInfo != null) packages.add(homeInfo.activityInfo.packageName);
        // The default input method is stored as a flattened component name; a null or unparsable
        // value simply adds nothing.
        String method = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        ComponentName inputMethod = method == null ? null : ComponentName.unflattenFromString(method);
        if (inputMethod != null) packages.add(inputMethod.getPackageName());
        // A permission controller is exempt only when installed with FLAG_SYSTEM; a missing
        // package throws NameNotFoundException and is skipped.
        for (String permissionController : new String[]{
                "com.android.permissioncontroller", "com.google.android.permissioncontroller"}) {
            try {
                if ((manager.getApplicationInfo(permissionController, 0).flags
                        & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    packages.add(permissionController);
                }
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        // A new set replaces the cached one rather than being mutated, so a set returned by an
        // earlier call does not change afterwards.
        cachedNecessary = packages;
        exceptionsChecked = now;
        return packages;
    }
    /**
     * Builds the picker list keyed by package name so each app appears once. Launcher apps and
     * this app come first, then packages selected in the global whitelist, any non-deleted item's
     * custom list or any lock configuration's custom list that are not already listed.
     */
    static JSONArray apps(Context context, LocalStore store) throws JSONException {
        PackageManager manager = context.getPackageManager();
        LinkedHashMap<String, JSONObject> rows = new LinkedHashMap<>();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (ResolveInfo info : manager.queryIntentActivities(launcher, 0)) {
            ApplicationInfo app = info.activityInfo.applicationInfo;
            rows.put(app.packageName, appRow(context, app));
        }
        try {
            rows.put(context.getPackageName(), appRow(context,
                    manager.getApplicationInfo(context.getPackageName(), 0)));
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        LinkedHashSet<String> selected = new LinkedHashSet<>();
        addPackages(selected, preferences(store).optJSONArray("globalWhitelist"));
        JSONObject data = store.read("data");
        JSONArray items = data == null ? null : data.optJSONArray("items");
        if (items != null) {
            for (int index = 0; index < items.length(); index++) {
                JSONObject item = items.optJSONObject(index);
                if (item == null || item.optBoolean("deleted")) continue;
                JSONObject custom = item.optJSONObject("whitelist");
                if (custom != null && "custom".equals(custom.optString("source"))) {
                    addPackages(selected, custom.optJSONArray("packages"));
                }
            }
        }
        JSONArray configurations = data == null ? null : data.optJSONArray("lockConfigurations");
        if (configurations != null) {
            for (int index = 0; index < configurations.length(); index++) {
                JSONObject configuration = configurations.optJSONObject(index);
                JSONObject custom = configuration == null ? null : configuration.optJSONObject("whitelist");
                if (custom != null && "custom".equals(custom.optString("source"))) {
                    addPackages(selected, custom.optJSONArray("packages"));
                }
            }
        }
        for (String packageName : selected) {
            // Packages already listed keep their existing row; only packages not found by the
            // earlier queries are looked up individually.
            if (rows.containsKey(packageName)) continue;
            try {
                rows.put(packageName, appRow(context,
                        manager.getApplicationInfo(packageName, 0)));
            } catch (PackageManager.NameNotFoundException unavailable) {
                // A selected package that is no longer installed still gets a row, named by its
                // package and marked not installed, so it stays visible and removable.
                rows.put(packageName, new JSONObject()
                        .put("packageName", packageName)
                        .put("name", packageName)
                        .put("icon", JSONObject.NULL)
                        .put("system", false)
                        .put("installed", false)
                        .put("fixed", false));
            }
        }
        ArrayList<JSONObject> sorted = new ArrayList<>(rows.values());
        // Rows are ordered by display name ignoring case; List.sort is stable, so equal names keep
        // their insertion order.
        sorted.sort(Comparator.comparing(row -> row.optString("name"), String.CASE_INSENSITIVE_ORDER));
        return new JSONArray(sorted);
    }
    /**
     * Skips nulls, non-strings and blank strings (after trimming), but adds the original untrimmed
     * value.
     */
    private static void addPackages(Set<String> destination, JSONArray source) {
        if (source == null) return;
        for (int index = 0; index < source.length(); index++) {
            Object value = source.opt(index);
            if (value instanceof String && !((String) value).trim().isEmpty()) {
                destination.add((String) value);
            }
        }
    }
    /**
     * Renders the icon into a 64x64 ARGB bitmap and encodes it as a base64 PNG data URI. The
     * system flag covers both system and updated system apps, and fixed marks only this app's own
     * package.
     */
    private static JSONObject appRow(Context context, ApplicationInfo app)
            throws JSONException {
        PackageManager manager = context.getPackageManager();
        String icon = null;
        try {
            Drawable drawable = manager.getApplicationIcon(app);
            Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, 64, 64);
            drawable.draw(new Canvas(bitmap));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
            icon = "data:image/png;base64," + Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
            bitmap.recycle();
        } catch (RuntimeException iconFailure) {
            // The list remains fully usable without an application icon.
        }
        return new JSONObject()
                .put("packageName", app.packageName)
                .put("name", manager.getApplicationLabel(app))
                .put("icon", icon == null ? JSONObject.NULL : icon)
                .put("system", (app.flags & (ApplicationInfo.FLAG_SYSTEM
                        | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0)
                .put("installed", true)
                .put("fixed", app.packageName.equals(context.getPackageName()));
    }
    /**
     * Separates being enabled in accessibility settings from the service being connected; study
     * restriction requires both to be true.
     */
    interface AccessibilityState {
        boolean authorized();
        boolean connected();
    }
}
