/*
 * Keeps app data in an SQLite database with two tables: documents maps a key to a JSON object, and
 * focus_records holds one JSON record per id. loadData joins the data document with its records,
 * and saveData splits them back out. Saving, finishing a session or lock, taking a snapshot and
 * restoring one each run inside a single transaction. Every method that touches the database
 * synchronizes on the instance, and get hands out one shared instance.
 */
package com.zallerio.focus;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LocalStore extends SQLiteOpenHelper {
    private static LocalStore instance;

    /**
     * Holds the application context rather than the caller's, so the shared instance doesn't keep
     * an activity alive.
     */
    static synchronized LocalStore get(Context context) {
        if (instance == null) instance = new LocalStore(context.getApplicationContext());
        return instance;
    }

    private LocalStore(Context context) { this(context, "zallerio-focus.db"); }
    LocalStore(Context context, String name) { super(context, name, null, 1); }

    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE documents (key TEXT PRIMARY KEY NOT NULL, value TEXT NOT NULL)");
        db.execSQL("CREATE TABLE focus_records (id TEXT PRIMARY KEY NOT NULL, value TEXT NOT NULL)");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }

    /**
     * Returns null when the key is absent; a stored value that isn't a JSON object throws
     * JSONException.
     */
    synchronized JSONObject read(String key) throws JSONException {
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT value FROM documents WHERE key=?", new String[] { key });
        try {
            return cursor.moveToFirst() ? new JSONObject(cursor.getString(0)) : null;
        } finally { cursor.close(); }
    }

    /**
     * A null value deletes the key and any other value replaces the row, so write works as set or
     * clear.
     */
    synchronized void write(String key, JSONObject value) {
        if (value == null) {
            getWritableDatabase().delete("documents", "key=?", new String[] { key });
            return;
        }
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value.toString());
        getWritableDatabase().insertWithOnConflict("documents", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns null when no data document exists. Otherwise it adds a records array built from
     * focus_records, leaving out the ids listed in deletedRecordIds; the object is freshly parsed,
     * so the stored row is unchanged.
     */
    synchronized JSONObject loadData() throws JSONException {
        JSONObject data = read("data");
        if (data == null) return null;
        JSONArray records = new JSONArray();
        JSONArray deleted = data.optJSONArray("deletedRecordIds");
        Cursor cursor = getReadableDatabase().rawQuery("SELECT id,value FROM focus_records", null);
        try {
            while (cursor.moveToNext()) {
                boolean skip = false;
                // Scans the whole deleted list for every row, so the cost grows with records times
                // deleted ids.
                for (int i = 0; deleted != null && i < deleted.length(); i++)
                    if (cursor.getString(0).equals(deleted.optString(i))) skip = true;
                if (!skip) records.put(new JSONObject(cursor.getString(1)));
            }
        } finally { cursor.close(); }
        data.put("records", records);
        return data;
    }

    private void upsertRecord(JSONObject record) {
        ContentValues values = new ContentValues();
        values.put("id", record.optString("id"));
        values.put("value", record.toString());
        getWritableDatabase().insertWithOnConflict("focus_records", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * With clearRecords it first wipes all records and the active, lastFinished and rest
     * documents. It then upserts every record, deletes every listed id and stores data, records
     * array included, as the data document, all in one transaction.
     */
    synchronized void saveData(JSONObject data, boolean clearRecords) throws JSONException {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            if (clearRecords) {
                db.delete("focus_records", null, null);
                write("active", null);
                write("lastFinished", null);
                write("rest", null);
            }
            JSONArray records = data.optJSONArray("records");
            for (int i = 0; records != null && i < records.length(); i++)
                upsertRecord(records.getJSONObject(i));
            JSONArray deleted = data.optJSONArray("deletedRecordIds");
            // Deletes run after the upserts, so an id listed in both records and deletedRecordIds
            // ends up removed.
            for (int i = 0; deleted != null && i < deleted.length(); i++)
                db.delete("focus_records", "id=?", new String[] { deleted.getString(i) });
            write("data", data);
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    synchronized void finish(JSONObject record) { finish(record, null); }

    /**
     * Puts the new record first and the older ones after it, then clears active in the same
     * transaction. A lockHistory with no records array throws, and the transaction rolls back.
     */
    synchronized void finishLock(JSONObject record) throws JSONException {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            JSONObject existing = read("lockHistory");
            JSONArray old = existing == null ? new JSONArray() : existing.getJSONArray("records");
            JSONArray records = new JSONArray().put(record);
            for (int i = 0; i < old.length(); i++) records.put(old.getJSONObject(i));
            write("lockHistory", new JSONObject().put("records", records));
            write("active", null);
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    /**
     * Only a record with positive durationMs is stored and becomes lastFinished; a null or
     * zero-length record still clears active. rest replaces the rest document, and a null rest
     * deletes it.
     */
    synchronized void finish(JSONObject record, JSONObject rest) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            if (record != null && record.optLong("durationMs") > 0) {
                upsertRecord(record);
                write("lastFinished", record);
            }
            write("active", null);
            write("rest", rest);
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    /**
     * Reads every document and record in one transaction, so the copy is consistent. Records are
     * copied as stored, including any ids listed in deletedRecordIds.
     */
    synchronized JSONObject snapshot() throws JSONException {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            JSONObject documents = new JSONObject();
            JSONArray records = new JSONArray();
            Cursor cursor = db.rawQuery("SELECT key,value FROM documents", null);
            try { while (cursor.moveToNext())
                documents.put(cursor.getString(0), new JSONObject(cursor.getString(1))); }
            finally { cursor.close(); }
            cursor = db.rawQuery("SELECT value FROM focus_records", null);
            try { while (cursor.moveToNext()) records.put(new JSONObject(cursor.getString(0))); }
            finally { cursor.close(); }
            db.setTransactionSuccessful();
            return new JSONObject().put("documents", documents).put("records", records);
        } finally { db.endTransaction(); }
    }

    /**
     * Validates before deleting anything: data must exist with schemaVersion 1, and each record
     * needs a non-empty id. Only the data and lockHistory documents are written back, so the other
     * keys in the snapshot are dropped.
     */
    synchronized void restoreSnapshot(JSONObject snapshot) throws JSONException {
        JSONObject documents = snapshot.getJSONObject("documents");
        JSONArray records = snapshot.getJSONArray("records");
        JSONObject data = documents.optJSONObject("data");
        if (data == null || data.optInt("schemaVersion") != 1)
            throw new IllegalArgumentException("此恢复副本与当前版本不兼容");
        for (int i = 0; i < records.length(); i++)
            if (records.getJSONObject(i).optString("id").isEmpty())
                throw new IllegalArgumentException("恢复副本记录损坏");
        // Every document must be a JSON object before anything is deleted.
        for (Iterator<String> it = documents.keys(); it.hasNext(); )
            documents.getJSONObject(it.next());
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Both tables are wiped inside the transaction, so a failure further on rolls back to
            // the previous contents.
            db.delete("documents", null, null);
            db.delete("focus_records", null, null);
            for (Iterator<String> it = documents.keys(); it.hasNext(); ) {
                String key = it.next();
                if (key.equals("data") || key.equals("lockHistory"))
                    write(key, documents.getJSONObject(key));
            }
            for (int i = 0; i < records.length(); i++) upsertRecord(records.getJSONObject(i));
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }
}
