/*
 * Exposes app update and backup operations to the web layer as the Capacitor plugin "AppUpdates",
 * delegating each to an AppUpdateManager created in load(). Most methods queue work on one shared
 * background thread, then resolve with the manager's JSON result or reject with the exception's
 * message. installPermission runs on the calling thread. install builds the installer intent in
 * the background, then launches it on the UI thread only when no focus session is stored.
 */
package com.zallerio.focus;

import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

@CapacitorPlugin(name = "AppUpdates")
public class AppUpdatesPlugin extends Plugin {
    /**
     * Static, so every plugin instance shares one thread: operations run one at a time in
     * submission order, and a long download delays later status or check calls.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    private AppUpdateManager manager;

    @Override
    public void load() { manager = new AppUpdateManager(getContext()); }

    private interface Operation { JSONObject run() throws Exception; }
    /**
     * Converts the result by re-parsing its string form into a JSObject; any exception, including
     * one from that conversion, becomes a rejection using its message, or a fixed default message
     * when the message is null.
     */
    private void run(PluginCall call, Operation operation) {
        worker.execute(() -> {
            try { call.resolve(new JSObject(operation.run().toString())); }
            catch (Exception error) {
                call.reject(error.getMessage() == null ? "更新操作失败，请重试" : error.getMessage(), error);
            }
        });
    }

    @PluginMethod public void status(PluginCall call) { run(call, () -> manager.status()); }

    @PluginMethod public void check(PluginCall call) {
        // Omitting "force" is treated as false.
        run(call, () -> manager.check(call.getBoolean("force", false)));
    }

    @PluginMethod public void download(PluginCall call) {
        run(call, () -> manager.download(call.getBoolean("allowMetered", false)));
    }

    @PluginMethod public void cancel(PluginCall call) { run(call, () -> manager.cancel()); }

    @PluginMethod public void backups(PluginCall call) {
        run(call, () -> new JSONObject().put("backups", manager.backups.list()));
    }

    @PluginMethod public void exportBackup(PluginCall call) {
        // Returns the exported backup as pretty-printed text with two-space indentation, not as a
        // nested object.
        run(call, () -> new JSONObject().put("text", manager.backups.export(call.getString("id")).toString(2)));
    }

    @PluginMethod public void restoreBackup(PluginCall call) {
        run(call, () -> {
            manager.backups.restore(call.getString("id"));
            // Runs on the worker thread only after restore returns without throwing, and finishes
            // before the empty result resolves.
            Reminders.sync(getContext());
            return new JSONObject();
        });
    }

    @PluginMethod public void installPermission(PluginCall call) {
        // Runs directly on the calling thread; when installing is already allowed it resolves
        // without opening settings.
        if (manager.canInstall()) { call.resolve(); return; }
        try {
            FocusProtection.openAuthorizationSettings(getContext(), manager.permissionIntent());
            call.resolve();
        } catch (Exception error) {
            call.reject("无法打开安装权限设置，请在系统设置中允许此来源", error);
        }
    }

    @PluginMethod public void install(PluginCall call) {
        // The intent is built off the UI thread, but startActivity must be called on the UI
        // thread, hence the runOnUiThread hop.
        worker.execute(() -> {
            try {
                Intent intent = manager.installerIntent();
                getActivity().runOnUiThread(() -> {
                    try {
                        // Checked on the UI thread just before launching, so a focus session
                        // started while the intent was being built still blocks installation.
                        if (LocalStore.get(getContext()).read("active") != null) {
                            throw new IllegalStateException("请先结束当前专注，再安装更新");
                        }
                        getActivity().startActivity(intent);
                        call.resolve();
                    }
                    catch (IllegalStateException focusActive) { call.reject(focusActive.getMessage(), focusActive); }
                    catch (Exception uiError) { call.reject("无法打开系统安装界面，请重试", uiError); }
                });
            } catch (Exception error) { call.reject(error.getMessage(), error); }
        });
    }
}
