/*
 * Decides, from a window tree alone, whether a system window is offering to stop, remove or
 * disable this app. target first requires some node to name the app by exact package, exact
 * component or exact label. It then walks ACTIONS in order and returns the first kind that any
 * node offers. candidateClass is a separate exact-match filter on a window's class name.
 * Everything here is static and stateless and works on Node trees.
 */
package com.zallerio.focus;

import java.util.Locale;

/**
 * Recognises the system windows where this app can be force-stopped, uninstalled or have a grant
 * revoked: AOSP settings, package-installer and permission-controller classes, with Chinese or
 * English action texts. Anything else is left alone.
 */
final class AntiCloseWindow {
    private AntiCloseWindow() {
    }

    /** One node of a window tree as read from the accessibility service. */
    static final class Node {
        final String packageName, id, text, className;
        final Node[] children;

        Node(String packageName, String id, String text, String className, Node[] children) {
            this.packageName = packageName;
            this.id = id;
            // Null text becomes "" and null children become an empty array. identifies and offers
            // can then trim, compare and recurse without null checks, and an empty array ends the
            // recursion.
            this.text = text == null ? "" : text;
            this.className = className;
            this.children = children == null ? new Node[0] : children;
        }
    }

    private static final String[] CLASSES = {
            "com.android.settings.applications.InstalledAppDetails",
            "com.android.settings.applications.InstalledAppDetailsTop",
            "com.android.settings.Settings$AppInfoDashboardActivity",
            "com.android.settings.SubSettings",
            "com.android.settings.Settings$AccessibilitySettingsActivity",
            "com.android.settings.Settings$AccessibilityDetailsSettingsActivity",
            "com.android.settings.Settings$NotificationAccessSettingsActivity",
            "com.android.settings.Settings$NotificationAccessDetailsActivity",
            "com.android.settings.Settings$DeviceAdminSettingsActivity",
            "com.android.settings.Settings$SpecialAccessSettingsActivity",
            "com.android.settings.DeviceAdminAdd",
            "com.android.settings.applications.specialaccess.deviceadmin.DeviceAdminAdd",
            "com.android.packageinstaller.UninstallerActivity",
            "com.android.packageinstaller.handheld.UninstallAlertDialogFragment",
            "com.android.permissioncontroller.permission.ui.ManagePermissionsActivity",
            "android.app.AlertDialog",
            "androidx.appcompat.app.AlertDialog",
    };

    /**
     * Simple names that are appended to the own package to form the component names ownComponent
     * accepts. A component not listed here does not identify the app.
     */
    private static final String[] COMPONENTS = {"MainActivity", "LauncherAlias", "FocusBlockActivity",
            "DndRuleActivity", "WallpaperConfirmationActivity", "ReminderReceiver",
            "FocusNotificationListener", "FocusAccessibilityService", "FocusWallpaperService"};

    /** Action words by the kind they name; force-stop comes before the shorter 停止/Stop. */
    private static final String[][] ACTIONS = {
            {"force-stop", "强行停止", "强制停止", "force stop"},
            {"uninstall", "卸载", "uninstall"},
            {"disable", "停用", "disable", "deactivate"},
            {"revoke", "关闭", "停止", "turn off", "stop"},
    };

    static boolean candidateClass(String className) {
        if (className == null) return false;
        // Exact string match only, so any class name not spelled exactly as listed returns false.
        for (String known : CLASSES) if (known.equals(className)) return true;
        return false;
    }

    /**
     * Returns the kind of entry the window offers for this app, or "" when the window is not
     * about this app or offers no such action. An empty label is ambiguous and never identifies.
     */
    static String target(String packageName, String className, Node root, String ownPackage,
                         String appLabel) {
        // Identity is checked across the whole tree before any action. An action word on a page
        // about another app therefore never yields a kind.
        if (root == null || !identifies(root, ownPackage, appLabel)) return "";
        // Kinds are tried in ACTIONS order and the first match wins. A window showing both "Force
        // stop" and "Stop" returns force-stop, and one with "Uninstall" and "Turn off" returns
        // uninstall.
        for (String[] kind : ACTIONS) if (offers(root, kind)) return kind[0];
        return "";
    }

    private static boolean identifies(Node node, String ownPackage, String appLabel) {
        // Text is trimmed but compared case-sensitively and as a whole. "小猫专注 Pro" therefore does
        // not match the label "小猫专注".
        String text = node.text.trim();
        if (text.equals(ownPackage) || ownComponent(text, ownPackage)
                || (appLabel != null && !appLabel.isEmpty() && text.equals(appLabel))) return true;
        for (Node child : node.children) if (identifies(child, ownPackage, appLabel)) return true;
        return false;
    }

    /**
     * One of the manifest's components, by class name or flattened (long or short form). A mere
     * prefix is not enough: com.zallerio.focus.pro is another app.
     */
    private static boolean ownComponent(String text, String ownPackage) {
        for (String simple : COMPONENTS) {
            String name = ownPackage + "." + simple;
            // Three spellings per component. For FocusWallpaperService and package p they are
            // p.FocusWallpaperService, p/p.FocusWallpaperService and p/.FocusWallpaperService.
            if (text.equals(name) || text.equals(ownPackage + "/" + name) || text.equals(ownPackage + "/." + simple)) return true;
        }
        return false;
    }

    /** A button or title whose text is the word, or a short confirmation question holding it. */
    private static boolean offers(Node node, String[] kind) {
        // Lower-cased with Locale.ROOT so the English words match whatever the device locale is.
        // The Chinese entries are unaffected.
        String text = node.text.trim().toLowerCase(Locale.ROOT);
        // A question ends in an ASCII or full-width question mark, or in 吗.
        boolean question = text.endsWith("?") || text.endsWith("？") || text.endsWith("吗");
        for (int index = 1; index < kind.length; index++) {
            // Because && binds tighter than ||, a node matches on exact text, or on containing the
            // word when it is a question of at most 80 characters. "Stop" equals "stop", and "Turn
            // off access for this app?" contains "turn off". "Stop everything now" matches nothing
            // because it is not a question.
            if (text.equals(kind[index]) || question && text.length() <= 80 && text.contains(kind[index])) return true;
        }
        // Every node in the tree is tried for one kind before target moves to the next kind.
        for (Node child : node.children) if (offers(child, kind)) return true;
        return false;
    }
}
