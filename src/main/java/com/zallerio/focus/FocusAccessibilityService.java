/*
 * An accessibility service that tracks the foreground window and asks FocusControl and
 * FocusProtection whether to intervene. Each window-state change records the package and class,
 * then runs enforceForeground. It gives the anti-close and navigation handlers first refusal.
 * Otherwise it reads the control status, schedules a recheck as a temporary grant for that app
 * runs out, and opens FocusBlockActivity when FocusProtection.shouldBlock says so. Content changes
 * only re-run the anti-close check, for the last recorded foreground window. The service publishes
 * itself through static fields so other code can read a system window's node tree or bring the
 * main screen forward. Input-method and configuration changes clear FocusProtection's cached
 * state.
 */
package com.zallerio.focus;

import android.accessibilityservice.AccessibilityService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import org.json.JSONObject;

public class FocusAccessibilityService extends AccessibilityService {
    /**
     * volatile, so values written by the service callbacks are seen by any thread calling the
     * static helpers.
     */
    private static volatile FocusAccessibilityService instance;
    private static volatile boolean running;

    static boolean connected() { return running; }
    /**
     * Returns null unless the service is connected and the package is a system surface. The caller
     * is responsible for recycling any node it gets.
     */
    static AccessibilityNodeInfo activeSystemRoot(String packageName) {
        FocusAccessibilityService service = instance;
        if (service == null || !running || !new AndroidAntiCloseSystem(service, null)
                .systemSurface(packageName)) return null;
        AccessibilityNodeInfo root = service.getRootInActiveWindow();
        // The active window must belong to the requested package.
        if (root != null && (root.getPackageName() == null
                || !packageName.contentEquals(root.getPackageName()))) {
            root.recycle();
            return null;
        }
        return root;
    }
    /**
     * Returns false while disconnected. For "recents", a back action is done first before the main
     * screen is started.
     */
    static boolean returnToFocus(Context context, String action) {
        FocusAccessibilityService service = instance;
        if (service == null || !running) return false;
        if ("recents".equals(action)) service.performGlobalAction(GLOBAL_ACTION_BACK);
        service.startActivity(new Intent(service, MainActivity.class)
                .putExtra("returnToFocus", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        return true;
    }

    /**
     * Handler on the main looper, used only for the expiry recheck.
     */
    private final Handler expiry = new Handler(Looper.getMainLooper());
    /**
     * Set only by window-state events. Content-change events reuse the last values.
     */
    private String foregroundPackage = "", foregroundClass = "";
    private final Runnable enforce = () -> enforceForeground();
    private final BroadcastReceiver changes = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            FocusProtection.invalidateNecessary();
        }
    };

    @Override public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(Intent.ACTION_INPUT_METHOD_CHANGED);
        // From Android 13 an export flag is required; the receiver is registered as not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(changes, filter, RECEIVER_NOT_EXPORTED);
        else registerReceiver(changes, filter);
    }

    @Override public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        FocusProtection.invalidateNecessary();
    }
    @Override protected void onServiceConnected() {
        instance = this; running = true; FocusProtection.executionSucceeded();
        FocusProtection.invalidateNecessary();
    }
    @Override public boolean onUnbind(Intent intent) {
        instance = null; running = false; return super.onUnbind(intent);
    }
    @Override public void onDestroy() {
        // The pending recheck is removed so it cannot run after the service is destroyed.
        expiry.removeCallbacks(enforce); instance = null; running = false;
        unregisterReceiver(changes); super.onDestroy();
    }
    @Override public void onInterrupt() {}
    @Override public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null || event.getPackageName() == null) return;
        String pkg = event.getPackageName().toString();
        // A content change is acted on only when it comes from the recorded foreground package,
        // the class is an anti-close candidate, and the package is a system surface. Failures are
        // ignored.
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) {
            if (foregroundPackage.contentEquals(pkg) && AntiCloseWindow.candidateClass(
                    foregroundClass) && new AndroidAntiCloseSystem(this, null)
                    .systemSurface(foregroundPackage))
                try {
                    new FocusControl(this).antiCloseWindow(foregroundPackage, foregroundClass);
                } catch (Exception ignored) {}
            return;
        }
        // Event types other than window-state changes are ignored.
        if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return;
        foregroundPackage = pkg;
        foregroundClass = event.getClassName() == null ? "" : event.getClassName().toString();
        enforceForeground();
    }

    private void enforceForeground() {
        // Any earlier recheck is cancelled, so at most one is pending.
        expiry.removeCallbacks(enforce);
        try {
            FocusControl control = new FocusControl(this);
            // When either handler takes the window, no block check runs and no recheck is
            // scheduled.
            if (control.antiCloseWindow(foregroundPackage, foregroundClass)) return;
            if (control.navigationWindow(foregroundPackage, foregroundClass)) return;
            JSONObject status = control.observeControl();
            JSONObject session = ControlSession.from(status);
            // Delay example: 300 ms left gives 320 ms; 5000 ms left gives 1020 ms. The recheck
            // then posts again until the grant is used up.
            JSONObject grant = session == null ? null
                    : session.optJSONObject("temporaryAccess");
            // Re-check shortly before the temporary grant for this app expires.
            if (grant != null && grant.optLong("remainingMs") > 0
                    && foregroundPackage.equals(grant.optString("targetPackage")))
                expiry.postDelayed(enforce,
                        Math.min(1000L, grant.optLong("remainingMs")) + 20L);
            if (!FocusProtection.shouldBlock(this, status, foregroundPackage, foregroundClass))
                return;
            startActivity(new Intent(this, FocusBlockActivity.class)
                    .putExtra(FocusBlockActivity.TARGET_PACKAGE, foregroundPackage)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP));
            // Success is reported only after a launch. Any exception goes to executionFailed.
            FocusProtection.executionSucceeded();
        } catch (Exception error) { FocusProtection.executionFailed(error); }
    }
}
