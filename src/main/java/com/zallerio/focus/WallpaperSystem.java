/*
 * Declares the wallpaper operations the app depends on: support and source checks, importing the
 * original wallpaper, reading the current state, restoring a static wallpaper, opening the picker,
 * and naming the app's own wallpaper component.
 */
package com.zallerio.focus;

import org.json.JSONObject;

interface WallpaperSystem {
    boolean supported();

    boolean sourceAvailable(String sourceToken);

    String importOriginal(String sourceToken, boolean livePicker) throws Exception;

    JSONObject current() throws Exception;

    void restoreStatic(JSONObject state, String original, String lock,
                       boolean unsupported, boolean restartDrift) throws Exception;

    void openPicker(String component, String pickerToken) throws Exception;

    String ownComponent();
}
