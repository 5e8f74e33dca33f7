/*
 * Checks and strips backup JSON before it is restored or exported. validate enforces schema
 * version 1, a preferences object, boolean protection flags, non-blank string lists and
 * well-formed lock configurations, throwing IllegalArgumentException on the first problem.
 * portable rebuilds the business data from fixed per-collection field lists, so unlisted keys are
 * dropped, and nested whitelists, record segments and semester periods are handled separately.
 * snapshot applies portable to documents.data and the same field filtering to top-level records
 * and lock history records.
 */
package com.zallerio.focus;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BusinessBackupData {
    static void validate(JSONObject data) throws JSONException {
        // optInt gives 0 when schemaVersion is missing, so an unversioned backup fails here.
        if (data == null || data.optInt("schemaVersion") != 1) throw new IllegalArgumentException("此恢复副本与当前版本不兼容");
        JSONObject preferences = data.optJSONObject("preferences");
        if (preferences == null) throw new IllegalArgumentException("备份设置损坏");
        // getJSONObject throws JSONException if protection exists but is not an object.
        if (preferences.has("protection")) {
            JSONObject protection = preferences.getJSONObject("protection");
            for (String key : new String[] { "study", "strict", "interceptNotifications", "dnd" }) {
                if (protection.has(key) && !(protection.get(key) instanceof Boolean)) throw new IllegalArgumentException("保护设置损坏");
            }
            for (String key : new String[] { "globalWhitelist", "enhancements" }) {
                if (protection.has(key)) strings(protection.getJSONArray(key));
            }
        }
        if (data.has("lockConfigurations")) {
            JSONArray locks = data.getJSONArray("lockConfigurations");
            HashSet<String> ids = new HashSet<>();
            for (int i = 0; i < locks.length(); i++) {
                JSONObject lock = locks.getJSONObject(i);
                Object minutes = lock.opt("minutes");
                // Each lock needs a non-empty string id that is unique in the list (ids.add
                // returns false on a repeat), a non-blank name, and whole-number minutes of at
                // least 1. For example, 25 and 2.0 pass, 0.5 fails the lower bound and 1.5 fails
                // the floor comparison.
                if (!(lock.opt("id") instanceof String) || lock.optString("id").isEmpty() || !ids.add(lock.getString("id"))
                        || !(lock.opt("name") instanceof String) || lock.optString("name").trim().isEmpty()
                        || !(minutes instanceof Number) || ((Number) minutes).doubleValue() < 1
                        || ((Number) minutes).doubleValue() != Math.floor(((Number) minutes).doubleValue())
                        || (lock.has("strict") && !(lock.get("strict") instanceof Boolean))) {
                    throw new IllegalArgumentException("锁机配置损坏");
                }
                // whitelist is required: a missing one throws JSONException from getJSONObject
                // rather than the IllegalArgumentException used elsewhere.
                JSONObject list = lock.getJSONObject("whitelist");
                if (lock.has("enhancements")) strings(lock.getJSONArray("enhancements"));
                // A custom source must carry a packages array of non-blank strings; any other
                // source, including a missing one (optString yields ""), must be exactly "global".
                if (list.optString("source").equals("custom")) strings(list.getJSONArray("packages"));
                else if (!list.optString("source").equals("global")) throw new IllegalArgumentException("锁机白名单损坏");
            }
        }
    }

    private static void strings(JSONArray values) throws JSONException {
        for (int i = 0; i < values.length(); i++) {
            // Rejects non-string entries and whitespace-only strings; an empty array passes.
            if (!(values.get(i) instanceof String) || values.getString(i).trim().isEmpty()) {
                throw new IllegalArgumentException("保护应用或增强设置损坏");
            }
        }
    }

    /**
     * Field names are space-separated; absent fields are left out rather than set to null, so
     * pick({a:1,c:3}, "a b") gives {a:1}.
     */
    private static JSONObject pick(JSONObject source, String fields) throws JSONException {
        JSONObject result = new JSONObject();
        for (String name : fields.split(" ")) if (source.has(name)) result.put(name, source.get(name));
        return result;
    }

    private static JSONArray rows(JSONArray source, String fields) throws JSONException {
        JSONArray result = new JSONArray();
        // A null source yields an empty array, so a row without segments or periods still gets an
        // empty list.
        if (source == null) return result;
        for (int i = 0; i < source.length(); i++) result.put(pick(source.getJSONObject(i), fields));
        return result;
    }

    private static JSONObject whitelist(JSONObject value) throws JSONException {
        // A global whitelist keeps only its source and drops any packages list.
        return pick(value, value.optString("source").equals("global") ? "source" : "source packages");
    }

    static JSONObject portable(JSONObject source) throws JSONException {
        if (source == null) throw new IllegalArgumentException("恢复副本缺少业务数据");
        JSONObject result = pick(source, "schemaVersion deletedRecordIds");
        String[][] groups = {
            { "themes", "id name color order collapsed deleted" },
            { "items", "id themeId title note mode minutes order deleted" },
            { "records", "id itemId themeId title themeName color mode targetMs startedAt endedAt timeZone durationMs pausedMs status" },
            { "events", "id title start end allDay note repeat weekdays until itemId reminderMinutes" },
            { "eventExceptions", "eventId date cancelled title start end" },
            { "semesters", "id name startDate weeks" },
            { "courses", "id semesterId title weekday firstPeriod lastPeriod firstWeek lastWeek parity room teacher color reminderMinutes" },
            { "courseExceptions", "courseId date cancelled start end" },
            { "lockConfigurations", "id name minutes strict enhancements" }
        };
        // A missing collection stays missing; a present one has each row reduced to its listed
        // fields, and a non-object row throws.
        for (String[] group : groups) if (source.has(group[0])) {
            JSONArray original = source.getJSONArray(group[0]);
            JSONArray clean = rows(original, group[1]);
            for (int i = 0; i < clean.length(); i++) {
                // clean and original share indexes because rows appends exactly one entry per
                // source row, in order.
                JSONObject row = original.getJSONObject(i), target = clean.getJSONObject(i);
                if (group[0].equals("items") || group[0].equals("lockConfigurations")) if (row.has("whitelist")) target.put("whitelist", whitelist(row.getJSONObject("whitelist")));
                // Every record gets a segments array and every semester a periods array, even when
                // the source lacked them.
                if (group[0].equals("records")) target.put("segments", rows(row.optJSONArray("segments"), "start end"));
                if (group[0].equals("semesters")) target.put("periods", rows(row.optJSONArray("periods"), "index start end"));
            }
            result.put(group[0], clean);
        }
        JSONObject preferences = source.optJSONObject("preferences");
        if (preferences != null) {
            JSONObject clean = pick(preferences, "defaultMinutes sound vibration activeSemesterId");
            JSONObject protection = preferences.optJSONObject("protection");
            if (protection != null) clean.put("protection", pick(protection, "study strict interceptNotifications dnd globalWhitelist enhancements"));
            result.put("preferences", clean);
        }
        return result;
    }

    static JSONObject snapshot(JSONObject original) throws JSONException {
        // documents and records are required; getJSONObject and getJSONArray throw JSONException
        // when either is absent.
        JSONObject documents = original.getJSONObject("documents");
        JSONObject clean = new JSONObject();
        JSONObject data = documents.optJSONObject("data");
        JSONArray records = rows(original.getJSONArray("records"), "id itemId themeId title themeName color mode targetMs startedAt endedAt timeZone durationMs pausedMs status");
        JSONArray sourceRecords = original.getJSONArray("records");
        for (int i = 0; i < records.length(); i++) records.getJSONObject(i).put("segments", rows(sourceRecords.getJSONObject(i).optJSONArray("segments"), "start end"));
        // portable only filters fields and does not call validate.
        if (data != null) clean.put("data", portable(data));
        JSONObject locks = documents.optJSONObject("lockHistory");
        // Lock history keeps only its records list, each reduced to the listed fields; other
        // lockHistory keys are dropped.
        if (locks != null) clean.put("lockHistory", new JSONObject().put("records", rows(locks.optJSONArray("records"), "id configurationId title targetMs startedAt endedAt durationMs status")));
        return new JSONObject().put("documents", clean).put("records", records);
    }
}
