/*
 * Tests wallpaper protection through the CatFocus bridge, with Robolectric's WallpaperManager as
 * the system. A round runs in order: import an original image, prepare a baseline, then start a
 * focus. The start launches WallpaperConfirmationActivity, which opens the live-wallpaper picker
 * for a result. confirm() answers as the picker would, installing this app's wallpaper service or
 * not. Finishing then writes the original back, and the tests also cover declined rounds, missing
 * sources and writes the system refuses.
 */
package com.zallerio.focus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Wallpaper protection through the CatFocus plugin, with Robolectric's WallpaperManager as the system. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperJobTest {
    /**
     * Flattened name of this app's live wallpaper service; it must match the picker extra, the
     * confirmation intent and the reported current component.
     */
    private static final String OWN = "com.zallerio.focus/com.zallerio.focus.FocusWallpaperService";
    private Application app;
    private WallpaperManager wallpapers;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Bridged.freshProcess();
        app = RuntimeEnvironment.getApplication();
        wallpapers = WallpaperManager.getInstance(app);
        // Permission to set a wallpaper component, which confirm() uses to install OWN.
        shadowOf(app).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT");
        // The system's live-wallpaper confirmation screen.
        ComponentName picker = new ComponentName("com.android.wallpaper.livepicker", "com.android.wallpaper.livepicker.Change");
        // Registers an activity for CHANGE_LIVE_WALLPAPER so the picker intent resolves.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(picker);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(picker,
                new IntentFilter("android.service.wallpaper.CHANGE_LIVE_WALLPAPER"));
        main = Bridged.start().get();
        // Enables wallpaperProtection before any test starts a focus.
        call("saveData", "{data:{preferences:{protection:{enhancements:['wallpaperProtection']}}}}");
    }

    private JSONObject call(String method, String json) throws Exception {
        return Bridged.resolve(main, "CatFocus", method, json);
    }

    private String rejected(String method, String json) throws Exception {
        return Bridged.call(main, "CatFocus", method, json).error;
    }

    private static String focus(String id) {
        // A 25-minute countdown in UTC with the given session id.
        return "{id:'" + id + "',itemId:'i',themeId:'t',title:'读书',themeName:'学习',color:'#335544',"
                + "mode:'countdown',targetMs:1500000,timeZone:'UTC'}";
    }

    private String phase() throws Exception { return call("getWallpaperStatus", "{}").getString("phase"); }

    private String image() throws Exception {
        File file = File.createTempFile("original", ".png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", file);
        return "{uri:'file://" + file.getPath() + "'}";
    }

    /** Import, baseline and a focus start; returns what the app started for the picker round. */
    private Intent begin(String id) throws Exception {
        call("importWallpaperOriginal", image());
        // Preparing must reach baseline_ready, or the start would not request the picker.
        assertEquals("baseline_ready", call("prepareWallpaper", "{limitsAccepted:true,originalMatches:true}").getString("phase"));
        call("startFocus", focus(id));
        // The first started activity after the start is the confirmation round.
        return shadowOf(app).getNextStartedActivity();
    }

    /** The confirmation activity as the system starts it; the picker answers, with or without our wallpaper. */
    private void confirm(Intent opened, boolean select) throws Exception {
        Activity confirmation = Robolectric.buildActivity(WallpaperConfirmationActivity.class, opened).setup().get();
        // The confirmation activity must ask the picker for OWN.
        Intent picker = shadowOf(confirmation).getNextStartedActivityForResult().intent;
        assertEquals(OWN, ((ComponentName) picker.getParcelableExtra(
                "android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT")).flattenToString());
        // The component is installed before the result arrives, so a RESULT_OK answer finds the
        // wallpaper actually active; a cancel leaves it unchanged.
        if (select) wallpapers.setWallpaperComponent(ComponentName.unflattenFromString(OWN));
        shadowOf(confirmation).receiveResult(picker, select ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        assertTrue(confirmation.isFinishing());
    }

    @Test
    public void pickerRoundTripActivatesAndFinishWritesTheOriginalBack() throws Exception {
        // A round whose picker comes back without our wallpaper.
        confirm(begin("f1"), false);
        // A picker answer without our wallpaper is recorded as declined.
        assertEquals("declined", phase());
        // Ends the declined round so the next begin() starts a fresh session.
        call("focusAction", "{action:'finish'}");

        Intent opened = begin("f2");
        assertEquals(WallpaperConfirmationActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(OWN, opened.getStringExtra("component"));
        // Each picker round carries a token next to the component.
        assertNotNull(opened.getStringExtra("pickerToken"));
        assertEquals("requested", phase());
        confirm(opened, true);
        JSONObject status = call("getWallpaperStatus", "{}");
        assertEquals("active", status.getString("phase"));
        assertEquals(OWN, status.getJSONObject("current").getString("component"));

        call("focusAction", "{action:'finish'}");
        assertEquals("restored", phase());
        // Restoring removes the live wallpaper and leaves a system bitmap, the original written
        // back.
        assertNull(wallpapers.getWallpaperInfo());
        assertNotNull(shadowOf(wallpapers).getBitmap(WallpaperManager.FLAG_SYSTEM));
    }

    @Test
    public void reachedCountdownIsRestoredOnceAndNotRequestedAgain() throws Exception {
        confirm(begin("f1"), true);
        // Clears the queue so the final check sees only intents started by the reads.
        shadowOf(app).clearNextStartedActivities();
        // The countdown passes its target; reads that do not close the focus synchronize it twice.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(26));
        call("lockAction", "{action:'read'}");
        // Reading after the target passes restores the wallpaper.
        assertEquals("restored", phase());
        call("lockAction", "{action:'read'}");
        assertEquals("restored", phase());
        // A second read stays restored and starts no new picker.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void missingOrUnreadableSourceIsRefused() throws Exception {
        assertEquals("无法读取所选原图，请重新选择", rejected("importWallpaperOriginal", "{uri:'file:///nowhere/original.png'}"));
        // Preparing without an imported original is refused.
        assertTrue(rejected("prepareWallpaper", "{limitsAccepted:true,originalMatches:true}").startsWith("静态原壁纸需要先通过文件选择器"));

        // The private copy disappears after the baseline was saved: the focus starts no protection.
        call("importWallpaperOriginal", image());
        assertTrue(call("getWallpaperStatus", "{}").getBoolean("homeSourceAvailable"));
        call("prepareWallpaper", "{limitsAccepted:true,originalMatches:true}");
        // Deletes the private copies kept under wallpaper-originals after the baseline was saved.
        for (File copy : new File(app.getFilesDir(), "wallpaper-originals").listFiles()) copy.delete();
        assertTrue(rejected("startFocus", focus("f1")).startsWith("私有原图已不可用"));
        // The refused start leaves no confirmation activity behind.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void refusedWriteKeepsTheDutyUntilTheSystemAllowsIt() throws Exception {
        // With writes disallowed, preparing is refused before any round begins.
        shadowOf(wallpapers).setIsSetWallpaperAllowed(false);
        call("importWallpaperOriginal", image());
        assertEquals("本机不支持设置动态壁纸或系统策略禁止修改",
                rejected("prepareWallpaper", "{limitsAccepted:true,originalMatches:true}"));
        shadowOf(wallpapers).setIsSetWallpaperAllowed(true);
        confirm(begin("f1"), true);

        // Disallowing writes before finish makes the restore fail.
        shadowOf(wallpapers).setIsSetWallpaperAllowed(false);
        call("focusAction", "{action:'finish'}");
        JSONObject status = call("getWallpaperStatus", "{}");
        assertEquals("restoration_failed", status.getString("phase"));
        assertTrue(status.getBoolean("recoveryPending"));
        // The duty stays pending, and our wallpaper is still reported as current.
        assertEquals(OWN, status.getJSONObject("current").getString("component"));

        shadowOf(wallpapers).setIsSetWallpaperAllowed(true);
        // Once writes are allowed, asking for the original restores directly and removes the live
        // wallpaper.
        assertEquals("restored", call("requestWallpaperPicker", "{original:true}").getString("phase"));
        assertNull(wallpapers.getWallpaperInfo());
    }
}
