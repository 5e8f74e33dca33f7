/*
 * Component state, launcher resolution, recovery checks and installed version that
 * LauncherProtection reads or sets.
 */
package com.zallerio.focus;

interface LauncherSystem {
    int componentState();
    void componentState(int state);
    boolean launcherVisible();
    boolean recoveryAvailable();
    boolean recoveryReachable();
    default long installedVersion() { return BuildConfig.VERSION_CODE; }
}
