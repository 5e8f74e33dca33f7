/*
 * Checks precise anti-close end to end and through AntiCloseWindow directly, plus main-entry
 * routing under a restricted lock. Each test starts from a fresh process with the accessibility
 * service connected. detailsPage puts a one-level settings window in the service's active-window
 * slot, fires a window-state event, and returns any activity the service started. Plugin calls go
 * through Bridged against a started MainActivity, so they run as the web layer's would.
 */
package com.zallerio.focus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;


import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Precise anti-close, AntiCloseWindow's rules, and ControlSession seen by a lock's main entry. */
@RunWith(RobolectricTestRunner.class)
public class AntiCloseTest {
    private static final String SETTINGS = "com.android.settings", OWN = "com.zallerio.focus";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Connected anew before each test and destroyed after it, so no window or started activity
     * carries over between tests.
     */
    private ServiceController<FocusAccessibilityService> controller;

    @Before public void connect() throws Exception {
        Bridged.freshProcess();
        controller = Bridged.connectAccessibility();
    }

    @After public void disconnect() { controller.destroy(); }

    private void install(String packageName, int flags, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = flags;
        info.applicationInfo.nonLocalizedLabel = label;
        // Registers the package with the shadow PackageManager. FLAG_SYSTEM marks a system app,
        // and nonLocalizedLabel supplies the label directly.
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /** Sends the details page of the settings app whose window holds these texts; returns the started intent. */
    private Intent detailsPage(String... texts) {
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setPackageName(SETTINGS);
        for (String text : texts) {
            AccessibilityNodeInfo child = AccessibilityNodeInfo.obtain();
            child.setPackageName(SETTINGS);
            child.setText(text);
            shadowOf(root).addChild(child);
        }
        // Each call replaces the active window root, so the service sees only the latest page.
        shadowOf(controller.get()).setRootInActiveWindow(root);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(SETTINGS);
        // InstalledAppDetailsTop is one of AntiCloseWindow's candidate classes.
        event.setClassName("com.android.settings.applications.InstalledAppDetailsTop");
        controller.get().onAccessibilityEvent(event);
        // Null when the service started nothing, which is how the negative cases are asserted.
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    private static String lastTarget(MainActivity activity) throws Exception {
        JSONObject antiClose = Bridged.resolve(activity, "CatFocus", "observeControl", "{}").getJSONObject("antiClose");
        // lastTarget is JSON null until a window is acted on, and this maps it to Java null.
        return antiClose.isNull("lastTarget") ? null : antiClose.getString("lastTarget");
    }

    @Test public void ownDetailsPageReturnsToFocus() throws Exception {
        install(SETTINGS, ApplicationInfo.FLAG_SYSTEM, "设置");
        MainActivity activity = Bridged.start().get();
        // preciseAntiClose is enabled in preferences and a 25-minute countdown focus is started
        // before any window is sent.
        Bridged.resolve(activity, "CatFocus", "saveData",
                "{\"data\":{\"preferences\":{\"protection\":{\"enhancements\":[\"preciseAntiClose\"]}}}}");
        Bridged.resolve(activity, "CatFocus", "startFocus", "{\"id\":\"f1\",\"mode\":\"countdown\",\"targetMs\":1500000,\"title\":\"阅读\"}");

        // A page about another package starts nothing, even with a force-stop button on it.
        assertNull(detailsPage("com.other.app", "强行停止"));
        install("com.other.cat", 0, "小猫专注");
        // The label of another installed app does not identify this one, and no target is recorded
        // for either page.
        assertNull(detailsPage("小猫专注", "强行停止"));
        assertNull(lastTarget(activity));

        Intent started = detailsPage(OWN, "强行停止");
        // Only the page naming this package triggers a return: MainActivity is started with
        // returnToFocus set, and observeControl records force-stop.
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("returnToFocus", false));
        assertEquals("force-stop", lastTarget(activity));
    }

    private static String target(String label, String... texts) {
        AntiCloseWindow.Node[] children = new AntiCloseWindow.Node[texts.length];
        // The texts go on the children and the root's text is empty, so any match comes from a
        // child.
        for (int i = 0; i < texts.length; i++) children[i] = new AntiCloseWindow.Node(SETTINGS, "", texts[i], "", null);
        return AntiCloseWindow.target(SETTINGS, "com.android.settings.SubSettings",
                new AntiCloseWindow.Node(SETTINGS, "", "", "", children), OWN, label);
    }

    @Test public void targetNeedsThisAppAndAnAction() {
        // An empty label still lets the package text identify the app, and "Force stop" matches
        // case-insensitively.
        assertEquals("force-stop", target("", OWN, "Force stop"));
        assertEquals("uninstall", target("小猫专注", "小猫专注", "卸载"));
        // The short flattened component form identifies the app.
        assertEquals("revoke", target("", OWN + "/.FocusAccessibilityService", "Turn off"));
        // With no label passed, label text identifies nothing.
        assertEquals("", target("", "小猫专注", "卸载"));
        // The app is identified, but "打开" is not in any action list.
        assertEquals("", target("小猫专注", OWN, "打开"));
        // A longer package and a label with a suffix both fail exact matching.
        assertEquals("", target("小猫专注", OWN + ".pro", "强行停止"));
        assertEquals("", target("小猫专注", "小猫专注 Pro", "强行停止"));
        // A null root yields "" rather than throwing.
        assertEquals("", AntiCloseWindow.target(SETTINGS, "", null, OWN, "小猫专注"));
    }

    @Test public void restrictedLockRedirectsMainEntry() throws Exception {
        MainActivity activity = Bridged.start().get();
        // The configuration is only saved, so routes stay unchanged until startLock runs it.
        Bridged.resolve(activity, "CatFocus", "saveData", "{\"data\":{\"lockConfigurations\":[{\"id\":\"l1\","
                + "\"name\":\"晚自习\",\"minutes\":25,\"enhancements\":[\"lockMainInterfaceRestricted\"]}]}}");
        assertEquals("/tasks", entry(activity, "/tasks"));
        Bridged.resolve(activity, "CatFocus", "startLock", "{\"configurationId\":\"l1\"}");
        // While the restricted lock runs, /tasks is redirected to /lock, but /help is left as
        // requested.
        assertEquals("/lock", entry(activity, "/tasks"));
        assertEquals("/help", entry(activity, "/help"));
    }

    private static String entry(MainActivity activity, String path) throws Exception {
        return Bridged.resolve(activity, "CatFocus", "resolveMainEntry", new JSONObject().put("path", path).toString()).getString("path");
    }
}
