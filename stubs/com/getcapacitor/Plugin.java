// Stand-in for Capacitor's Plugin base class: the bridge hands each plugin its activity, then
// calls load once.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

/**
 * Capacitor's Plugin also handles listeners, permissions and config, while this stub keeps only
 * the bridge and its activity.
 */
public class Plugin {
    private Bridge bridge;

    void setBridge(Bridge bridge) {
        this.bridge = bridge;
    }

    public void load() {
    }

    public Context getContext() {
        return bridge.getActivity();
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }
}
