/*
 * Runs the app-update workflow. A JSON manifest is fetched over HTTPS, trying a second URL when
 * the first fails with an I/O error, and a newer release is saved in preferences. DownloadManager
 * then fetches the package, moving through the release's list of download URLs, and the finished
 * file is checked by size, SHA-256, package name, version and signing certificates before an
 * install intent is built. All state lives in the "app-updates" preferences: check writes
 * "release", download and enqueue write the download keys, and status reads and repairs them on
 * every call. Callers run check, then download, then poll status until phase is "ready", then call
 * installerIntent.
 */
package com.zallerio.focus;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks for, downloads and hands off app updates, with state kept in the "app-updates"
 * preferences. BuildConfig.VERSION_CODE is the installed build (reported as currentCode), so releases
 * at or below it are ignored everywhere.
 */
final class AppUpdateManager {
    /**
     * Supplies the manifest: the one-argument constructor uses fetchManifest, and the two-argument
     * one accepts any other loader.
     */
    interface ManifestSource { JSONObject load() throws Exception; }
    private final Context context; private final SharedPreferences preferences; private final DownloadManager downloads;
    private final LocalStore store; final UpgradeBackups backups; private final ManifestSource manifestSource;
    AppUpdateManager(Context value) { this(value, AppUpdateManager::fetchManifest); }
    AppUpdateManager(Context value, ManifestSource source) {
        // Keeps the application context, not the caller's, because it is used for files, services
        // and the package manager for the manager's whole life.
        context = value.getApplicationContext(); manifestSource = source;
        preferences = value.getSharedPreferences("app-updates", Context.MODE_PRIVATE);
        downloads = (DownloadManager) value.getSystemService(Context.DOWNLOAD_SERVICE);
        store = LocalStore.get(value); backups = new UpgradeBackups(value);
    }
    private static JSONObject fetchManifest() throws Exception {
        // System properties can override both URLs. Only an IOException triggers the second URL;
        // that includes a non-200 reply and an unparseable body, both of which are rethrown as
        // IOException. An oversized body throws IllegalArgumentException and is not retried.
        try { return fetchManifestFrom(System.getProperty("focus.updates.manifestUrl", UpdateRelease.MANIFEST_URL)); }
        catch (IOException primary) { return fetchManifestFrom(System.getProperty("focus.updates.fallbackUrl", UpdateRelease.FALLBACK_MANIFEST_URL)); }
    }
    private static JSONObject fetchManifestFrom(String source) throws Exception {
        // Casting to HttpsURLConnection means a non-HTTPS URL fails with ClassCastException, which
        // also skips the second URL.
        HttpsURLConnection connection = (HttpsURLConnection) new URL(source).openConnection();
        try {
            // Each wait is capped at 5 seconds, so one fetch, including the fallback, cannot hang
            // for long.
            connection.setConnectTimeout(5000); connection.setReadTimeout(5000);
            // Redirects are not followed, so a 3xx reply fails the 200 check below.
            connection.setInstanceFollowRedirects(false); connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "KittenFocus/" + BuildConfig.VERSION_NAME + " (Android updater)");
            if (connection.getResponseCode() != 200) throw new IOException("更新服务暂时不可用，请稍后重试");
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] data = new byte[4096]; int read;
                while ((read = input.read(data)) != -1) {
                    output.write(data, 0, read);
                    // The size is checked after each chunk, so a 65,536-byte body is accepted,
                    // while 65,537 bytes are rejected as soon as the chunk that crosses the limit
                    // has been written.
                    if (output.size() > 64 * 1024) throw new IllegalArgumentException("更新信息过大");
                }
                try { return new JSONObject(output.toString("UTF-8")); }
                catch (JSONException parse) { throw new IOException("更新服务返回了无法读取的内容", parse); }
            }
        } finally { connection.disconnect(); }
    }
    private UpdateRelease stored(String key) throws Exception {
        String value = preferences.getString(key, null);
        // Returns null when the key is absent; stored text that is not valid JSON throws.
        return value == null ? null : new UpdateRelease(new JSONObject(value));
    }
    /**
     * Non-manual checks run at most once per calendar day per build. Example: if an automatic
     * check fails in the morning, a second automatic check that afternoon returns status() without
     * any network call, while a manual check always loads the manifest.
     */
    synchronized JSONObject check(boolean manual) throws Exception {
        // A US locale keeps the digits ASCII so the stored day string compares reliably; the day
        // follows the device time zone.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        if (!manual && today.equals(preferences.getString("attemptDay", "")) && preferences.getInt("attemptVersion", 0) == BuildConfig.VERSION_CODE) return status();
        // The marker is written before loading, so failed attempts also use up the day's automatic
        // check.
        preferences.edit().putString("attemptDay", today).putInt("attemptVersion", BuildConfig.VERSION_CODE).apply();
        try {
            JSONObject manifest = manifestSource.load();
            // The "release" key must be present, but it may hold JSON null, which means no update
            // is available.
            if (manifest.getInt("schemaVersion") != 1 || !manifest.has("release")) throw new IllegalArgumentException("更新信息暂不兼容");
            UpdateRelease release = manifest.isNull("release") ? null : new UpdateRelease(manifest.getJSONObject("release"));
            SharedPreferences.Editor editor = preferences.edit().putLong("checkedAt", System.currentTimeMillis()).remove("checkError");
            // Only a strictly higher version code is kept. A null, equal or older release removes
            // any stored one, so a withdrawn update disappears.
            if (release != null && release.code > BuildConfig.VERSION_CODE) editor.putString("release", release.json().toString());
            else editor.remove("release");
            editor.apply();
        } catch (Exception failure) {
            // checkedAt is left unchanged on failure. Automatic checks swallow the error and
            // return status; manual checks rethrow it.
            preferences.edit().putString("checkError", "暂时无法检查更新，请确认网络后重试").apply();
            if (manual) throw new IllegalStateException("暂时无法检查更新，请确认网络后重试", failure);
        }
        return status();
    }
    private File packageFile(UpdateRelease release) {
        // The file name contains the version code, so each release has its own path, which cancel
        // and status rebuild from the stored release.
        return new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "updates/kitten-focus-" + release.code + ".apk");
    }
    private void requireNoFocus() throws Exception {
        // Runs the focus "read" action before looking for an "active" record, and refuses while
        // one exists.
        new FocusControl(context).focusAction("read");
        if (store.read("active") != null) throw new IllegalStateException("请先结束当前专注，再下载或安装更新");
    }
    boolean metered() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated as metered, so download then needs explicit
        // consent.
        return manager == null || manager.isActiveNetworkMetered();
    }
    synchronized JSONObject download(boolean meteredAllowed) throws Exception {
        // Checks run in order: no active focus, a stored newer release, a supported SDK level,
        // then metered consent. Each check throws a distinct message.
        requireNoFocus(); UpdateRelease release = stored("release");
        if (release == null || release.code <= BuildConfig.VERSION_CODE) throw new IllegalStateException("请先检查是否有新版本");
        if (release.minSdk > Build.VERSION.SDK_INT) throw new IllegalStateException("这个版本需要更高版本的 Android");
        if (metered() && !meteredAllowed) throw new IllegalStateException("请先确认使用手机流量下载");
        JSONObject current = status(); String phase = current.getString("phase");
        UpdateRelease pending = stored("downloadRelease");
        // Repeated requests for the same release do not restart it. Example: if release 12 is
        // already "downloading" or "ready", the current status is returned unchanged; a failed
        // download of 12 or a pending download of 11 falls through to a fresh start.
        if (("downloading".equals(phase) || "ready".equals(phase)) && pending != null && pending.code == release.code) return current;
        // cancel removes any earlier DownloadManager entry and file first, so only one download is
        // tracked at a time.
        cancel(); File file = packageFile(release);
        if (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs()) throw new IllegalStateException("下载目录不可用");
        if (file.exists() && !file.delete()) throw new IllegalStateException("无法清理旧的下载文件");
        // A new download always starts on route 0, the first URL in downloadUrls.
        enqueue(release, 0, meteredAllowed); return status();
    }
    /**
     * The route is an index into release.downloadUrls; status calls this again with route + 1 when
     * switching to a backup URL.
     */
    private void enqueue(UpdateRelease release, int route, boolean allowMetered) throws Exception {
        File file = packageFile(release);
        if (file.exists() && !file.delete()) throw new IllegalStateException("无法清理旧的下载文件");
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(release.downloadUrls.get(route)))
                .addRequestHeader("User-Agent", "KittenFocus/" + BuildConfig.VERSION_NAME + " (Android updater)")
                .setTitle("小猫专注 " + release.name).setDescription("更新下载完成后，可在应用内安装")
                .setMimeType("application/vnd.android.package-archive").setAllowedOverMetered(allowMetered)
                .setAllowedOverRoaming(allowMetered).setNotificationVisibility(
                        DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS,
                        "updates/" + file.getName());
        long id = downloads.enqueue(request);
        // Preferences are written only after enqueue succeeds. Resetting routeBytes and
        // routeProgressAt restarts the stall clock for the new route. Clearing verifiedDigest and
        // downloadError forces the new file to be verified again.
        preferences.edit().putLong("downloadId", id).putString("downloadRelease", release.json().toString())
                .putInt("downloadRoute", route).putBoolean("downloadFallbackUsed", route > 0)
                .putBoolean("downloadAllowMetered", allowMetered)
                .putLong("routeProgressAt", System.currentTimeMillis()).putLong("routeBytes", 0)
                .remove("verifiedDigest").remove("downloadError").apply();
    }
    /**
     * Leaves "release" in place so the user can download again; enqueue resets routeBytes and
     * routeProgressAt on the next start.
     */
    synchronized JSONObject cancel() throws Exception {
        long id = preferences.getLong("downloadId", -1); if (id >= 0) downloads.remove(id);
        UpdateRelease release = stored("downloadRelease"); if (release != null) { File file = packageFile(release); if (file.exists()) file.delete(); }
        preferences.edit().remove("downloadId").remove("downloadRelease").remove("downloadError")
                .remove("verifiedDigest").remove("downloadFallbackUsed").remove("downloadAllowMetered")
                .remove("downloadRoute").apply();
        return status();
    }
    /**
     * Reads status and also writes state: it drops releases that are no longer newer, switches
     * stuck downloads to the next route, and caches a successful verification.
     */
    synchronized JSONObject status() throws Exception {
        UpdateRelease release = stored("release"); UpdateRelease download = stored("downloadRelease");
        // Once a newer build is installed, VERSION_CODE rises and the stored release no longer
        // qualifies.
        if (release != null && release.code <= BuildConfig.VERSION_CODE) { preferences.edit().remove("release").apply(); release = null; }
        // total comes from the manifest size, not from DownloadManager, so it is known before the
        // server reports a length.
        long received = 0, total = download == null ? 0 : download.size; String phase = "idle", message = "";
        long id = preferences.getLong("downloadId", -1);
        if (download != null && download.code <= BuildConfig.VERSION_CODE) {
            // A download for a build that is already installed is removed from DownloadManager and
            // forgotten.
            if (id >= 0) downloads.remove(id);
            preferences.edit().remove("downloadId").remove("downloadRelease").remove("verifiedDigest").apply();
            id = -1; download = null;
        }
        if (id >= 0 && download != null) try (Cursor cursor = downloads.query(new DownloadManager.Query().setFilterById(id))) {
            if (cursor != null && cursor.moveToFirst()) {
                int state = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                received = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                // Records that lack "downloadRoute" infer it from the fallback flag: true means
                // route 1, otherwise route 0.
                int route = preferences.getInt("downloadRoute", preferences.getBoolean("downloadFallbackUsed", false) ? 1 : 0);
                int reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
                long now = System.currentTimeMillis();
                // The progress timestamp moves only when the received byte count grows, so a
                // stalled transfer ages against its last real progress.
                if (received > preferences.getLong("routeBytes", 0)) preferences.edit().putLong("routeBytes", received).putLong("routeProgressAt", now).apply();
                // A route counts as stuck when it waits to retry or makes no progress for 30 seconds.
                boolean unavailable = state == DownloadManager.STATUS_PAUSED && reason == DownloadManager.PAUSED_WAITING_TO_RETRY;
                // Example: routeProgressAt of 1,000 ms and now of 32,000 ms gives 31,000 > 30,000,
                // so a running download with no new bytes counts as stalled.
                boolean stalled = state == DownloadManager.STATUS_RUNNING && now - preferences.getLong("routeProgressAt", now) > 30_000;
                if (canTryNext(download, route, state, reason, unavailable || stalled)) {
                    // The old entry is removed before the next route is queued, carrying over the
                    // stored metered consent. received is reset because the new file starts empty.
                    downloads.remove(id); enqueue(download, route + 1, preferences.getBoolean("downloadAllowMetered", false));
                    phase = "downloading"; received = 0; message = "已切换备用下载线路";
                } else if (state == DownloadManager.STATUS_SUCCESSFUL) {
                    try {
                        // A matching verifiedDigest skips rehashing on later polls. A recorded
                        // downloadError keeps the phase "failed" until a new enqueue or cancel
                        // clears it.
                        String verified = preferences.getString("verifiedDigest", "");
                        if (!preferences.getString("downloadError", "").isEmpty()) throw new IllegalArgumentException("上次校验失败");
                        if (!download.sha256.equals(verified)) { verifyPackage(context, packageFile(download), download); preferences.edit().putString("verifiedDigest", download.sha256).apply(); }
                        phase = "ready";
                    } catch (Exception invalid) {
                        phase = "failed"; message = "安装包校验失败，请重新下载";
                        preferences.edit().putString("downloadError", message).apply();
                    }
                } else if (state == DownloadManager.STATUS_FAILED) { phase = "failed"; message = "下载失败，请检查网络和存储空间后重试"; }
                else {
                    phase = "downloading";
                    if (state == DownloadManager.STATUS_PAUSED) message = "等待网络恢复后继续下载";
                }
            } else { phase = "failed"; message = "下载记录已失效，请重试"; }
        }
        boolean fallbackUsed = preferences.getBoolean("downloadFallbackUsed", false);
        // Builds the status object the caller reads: the versions, the check result, the download
        // phase and progress, the route, the metered state and the install permission.
        return new JSONObject().put("currentVersion", BuildConfig.VERSION_NAME)
                .put("currentCode", BuildConfig.VERSION_CODE)
                .put("release", release == null ? JSONObject.NULL : release.json())
                .put("downloadRelease", download == null ? JSONObject.NULL : download.json())
                .put("checkedAt", preferences.getLong("checkedAt", 0)).put("checkError", preferences.getString("checkError", ""))
                .put("phase", phase).put("received", received).put("total", total).put("message", message)
                .put("fallbackUsed", fallbackUsed).put("downloadRoute", preferences.getInt("downloadRoute", 0))
                .put("metered", metered()).put("canInstall", canInstall());
    }
    /**
     * Returns false for a subsequent item or for a URL under ORIGIN. Otherwise it is true for an
     * HTTP 4xx or 5xx reason or one of the listed DownloadManager errors.
     */
    static boolean shouldFallback(UpdateRelease release, int reason, boolean subsequentItem) {
        return !subsequentItem && !release.url.startsWith(UpdateRelease.ORIGIN + "/") && ((reason >= 400 && reason < 600)
                || reason == DownloadManager.ERROR_HTTP_DATA_ERROR
                || reason == DownloadManager.ERROR_UNHANDLED_HTTP_CODE
                || reason == DownloadManager.ERROR_TOO_MANY_REDIRECTS
                || reason == DownloadManager.ERROR_CANNOT_RESUME
                || reason == DownloadManager.ERROR_UNKNOWN);
    }
    static boolean canTryNext(UpdateRelease release, int current, int state, int reason, boolean progressStalled) {
        // Because && binds tighter than ||, a failed download must have a retryable reason, while
        // a stall alone is enough. Example: with 2 URLs, route 0 may advance because 1 < 2, but
        // route 1 stays because 2 < 2 is false.
        return current >= 0 && current + 1 < release.downloadUrls.size()
                && (progressStalled || state == DownloadManager.STATUS_FAILED && retryableNetworkReason(reason));
    }
    private static boolean retryableNetworkReason(int reason) {
        // Treats HTTP error codes from 400 to 599 and DownloadManager transfer errors as reasons
        // to try the next URL; storage errors fall outside this set.
        return (reason >= 400 && reason < 600)
                || reason == DownloadManager.ERROR_HTTP_DATA_ERROR
                || reason == DownloadManager.ERROR_UNHANDLED_HTTP_CODE
                || reason == DownloadManager.ERROR_TOO_MANY_REDIRECTS
                || reason == DownloadManager.ERROR_CANNOT_RESUME
                || reason == DownloadManager.ERROR_UNKNOWN;
    }
    /**
     * Before Android O, installing from unknown sources has no per-app permission, so this returns
     * true.
     */
    boolean canInstall() { return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.getPackageManager().canRequestPackageInstalls(); }
    /**
     * Opens the system screen where the user lets this package install other apps.
     */
    Intent permissionIntent() { return new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + context.getPackageName())); }
    synchronized Intent installerIntent() throws Exception {
        requireNoFocus(); UpdateRelease release = stored("downloadRelease");
        // Requires a "ready" phase, which runs status() again and so may verify or switch routes
        // on the way.
        if (release == null || !"ready".equals(status().getString("phase"))) throw new IllegalStateException("请先下载完整的安装包");
        if (!canInstall()) throw new IllegalStateException("请先允许小猫专注安装应用更新");
        // Verifies the file again even after a cached success, so changes since that check are
        // caught before installing.
        File file = packageFile(release); verifyPackage(context, file, release);
        // Holding the store lock keeps any code that synchronizes on the same store from running
        // between the focus check and the backup.
        synchronized (store) {
            if (store.read("active") != null) throw new IllegalStateException("请先结束当前专注");
            backups.create(BuildConfig.VERSION_CODE, release.code);
        }
        // The authority is the package name plus ".fileprovider"; the read grant lets the
        // installer open the content URI.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        return new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
    /**
     * Checks run in order from cheapest to costliest: size, SHA-256, package name, version, then
     * signing certificates. The first mismatch throws IllegalArgumentException with its own
     * message.
     */
    static void verifyPackage(Context context, File file, UpdateRelease release) throws Exception {
        if (!file.isFile() || file.length() != release.size) throw new IllegalArgumentException("安装包大小不一致");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536]; int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        StringBuilder actual = new StringBuilder();
        // Produces lowercase hex, so release.sha256 must also be lowercase to match. Example: byte
        // -1 & 255 gives 255, written as "ff".
        for (byte item : digest.digest()) actual.append(String.format(Locale.US, "%02x", item & 255));
        if (!actual.toString().equals(release.sha256)) throw new IllegalArgumentException("安装包校验不一致");
        // From Android P the signing-certificate flag replaces the older signatures flag.
        int signatureFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageManager manager = context.getPackageManager();
        PackageInfo apk = manager.getPackageArchiveInfo(file.getAbsolutePath(), signatureFlag);
        PackageInfo installed = manager.getPackageInfo(context.getPackageName(), signatureFlag);
        if (apk == null || !context.getPackageName().equals(apk.packageName)) throw new IllegalArgumentException("安装包名称不一致");
        long apkCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? apk.getLongVersionCode() : apk.versionCode;
        long installedCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? installed.getLongVersionCode() : installed.versionCode;
        // The archive's version code must equal the manifest's and exceed the installed one, and
        // its version name must equal the release name.
        if (apkCode != release.code || apkCode <= installedCode || !release.name.equals(apk.versionName)) {
            throw new IllegalArgumentException("安装包版本不一致");
        }
        // On P and later the current signers come from signingInfo; otherwise the older signatures
        // array is used.
        Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && apk.signingInfo != null
                ? apk.signingInfo.getApkContentsSigners() : apk.signatures;
        Signature[] expected = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && installed.signingInfo != null
                ? installed.signingInfo.getApkContentsSigners() : installed.signatures;
        // Signers are compared as sets, so their order does not matter, and a missing set on
        // either side fails.
        if (signatures == null || expected == null || !signatures(signatures).equals(signatures(expected))) {
            throw new IllegalArgumentException("安装包签名不一致");
        }
    }
    /**
     * Collects each signature's char-string form into a set, which also removes duplicates.
     */
    private static Set<String> signatures(Signature[] values) {
        Set<String> result = new HashSet<>();
        for (Signature value : values) result.add(value.toCharsString());
        return result;
    }
}
