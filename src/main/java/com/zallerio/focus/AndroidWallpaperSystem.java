package com.zallerio.focus;

import android.content.Context;

import org.json.JSONObject;

/** PLACEHOLDER (being written). */
final class AndroidWallpaperSystem implements WallpaperSystem {
    private final Context context;
    AndroidWallpaperSystem(Context context) { this.context = context; }
    public boolean supported() { return false; }
    public boolean sourceAvailable(String sourceToken) { return false; }
    public String importOriginal(String sourceToken, boolean livePicker) throws Exception { throw new UnsupportedOperationException(); }
    public JSONObject current() throws Exception { throw new UnsupportedOperationException(); }
    public void restoreStatic(JSONObject state, String original, String lock, boolean unsupported, boolean restartDrift) throws Exception { throw new UnsupportedOperationException(); }
    public void openPicker(String component, String pickerToken) throws Exception { throw new UnsupportedOperationException(); }
    public String ownComponent() { return ""; }
}
