/*
 * Opens the system live-wallpaper picker for the component named in the intent, then tells
 * FocusControl the picker returned, passing the intent's pickerToken, and finishes. Any failure to
 * start the picker reports the same way, so the caller always gets a return signal.
 */
package com.zallerio.focus;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

public final class WallpaperConfirmationActivity extends Activity {
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // A recreated activity already launched the picker, so it only waits for onActivityResult.
        if (state != null) return;
        try {
            ComponentName component = ComponentName.unflattenFromString(
                    getIntent().getStringExtra("component"));
            if (component == null) throw new IllegalArgumentException("壁纸组件不可用");
            Intent picker = new Intent("android.service.wallpaper.CHANGE_LIVE_WALLPAPER")
                    .putExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT", component);
            ResolveInfo target = getPackageManager().resolveActivity(picker, 0);
            if (target == null) throw new IllegalStateException("系统没有动态壁纸确认界面");
            // The picker's package is allowed before launch, so the picker can open while focus
            // protection is active.
            FocusProtection.allowSettingsForAuthorization(this, target.activityInfo.packageName);
            startActivityForResult(picker, 0x11);
        } catch (Exception error) {
            complete();
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == 0x11) complete();
    }

    private void complete() {
        try {
            new FocusControl(this).wallpaperPickerReturned(getIntent().getStringExtra("pickerToken"));
        } catch (Exception ignored) {}
        finish();
    }
}
