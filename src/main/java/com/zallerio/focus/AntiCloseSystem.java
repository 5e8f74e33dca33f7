/*
 * Abstracts the device for anti-close: whether access is granted and connected, which packages are
 * system surfaces, the window roots to inspect, and the return to focus.
 */
package com.zallerio.focus;

import org.json.JSONObject;

/**
 * The device side of precise anti-close: authorization, the window tree of a system surface, and
 * the return to the focus screen.
 */
interface AntiCloseSystem {
    boolean authorized();
    boolean connected();
    boolean systemSurface(String packageName);
    String appLabel();
    AntiCloseWindow.Node root(String packageName);
    void returnToFocus();
    JSONObject identity() throws Exception;
}
