/*
 * Adapts WallpaperProtection's wallpaper needs to Android's WallpaperManager. importOriginal
 * copies a picked image into a private folder and returns a token, which is the file's bare name.
 * sourceAvailable and write turn that token back into a file through source, so every later read
 * stays inside the folder. current reports the ids and live components of both screens,
 * restoreStatic writes kept copies back through write, and openPicker passes a live-wallpaper
 * choice to WallpaperConfirmationActivity. All state is the application context, the manager and
 * the folder, and all three are fixed at construction.
 */
package com.zallerio.focus;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import org.json.JSONObject;

/** Android 系统壁纸的适配：原图私有副本、当前壁纸身份、静态写回与动态壁纸确认。 */
final class AndroidWallpaperSystem implements WallpaperSystem {
    private final Context context;
    private final WallpaperManager manager;
    /** Private copies live here; a token is a file name inside this folder and nothing else. */
    private final File originals;

    AndroidWallpaperSystem(Context context) {
        // The application context is kept so this object does not hold on to whatever activity or
        // service built it. This is also why openPicker must add FLAG_ACTIVITY_NEW_TASK.
        this.context = context.getApplicationContext();
        manager = WallpaperManager.getInstance(this.context);
        // The folder is only named here. importOriginal creates it on first use, and source never
        // checks that it exists.
        originals = new File(this.context.getFilesDir(), "wallpaper-originals");
    }

    public boolean supported() {
        // The null check covers a manager the system did not provide. A write is attempted only
        // when both system checks also pass.
        return manager != null && manager.isWallpaperSupported() && manager.isSetWallpaperAllowed();
    }

    /**
     * A leading dot marks a partial copy (or "..") and a path separator could reach outside the
     * folder, so such a token names no source.
     */
    private File source(String sourceToken) {
        // For example, "lock-abc" resolves to originals/lock-abc, while ".lock-abc", "../x" and
        // "a/b" return null and so read as unavailable.
        if (sourceToken == null || sourceToken.isEmpty() || sourceToken.startsWith(".")
                || sourceToken.contains("/") || sourceToken.contains(File.separator)) return null;
        return new File(originals, sourceToken);
    }

    public boolean sourceAvailable(String sourceToken) {
        File file = source(sourceToken);
        // A zero-length file counts as missing, so an empty copy is never written back.
        return file != null && file.isFile() && file.length() > 0;
    }

    /**
     * WallpaperProtection passes the picked URI and whether it is the lock's image; the flag only
     * names the copy. The image is copied to a hidden file and renamed once whole, so a token
     * never names a partial copy.
     */
    public String importOriginal(String uri, boolean lock) throws Exception {
        if (uri == null || uri.isEmpty()) throw new IllegalArgumentException("没有选择原图");
        if (!originals.isDirectory() && !originals.mkdirs()) throw new IllegalStateException("无法创建私有原图目录");
        // The prefix only labels the screen. The random UUID keeps two imports for the same screen
        // from colliding.
        String token = (lock ? "lock-" : "home-") + UUID.randomUUID();
        File partial = new File(originals, "." + token), copy = new File(originals, token);
        try (InputStream input = context.getContentResolver().openInputStream(Uri.parse(uri));
             OutputStream output = new FileOutputStream(partial)) {
            // openInputStream can return null. Throwing here sends that case through the same
            // cleanup and message as a failed read.
            if (input == null) throw new IllegalStateException();
            byte[] buffer = new byte[64 * 1024];
            // Copies in 64 KiB chunks until read returns -1. Try-with-resources closes both
            // streams before decoding starts, so the whole file is on disk when it is checked.
            for (int count; (count = input.read(buffer)) != -1; ) output.write(buffer, 0, count);
        } catch (Exception exception) {
            // A missing file, a revoked grant or an unreadable provider all end the same way.
            partial.delete();
            throw new IllegalStateException("无法读取所选原图，请重新选择", exception);
        }
        // Only a file the system can decode as an image is kept; it is what restoreStatic writes.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // A bounds-only decode reads the header without allocating pixels, so even a large image
        // is checked cheaply. A file that is not an image leaves the width and height at or below
        // zero.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(partial.getPath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            partial.delete();
            throw new IllegalArgumentException("所选文件不是可用的图片");
        }
        // The rename is the commit point: only after it does the token name a file. A failed
        // rename removes the partial copy instead of leaving it in the folder.
        if (!partial.renameTo(copy)) {
            partial.delete();
            throw new IllegalStateException("无法保存私有原图");
        }
        return token;
    }

    private static String flatten(WallpaperInfo info) {
        // Returns "" for a static wallpaper, because getWallpaperInfo gives null unless a live
        // wallpaper is set. The component fields in current are therefore never null.
        return info == null ? "" : info.getComponent().flattenToString();
    }

    /**
     * Ids are -1 where the system has no wallpaper for that screen. The lock's live component can
     * only be read from API 34; before that it is reported as "".
     */
    public JSONObject current() throws Exception {
        // The version check guards the FLAG_LOCK overload of getWallpaperInfo, which older systems
        // lack.
        String lockComponent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                ? flatten(manager.getWallpaperInfo(WallpaperManager.FLAG_LOCK)) : "";
        return new JSONObject()
                .put("homeId", manager.getWallpaperId(WallpaperManager.FLAG_SYSTEM))
                .put("lockId", manager.getWallpaperId(WallpaperManager.FLAG_LOCK))
                .put("component", flatten(manager.getWallpaperInfo()))
                .put("lockComponent", lockComponent);
    }

    /**
     * WallpaperProtection calls this as (original, homeSource, lockSource, home, lock). One image
     * for both screens is written once with both flags.
     */
    public void restoreStatic(JSONObject original, String homeSource, String lockSource,
                              boolean home, boolean lock) throws Exception {
        if (!manager.isSetWallpaperAllowed()) throw new IllegalStateException("系统策略禁止修改壁纸，原图未写回");
        // Example: with home and lock both true and both tokens "home-a", a single setStream call
        // is made with both flags. Different tokens make two calls, home first, and a failure on
        // home throws before lock is written.
        if (home && lock && homeSource.equals(lockSource)) {
            write(homeSource, WallpaperManager.FLAG_SYSTEM | WallpaperManager.FLAG_LOCK);
            return;
        }
        if (home) write(homeSource, WallpaperManager.FLAG_SYSTEM);
        if (lock) write(lockSource, WallpaperManager.FLAG_LOCK);
    }

    private void write(String sourceToken, int which) throws Exception {
        // A missing, empty or malformed token is refused before any stream opens, so source below
        // never returns null here.
        if (!sourceAvailable(sourceToken)) throw new IllegalStateException("私有原图不可用，未写回");
        try (InputStream input = new FileInputStream(source(sourceToken))) {
            // 0 means the system did not take the image.
            if (manager.setStream(input, null, true, which) == 0) {
                throw new IllegalStateException("系统拒绝写回原壁纸");
            }
        }
    }

    /**
     * The component and pickerToken travel only as extras for WallpaperConfirmationActivity to
     * read. Nothing here waits for the user's choice.
     */
    public void openPicker(String component, String pickerToken) throws Exception {
        // The application context has no task of its own, so the activity needs a new one.
        context.startActivity(new Intent(context, WallpaperConfirmationActivity.class)
                .putExtra("component", component).putExtra("pickerToken", pickerToken)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public String ownComponent() {
        // Flattened the same way as the component fields of current. A caller can therefore
        // compare the strings directly to tell whether FocusWallpaperService is the live
        // wallpaper.
        return new ComponentName(context, FocusWallpaperService.class).flattenToString();
    }
}
