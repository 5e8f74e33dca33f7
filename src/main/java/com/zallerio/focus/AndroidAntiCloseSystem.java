/*
 * Adapts Android to the AntiCloseSystem interface. It reports whether the accessibility service is
 * authorized and connected, and decides whether a package is one of a few system settings,
 * installer or permission screens. It also reads that package's active window into a small
 * AntiCloseWindow.Node tree. A supplied state object replaces the static FocusProtection and
 * FocusAccessibilityService checks for authorization and connection. returnToFocus delegates to
 * the accessibility service, and identity reports the app's accessibility, admin and owner status
 * as JSON.
 */
package com.zallerio.focus;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

final class AndroidAntiCloseSystem implements AntiCloseSystem {
    private final Context context;
    private final FocusProtection.AccessibilityState state;

    AndroidAntiCloseSystem(Context context, FocusProtection.AccessibilityState state) {
        this.context = context;
        this.state = state;
    }

    /**
     * With no state object, authorization falls back to the static FocusProtection check;
     * connected does the same with the service.
     */
    public boolean authorized() { return state == null ? FocusProtection.authorized(context) : state.authorized(); }
    public boolean connected() { return state == null ? FocusAccessibilityService.connected() : state.connected(); }
    public boolean systemSurface(String packageName) {
        // Only these five package names can qualify, and only when the installed package carries
        // FLAG_SYSTEM, so a user app reusing one of the names is rejected.
        if (!"com.android.settings".equals(packageName)
                && !"com.android.packageinstaller".equals(packageName)
                && !"com.google.android.packageinstaller".equals(packageName)
                && !"com.android.permissioncontroller".equals(packageName)
                && !"com.google.android.permissioncontroller".equals(packageName)) return false;
        try {
            return (context.getPackageManager().getApplicationInfo(packageName, 0).flags
                    & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (Exception ignored) {
            return false;
        }
    }
    public String appLabel() {
        String own = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        List<ApplicationInfo> apps = context.getPackageManager().getInstalledApplications(0);
        // The label is returned only when it is unambiguous: with more than 512 installed apps, or
        // when any other package has the same label, the result is "".
        if (apps.size() > 512) return "";
        for (ApplicationInfo app : apps) {
            if (!context.getPackageName().equals(app.packageName) && own.contentEquals(app.loadLabel(context.getPackageManager()))) return "";
        }
        return own;
    }
    public AntiCloseWindow.Node root(String packageName) {
        AccessibilityNodeInfo root = FocusAccessibilityService.activeSystemRoot(packageName); return root == null ? null : read(root, packageName, 0, new int[]{0});
    }
    /**
     * count is a one-element array so every recursive call adds to one shared total.
     */
    private AntiCloseWindow.Node read(AccessibilityNodeInfo node, String packageName, int depth, int[] count) {
        try {
            // The increment runs before the checks, so rejected nodes also use up the budget of
            // 160. A node from another package is dropped together with its whole subtree.
            if (++count[0] > 160 || depth > 12 || node.getPackageName() == null
                    || !packageName.contentEquals(node.getPackageName())) return null;
            List<AntiCloseWindow.Node> children = new ArrayList<>();
            // The loop also stops once the shared count reaches 160. If the first child's subtree
            // uses all 160, later siblings are never read.
            for (int i = 0; i < Math.min(node.getChildCount(), 160) && count[0] < 160; i++) {
                AccessibilityNodeInfo child = node.getChild(i);
                if (child == null) continue;
                AntiCloseWindow.Node parsed = read(child, packageName, depth + 1, count);
                if (parsed != null) children.add(parsed);
            }
            String id = node.getViewIdResourceName();
            CharSequence textValue = node.getText();
            // Settings' collapsing toolbar can hold its title only in the content description, so
            // that is used when the text is empty.
            if ((textValue == null || textValue.length() == 0)
                    && "com.android.settings".equals(packageName)
                    && "com.android.settings:id/collapsing_toolbar".equals(id))
                textValue = node.getContentDescription();
            CharSequence className = node.getClassName();
            // Text longer than 256 characters becomes "" rather than being cut.
            String text = textValue != null && textValue.length() <= 256 ? textValue.toString() : "";
            return new AntiCloseWindow.Node(packageName, id, text, className == null ? "" : className.toString(),
                    children.toArray(new AntiCloseWindow.Node[0]));
        } finally {
            // Each node is recycled after its children are read, including nodes rejected by the
            // early return, because that return is inside the try.
            node.recycle();
        }
    }
    public void returnToFocus() {
        if (!FocusAccessibilityService.returnToFocus(context, "anti-close"))
            throw new IllegalStateException("无障碍执行器未连接");
    }
    public JSONObject identity() throws Exception {
        DevicePolicyManager policy = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        boolean ordinaryAdmin = false;
        if (policy != null) {
            List<ComponentName> admins = policy.getActiveAdmins();
            // ordinaryAdmin is true when any active admin component belongs to this package; an
            // absent list leaves it false.
            if (admins != null) for (ComponentName admin : admins)
                ordinaryAdmin |= context.getPackageName().equals(admin.getPackageName());
        }
        return new JSONObject().put("accessibility", authorized())
                .put("ordinaryAdmin", ordinaryAdmin)
                .put("deviceOwner", policy != null && policy.isDeviceOwnerApp(context.getPackageName()))
                .put("profileOwner", policy != null && policy.isProfileOwnerApp(context.getPackageName()));
    }
}
