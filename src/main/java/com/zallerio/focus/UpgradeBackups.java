/*
 * Writes JSON recovery copies of the local store before an app version change or a restore, lists
 * and exports them, and restores one back into the store. Copies live in a per-database directory,
 * are written atomically and rotated down to the three newest. prepareStartup runs on each start,
 * restore replaces the store while holding its lock, and the methods synchronize on the instance
 * so writes and rotation do not interleave.
 */
package com.zallerio.focus;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class UpgradeBackups {
    private static final int FORMAT = 1;
    private final Context context;
    private final LocalStore store;
    private final FocusControl control;
    private final File directory;
    private final SharedPreferences preferences;

    UpgradeBackups(Context context) {
        this(context, LocalStore.get(context), new FocusControl(context));
    }

    UpgradeBackups(Context context, LocalStore store, FocusControl control) {
        this.context = context.getApplicationContext();
        this.store = store;
        this.control = control;
        // The default database uses "upgrade-backups"; any other database name gets its own
        // suffixed directory, so copies from different stores are never mixed or rotated together.
        directory = new File(context.getFilesDir(), store.getDatabaseName()
                .equals("zallerio-focus.db") ? "upgrade-backups" : "upgrade-backups-" + store.getDatabaseName());
        preferences = context.getSharedPreferences("upgrade-protection", Context.MODE_PRIVATE);
    }

    synchronized void prepareStartup() throws Exception {
        int current = BuildConfig.VERSION_CODE;
        int previous = preferences.getInt("preparedVersion", 0);
        // A first install has previous 0, so it writes upgrade-0-<code>.json before anything else
        // reads the store.
        if (previous != current) create(previous, current);
        JSONObject data = store.read("data");
        if (data != null && data.optInt("schemaVersion") != 1) {
            throw new IllegalStateException("本地数据版本暂不兼容，原数据和升级副本已保留，请联系开发者");
        }
        // preparedVersion is recorded only after the schema check passes, so a failing start makes
        // the copy again on the next launch, overwriting the same from-to file.
        preferences.edit().putInt("preparedVersion", current).apply();
    }

    synchronized String create(int fromVersion, int toVersion) throws Exception {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IllegalStateException("无法建立升级恢复副本");
        }
        // From 5 to 6 gives upgrade-5-6.json; a second copy for the same pair replaces the first.
        String id = "upgrade-" + fromVersion + "-" + toVersion + ".json";
        File file = new File(directory, id);
        JSONObject snapshot = BusinessBackupData.snapshot(store.snapshot());
        JSONObject envelope = new JSONObject().put("format", FORMAT).put("from", fromVersion)
                .put("to", toVersion).put("createdAt", System.currentTimeMillis())
                .put("snapshot", snapshot);
        AtomicFile atomic = new AtomicFile(file);
        FileOutputStream output = null;
        try {
            output = atomic.startWrite();
            output.write(envelope.toString().getBytes(StandardCharsets.UTF_8));
            // finishWrite swaps the new file in; on failure failWrite drops the partial write and
            // any earlier file of that name stays intact.
            atomic.finishWrite(output);
        } catch (Exception error) {
            if (output != null) atomic.failWrite(output);
            throw error;
        }
        // files() sorts newest first, so indexes 3 and above are deleted. If a delete fails the
        // new copy is already saved, but the call still throws.
        File[] files = files();
        for (int index = 3; index < files.length; index++) {
            if (!files[index].delete()) throw new IllegalStateException("无法轮换升级恢复副本");
        }
        return id;
    }

    private File[] files() {
        // Only names matching the upgrade pattern are counted; listFiles returns null when the
        // directory is missing or unreadable, handled below.
        File[] files = directory.listFiles((folder, name) -> name.matches("upgrade-[0-9]+-[0-9]+\\.json"));
        if (files == null) return new File[0];
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed()
                .thenComparing(File::getName));
        return files;
    }

    private JSONObject read(String id) throws Exception {
        // The pattern admits no path separators, so id always names a file directly inside
        // directory.
        if (id == null || !id.matches("upgrade-[0-9]+-[0-9]+\\.json")) {
            throw new IllegalArgumentException("恢复副本名称无效");
        }
        AtomicFile atomic = new AtomicFile(new File(directory, id));
        try (FileInputStream input = atomic.openRead(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[8192];
            int size;
            while ((size = input.read(chunk)) != -1) {
                output.write(chunk, 0, size);
                // The 52428800-byte (50 MiB) cap is checked after each 8192-byte chunk, so reading
                // stops within one chunk past the limit.
                if (output.size() > 52428800) throw new IllegalArgumentException("恢复副本过大");
            }
            JSONObject value = new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
            if (value.getInt("format") != FORMAT) throw new IllegalArgumentException("恢复副本格式不兼容");
            return value;
        }
    }

    /**
     * Each copy is read in full, so one unreadable or wrong-format copy makes the whole listing
     * throw.
     */
    synchronized JSONArray list() throws Exception {
        JSONArray values = new JSONArray();
        for (File file : files()) {
            JSONObject envelope = read(file.getName());
            values.put(new JSONObject().put("id", file.getName()).put("createdAt", envelope.getLong("createdAt"))
                    .put("from", envelope.getInt("from")).put("to", envelope.getInt("to")));
        }
        return values;
    }

    synchronized JSONObject export(String id) throws Exception {
        JSONObject envelope = read(id);
        JSONObject snapshot = BusinessBackupData.snapshot(envelope.getJSONObject("snapshot"));
        JSONObject data = snapshot.getJSONObject("documents").optJSONObject("data");
        if (data == null) throw new IllegalStateException("此副本尚无业务数据");
        // Records are folded into the data document, so the export carries both under one "data"
        // key.
        data.put("records", snapshot.getJSONArray("records"));
        // SimpleDateFormat uses the device's default time zone, so createdAt is local time with an
        // offset such as +08:00.
        String createdAt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
                Locale.US).format(new Date(envelope.getLong("createdAt")));
        return new JSONObject().put("app", "zallerio-focus").put("version", 1)
                .put("createdAt", createdAt).put("data", data);
    }

    synchronized void restore(String id) throws Exception {
        // Holding the store's monitor keeps the active check and the replacement from interleaving
        // with other code that synchronizes on store.
        synchronized (store) {
            if (store.read("active") != null) throw new IllegalStateException("请先结束当前专注或锁机，再恢复备份");
            JSONObject snapshot = BusinessBackupData.snapshot(read(id).getJSONObject("snapshot"));
            BusinessBackupData.validate(snapshot.getJSONObject("documents").optJSONObject("data"));
            JSONArray records = snapshot.getJSONArray("records");
            // Every record is checked before anything is changed, so a record with a missing or
            // empty id aborts the restore with the store untouched.
            for (int index = 0; index < records.length(); index++) {
                if (records.getJSONObject(index).optString("id").isEmpty()) {
                    throw new IllegalArgumentException("恢复副本记录损坏");
                }
            }
            control.prepareDataReplacement();
            // Current data is saved as upgrade-<code>-<code>.json before replacement, overwriting the
            // previous copy of that name.
            create(BuildConfig.VERSION_CODE, BuildConfig.VERSION_CODE);
            store.restoreSnapshot(snapshot);
            // Reminders are cancelled after replacement, because any pending ones belong to the
            // replaced data.
            Reminders.cancelFocus(context);
            Reminders.cancelRest(context);
        }
    }
}
