/*
 * Exposes the app's native operations to the web layer as the CatFocus Capacitor plugin. Each
 * @PluginMethod reads its arguments from the PluginCall and passes an Operation to run, which
 * executes it on the shared worker and resolves or rejects the call with the result. Most
 * operations go through the FocusControl made in load. Data saves, reminders and protection status
 * also use LocalStore, Reminders and FocusProtection directly. Because everything goes through one
 * worker, the startup upgrade copy queued in load comes before every call.
 */
package com.zallerio.focus;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

@CapacitorPlugin(name = "CatFocus")
public class CatFocusPlugin extends Plugin {
    /**
     * Shared by every plugin instance and single-threaded, so session, data and protection
     * operations run one at a time, in call order, off the bridge thread.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Set in load. Every operation below reads it.
     */
    private FocusControl control;
    /**
     * Written by the startup task and read by loadData, both on the single worker thread, so the
     * two never overlap.
     */
    private Exception startupError;

    /**
     * The upgrade copy is prepared first on the worker, so it runs before any read of the data.
     * A refusal is kept and handed to the first loadData as its rejection.
     */
    @Override
    public void load() {
        control = new FocusControl(getContext());
        worker.execute(() -> {
            // A failure here does not stop the plugin. Other methods still run, and only loadData
            // reports the failure.
            try { new UpgradeBackups(getContext()).prepareStartup(); }
            catch (Exception error) { startupError = error; }
        });
    }

    private interface Operation { JSONObject run() throws Exception; }
    /**
     * Resolves with the operation's JSON. A failure with no message falls back to a generic retry
     * prompt, so the caller still gets readable text.
     */
    private void run(PluginCall call, Operation operation) {
        worker.execute(() -> {
            // The operation's JSONObject is re-parsed from its text into the JSObject that
            // Capacitor resolves with.
            try { call.resolve(new JSObject(operation.run().toString())); }
            catch (Exception error) {
                call.reject(error.getMessage() == null ? "操作失败，请重试" : error.getMessage(), error);
            }
        });
    }

    @PluginMethod public void startFocus(PluginCall call) {
        // The whole call data is passed as the focus description. confirmed defaults to false when
        // absent, as does every boolean option below.
        run(call, () -> control.startFocus(call.getData(), call.getBoolean("confirmed", false)));
    }

    @PluginMethod public void focusAction(PluginCall call) {
        run(call, () -> control.focusAction(call.getString("action")));
    }

    @PluginMethod public void startLock(PluginCall call) {
        run(call, () -> control.startLock(call.getString("configurationId"), call.getBoolean("confirmed", false)));
    }

    @PluginMethod public void lockAction(PluginCall call) {
        run(call, () -> control.lockAction(call.getString("action"), call.getBoolean("confirmed", false)));
    }

    /**
     * A missing string option arrives as null, and FocusControl decides what that means.
     */
    @PluginMethod public void startRest(PluginCall call) { run(call, () -> control.startRest(call.getString("id"))); }

    @PluginMethod public void restAction(PluginCall call) { run(call, () -> control.restAction(call.getString("action"))); }

    @PluginMethod public void observeControl(PluginCall call) { run(call, () -> control.observeControl()); }

    @PluginMethod public void reconcile(PluginCall call) { run(call, () -> control.reconcile()); }

    @PluginMethod public void loadData(PluginCall call) {
        run(call, () -> {
            Exception refused = startupError;
            // Cleared before throwing, so the refusal rejects exactly one loadData and the next
            // call reads the data normally.
            startupError = null;
            if (refused != null) throw refused;
            JSONObject data = control.loadData();
            // A store with no data yet resolves as {"data": null} rather than leaving the key out.
            return new JSONObject().put("data", data == null ? JSONObject.NULL : data);
        });
    }

    @PluginMethod public void saveData(PluginCall call) {
        run(call, () -> {
            // Saved straight to LocalStore rather than through FocusControl, unlike replaceData
            // below.
            LocalStore.get(getContext()).saveData(call.getObject("data"), false);
            // Reminders are re-synced after every save or replace so that scheduling follows the
            // stored data.
            Reminders.sync(getContext());
            return new JSONObject();
        });
    }

    @PluginMethod public void replaceData(PluginCall call) {
        run(call, () -> {
            control.replaceData(call.getObject("data"));
            Reminders.sync(getContext());
            return new JSONObject();
        });
    }

    @PluginMethod public void previewRecovery(PluginCall call) { run(call, () -> control.previewRecovery()); }

    @PluginMethod public void confirmRecovery(PluginCall call) {
        run(call, () -> control.confirmRecovery(call.getString("revision")));
    }

    @PluginMethod public void getProtectionStatus(PluginCall call) {
        // Status is built from the store and a fresh observeControl, so it reflects the session
        // running at call time.
        run(call, () -> FocusProtection.status(getContext(), LocalStore.get(getContext()), control.observeControl()));
    }

    @PluginMethod public void listApps(PluginCall call) {
        run(call, () -> new JSONObject().put("apps", FocusProtection.apps(getContext(), LocalStore.get(getContext()))));
    }

    @PluginMethod public void openAccessibilitySettings(PluginCall call) {
        // Methods with no result resolve with an empty object so the web side still sees success.
        run(call, () -> { FocusProtection.openSettings(getContext()); return new JSONObject(); });
    }

    @PluginMethod public void clearSettingsAuthorization(PluginCall call) {
        run(call, () -> { FocusProtection.clearSettingsAuthorization(); return new JSONObject(); });
    }

    @PluginMethod public void rebindNotificationListener(PluginCall call) {
        run(call, () -> { FocusNotificationListener.rebind(getContext()); return new JSONObject(); });
    }

    @PluginMethod public void getDndStatus(PluginCall call) { run(call, () -> control.getDndStatus()); }

    @PluginMethod public void restoreDnd(PluginCall call) { run(call, () -> control.restoreDnd()); }

    @PluginMethod public void getNotificationStatus(PluginCall call) { run(call, () -> control.getNotificationStatus()); }

    @PluginMethod public void getRecentTasksStatus(PluginCall call) { run(call, () -> control.getRecentTasksStatus()); }

    @PluginMethod public void getLauncherStatus(PluginCall call) { run(call, () -> control.getLauncherStatus()); }

    @PluginMethod public void getWallpaperStatus(PluginCall call) { run(call, () -> control.getWallpaperStatus()); }

    @PluginMethod public void prepareWallpaper(PluginCall call) {
        // Both flags default to false, so a caller that omits them is treated as not having
        // accepted the limits or confirmed the original.
        run(call, () -> control.prepareWallpaper(call.getBoolean("limitsAccepted", false),
                call.getBoolean("originalMatches", false)));
    }

    @PluginMethod public void requestWallpaperPicker(PluginCall call) {
        run(call, () -> control.requestWallpaperPicker(call.getBoolean("original", false)));
    }

    @PluginMethod public void importWallpaperOriginal(PluginCall call) {
        run(call, () -> control.importWallpaperOriginal(call.getString("uri"), call.getBoolean("lockSource", false)));
    }

    @PluginMethod public void confirmWallpaperManualRecovery(PluginCall call) {
        run(call, () -> control.confirmWallpaperManualRecovery(call.getBoolean("acknowledged", false)));
    }

    @PluginMethod public void resolveMainEntry(PluginCall call) {
        // Maps a requested route for the main entry. While a restricted lock runs, /tasks becomes
        // /lock, and /help passes through unchanged.
        run(call, () -> control.resolveMainEntry(call.getString("path")));
    }
}
