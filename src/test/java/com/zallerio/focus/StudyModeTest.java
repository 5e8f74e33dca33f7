/*
 * Drives study mode end to end under Robolectric by feeding window events straight into the
 * connected FocusAccessibilityService. setUp registers fake launcher, dialer and home activities,
 * connects the service, starts MainActivity and saves study preferences through the CatFocus
 * bridge. Each test then starts a countdown session and calls window(), whose returned intent is
 * the service's reaction. A null result means the window was let through. A FocusBlockActivity
 * intent means it was covered, and a MainActivity intent means the user was sent back. The service
 * keeps static state, so tearDown resets it after every test.
 */
package com.zallerio.focus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;

import java.lang.reflect.Field;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemClock;

/** Study mode, temporary access, home/recents return and recovery. */
@RunWith(RobolectricTestRunner.class)
public class StudyModeTest {
    /**
     * GAME and VIDEO are ordinary launcher apps outside the whitelist, NOTES is whitelisted in
     * setUp, DIALER only answers tel dial intents, and HOME is the home-category activity that
     * acts as the launcher.
     */
    private static final String GAME = "com.example.game", NOTES = "com.example.notes",
            VIDEO = "com.example.video", DIALER = "com.example.dialer", HOME = "com.example.home";
    private Application app;
    private ShadowPackageManager packages;
    private MainActivity main;
    private FocusAccessibilityService service;

    @Before
    public void setUp() throws Exception {
        Bridged.freshProcess();
        FocusProtection.executionSucceeded();
        FocusProtection.invalidateNecessary();
        app = RuntimeEnvironment.getApplication();
        packages = shadowOf(app.getPackageManager());
        // Launcher entries make these packages launchable, which is how listApps later finds GAME.
        for (String name : new String[]{GAME, NOTES, VIDEO}) {
            activity(name, ".Main", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER, null);
        }
        // The dialer gets only an ACTION_DIAL filter with the tel scheme and no launcher category,
        // yet the first test still expects it to pass unblocked.
        activity(DIALER, ".Dial", Intent.ACTION_DIAL, Intent.CATEGORY_DEFAULT, "tel");
        activity(HOME, ".Home", Intent.ACTION_MAIN, Intent.CATEGORY_HOME, null);
        // Without an icon, listApps would have nothing to encode for GAME; the first test expects
        // a PNG data URI here.
        packages.setApplicationIcon(GAME, new ColorDrawable(Color.RED));
        service = Bridged.connectAccessibility().get();
        main = Bridged.start().get();
        // Turns on study mode, whitelists NOTES and enables navigationHomeRecents, which the
        // launcher-return test depends on.
        call("saveData", "{data:{preferences:{protection:{study:true,globalWhitelist:['" + NOTES
                + "'],enhancements:['navigationHomeRecents']}}}}");
    }

    @After
    public void tearDown() throws Exception {
        // The service keeps "instance" and "running" as statics, so without clearing them (null
        // and false) the next test would see this test's service.
        for (String name : new String[]{"instance", "running"}) {
            Field field = FocusAccessibilityService.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("running") ? false : null);
        }
    }

    /**
     * Registers pkg + name as an activity with one filter; CATEGORY_DEFAULT is always added beside
     * the given category, and a scheme only when non-null. For example, activity(DIALER, ".Dial",
     * ACTION_DIAL, CATEGORY_DEFAULT, "tel") yields com.example.dialer/com.example.dialer.Dial
     * accepting tel: dial intents.
     */
    private void activity(String pkg, String name, String action, String category, String scheme) {
        ComponentName component = new ComponentName(pkg, pkg + name);
        packages.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(category);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) filter.addDataScheme(scheme);
        packages.addIntentFilterForActivity(component, filter);
    }

    /**
     * targetMs 1500000 is a 25-minute countdown; the id s1 is the sessionId that grant() later
     * sends. Clearing the started-activity queue afterwards means window() only ever sees intents
     * caused by the windows it delivers.
     */
    private void startStudy() throws Exception {
        call("startFocus", "{id:'s1',itemId:'',themeId:'t',title:'数学',themeName:'学习',color:'#333',"
                + "mode:'countdown',targetMs:1500000,timeZone:'Asia/Shanghai'}");
        shadowOf(app).clearNextStartedActivities();
    }

    private JSONObject call(String method, String json) throws Exception {
        JSONObject data = Bridged.resolve(main, "CatFocus", method, json);
        // Idling the main looper lets work the call posted run before the caller asserts on it.
        shadowOf(Looper.getMainLooper()).idle();
        return data;
    }

    private String rejection(String method, String json) throws Exception {
        // Returns only the error text of a refused call; unlike call(), it does not idle the
        // looper.
        return Bridged.call(main, "CatFocus", method, json).error;
    }

    /** Delivers a window change to the connected service as the framework does. */
    private Intent window(String pkg, String className) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        event.setClassName(className);
        service.onAccessibilityEvent(event);
        // getNextStartedActivity consumes the queued intent, so each window() sees only what its
        // own event triggered.
        return shadowOf(app).getNextStartedActivity();
    }

    private FocusBlockActivity blockScreen(String pkg) {
        Intent block = window(pkg, pkg + ".Main");
        // The block intent must name FocusBlockActivity and carry the covered package; the screen
        // is then built from that very intent.
        assertEquals(FocusBlockActivity.class.getName(), block.getComponent().getClassName());
        assertEquals(pkg, block.getStringExtra(FocusBlockActivity.TARGET_PACKAGE));
        return Robolectric.buildActivity(FocusBlockActivity.class, block).setup().get();
    }

    private JSONObject temporaryAccess() throws Exception {
        return call("observeControl", "{}").getJSONObject("focus").getJSONObject("session")
                .getJSONObject("temporaryAccess");
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks that the whitelist, the dialer and this app itself pass while GAME is covered, until
     * the session ends.
     */
    @Test
    public void studyModeCoversOnlyAppsOutsideTheWhitelistUntilTheSessionEnds() throws Exception {
        startStudy();
        FocusBlockActivity screen = blockScreen(GAME);
        for (String allowed : new String[]{NOTES, DIALER, app.getPackageName()}) {
            assertNull(allowed, window(allowed, allowed + ".Main"));
        }
        JSONObject status = call("getProtectionStatus", "{}");
        assertEquals("protecting", status.getString("state"));
        // NOTES and this app's own package are listed in that order; the dialer is absent here
        // even though its windows pass.
        assertEquals("[\"" + NOTES + "\",\"" + app.getPackageName() + "\"]",
                status.getJSONArray("effectiveWhitelist").toString());
        JSONArray apps = call("listApps", "{}").getJSONArray("apps");
        String icon = "";
        for (int i = 0; i < apps.length(); i++) {
            if (apps.getJSONObject(i).getString("packageName").equals(GAME)) icon = apps.getJSONObject(i).getString("icon");
        }
        assertTrue(icon, icon.startsWith("data:image/png;base64,"));

        // The block screen survives 600 ms of looper time while the session runs. After finish it
        // is checked only after another 600 ms, so its close may be posted rather than immediate.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertFalse(screen.isFinishing());
        call("focusAction", "{action:'finish'}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(screen.isFinishing());
        // With the session ended, the same GAME window no longer triggers anything.
        assertNull(window(GAME, GAME + ".Main"));
    }

    @Test
    public void accessibilitySettingsOpenOnlyWhenPresentAndStayOpenForFiveMinutes() throws Exception {
        startStudy();
        // Before any accessibility-settings activity exists, the call is refused instead of
        // starting an unresolvable intent.
        assertEquals("系统没有此授权设置入口，请从系统设置进入", rejection("openAccessibilitySettings", "{}"));
        activity("com.android.settings", ".AccessibilitySettings", Settings.ACTION_ACCESSIBILITY_SETTINGS,
                Intent.CATEGORY_DEFAULT, null);
        call("openAccessibilitySettings", "{}");
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("com.android.settings/.AccessibilitySettings", opened.getComponent().flattenToShortString());
        // Right after opening, even a settings sub-page passes, while the clock has not moved.
        assertNull(window("com.android.settings", "com.android.settings.SubSettings"));
        // Five minutes later the same window is covered, with com.android.settings as the target
        // package.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        assertEquals("com.android.settings", window("com.android.settings", "com.android.settings.SubSettings")
                .getStringExtra(FocusBlockActivity.TARGET_PACKAGE));
    }

    @Test
    public void temporaryAccessFromTheBlockScreenCountsThreeUsesAndConfirmsReplacement() throws Exception {
        startStudy();
        FocusBlockActivity screen = blockScreen(GAME);
        ((Button) field(screen, "temporary")).performClick();
        // Choosing item 1 is shown to give about three minutes (remainingMs up to 180,000) and to
        // use one of three uses.
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(choice).clickOnItem(1);
        click(choice, AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
        assertEquals(GAME, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertEquals(2, temporaryAccess().getInt("remainingUses"));
        long left = temporaryAccess().getLong("remainingMs");
        // The lower bound of 170,000 ms leaves room for up to ten seconds of elapsed clock time.
        assertTrue(left + "", left > 170_000L && left <= 180_000L);
        assertNull(window(GAME, GAME + ".Main"));

        // While GAME holds access, VIDEO is still blocked.
        FocusBlockActivity other = blockScreen(VIDEO);
        ((Button) field(other, "temporary")).performClick();
        // Confirming without picking an item while GAME's access runs opens a replacement dialog
        // instead of granting; the use count stays 2 until that dialog is confirmed.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        AlertDialog replace = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("结束上一个临时放行？", shadowOf(replace).getTitle().toString());
        assertEquals(2, temporaryAccess().getInt("remainingUses"));
        click(replace, AlertDialog.BUTTON_POSITIVE);
        assertTrue(other.isFinishing());
        assertEquals(VIDEO, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        left = temporaryAccess().getLong("remainingMs");
        // The default choice gives about one minute (50–60 s), and replacing costs the second use,
        // leaving 1.
        assertTrue(left + "", left > 50_000L && left <= 60_000L);
        assertEquals(1, temporaryAccess().getInt("remainingUses"));

        FocusControl control = new FocusControl(app);
        // These durations, including a string and a fraction, are all denied.
        for (Object minutes : new Object[]{2, "3", 1.5}) {
            assertEquals("denied", grant(control, GAME, minutes, "bad", true).getString("status"));
        }
        // A 5-minute grant with requestId r1 takes the last use.
        JSONObject first = grant(control, GAME, 5, "r1", true);
        assertEquals("granted", first.getString("status"));
        // Repeating r1 is reported as a replay of the same grant; remainingUses stays 0 rather
        // than going negative or granting again.
        JSONObject retried = grant(control, GAME, 5, "r1", true);
        assertEquals("granted", retried.getString("status"));
        assertTrue(retried.getBoolean("replayed"));
        assertEquals(0, retried.getJSONObject("state").getInt("remainingUses"));
        // Advancing six minutes outlasts the 5-minute grant, and a new request is then refused
        // with the used-up reason.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
        assertEquals("本轮三次临时放行已用完", grant(control, VIDEO, 1, "r2", false).getString("reason"));
    }

    private JSONObject grant(FocusControl control, String pkg, Object minutes, String id, boolean confirm)
            throws Exception {
        // sessionId s1 matches startStudy(); replaceConfirmed stands in for the dialog's
        // confirmation.
        return control.grantTemporaryAccess(new JSONObject().put("sessionId", "s1").put("targetPackage", pkg)
                .put("durationMinutes", minutes).put("requestId", id).put("replaceConfirmed", confirm));
    }

    private static Object field(Object owner, String name) throws Exception {
        // Reads a private field by reflection, such as the block screen's "temporary" button.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void aLauncherWindowReturnsToTheAppAndTheReturnIsReportedOnceMainAppears() throws Exception {
        startStudy();
        // A home window relaunches MainActivity with returnToFocus set, and the navigation state
        // becomes armed until the return is seen.
        Intent back = window(HOME, HOME + ".Home");
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("returnToFocus", false));
        assertEquals("armed", call("observeControl", "{}").getJSONObject("navigation").getString("state"));
        // Without MainActivity gaining focus within 3.1 s, the armed state turns into failed.
        ShadowSystemClock.advanceBy(Duration.ofMillis(3_100));
        assertEquals("failed", call("observeControl", "{}").getJSONObject("navigation").getString("state"));
        assertEquals(MainActivity.class.getName(), window(HOME, HOME + ".Home").getComponent().getClassName());
        // Only the window-focus callback on MainActivity reports the return; the state goes back
        // to protecting, with launcher as the last target.
        main.onWindowFocusChanged(true);
        JSONObject navigation = call("observeControl", "{}").getJSONObject("navigation");
        assertEquals("protecting", navigation.getString("state"));
        assertEquals("launcher", navigation.getString("lastTarget"));
    }

    @Test
    public void recoveryPreviewsTheStepsAndAConfirmedRevisionWithdrawsTheBlock() throws Exception {
        // The revision taken before any session serves as a stale revision.
        String stale = call("previewRecovery", "{}").getString("revision");
        startStudy();
        FocusBlockActivity screen = blockScreen(GAME);
        JSONObject preview = call("previewRecovery", "{}");
        assertTrue(preview.getBoolean("pending"));
        // While the session runs, recovery lists two steps, applications first and navigation
        // second, and the first is still active.
        JSONArray steps = preview.getJSONArray("steps");
        assertEquals(2, steps.length());
        assertEquals(FocusRecovery.APPLICATIONS, steps.getJSONObject(0).getString("capability"));
        assertEquals(FocusRecovery.NAVIGATION, steps.getJSONObject(1).getString("capability"));
        assertEquals("active", steps.getJSONObject(0).getString("status"));

        // A stale revision is refused and the block screen stays up, so nothing is withdrawn
        // unless the current preview was confirmed.
        assertEquals("恢复项目已变化，请重新查看影响清单后确认",
                rejection("confirmRecovery", new JSONObject().put("revision", stale).toString()));
        assertFalse(screen.isFinishing());
        // Confirming with the current revision restores the steps, closes the block screen and
        // stops covering both GAME and the launcher.
        JSONObject done = call("confirmRecovery",
                new JSONObject().put("revision", preview.getString("revision")).toString());
        assertFalse(done.getBoolean("pending"));
        assertEquals("restored", done.getJSONArray("steps").getJSONObject(0).getString("status"));
        assertTrue(screen.isFinishing());
        assertNull(window(GAME, GAME + ".Main"));
        assertNull(window(HOME, HOME + ".Home"));
        assertEquals("recovered", call("getProtectionStatus", "{}").getString("state"));
    }
}
