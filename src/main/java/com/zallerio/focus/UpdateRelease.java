/*
 * Parses one release entry from an update manifest and rejects it unless the application id
 * matches, each field is in range and every download URL passes validateUrl. The constructor reads
 * and checks the fields first, then builds downloadUrls either from an explicit downloadUrls array
 * or from url plus a fallback on ORIGIN. json() writes the same fields back, with the resolved
 * download list, so a stored release can be parsed again by the constructor.
 */
package com.zallerio.focus;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class UpdateRelease {
    static final String MANIFEST_URL = "https://updates.example/updates/stable.json";
    static final String FALLBACK_MANIFEST_URL = "https://203.0.113.10/updates/domain-stable.json";
    static final String ORIGIN = "https://203.0.113.10";
    static final String GITHUB = "https://github.com/example-user/example-repo/releases/download/";
    static final String MIRROR = "https://gh-proxy.com/";
    final int code;
    final String name;
    final String url;
    final String sha256;
    final String notes;
    final long size;
    final int minSdk;
    final List<String> downloadUrls;

    UpdateRelease(JSONObject data) throws Exception {
        if (!BuildConfig.APPLICATION_ID.equals(data.getString("applicationId"))) throw new IllegalArgumentException("更新包不属于小猫专注");
        code = data.getInt("versionCode");
        minSdk = data.getInt("minSdk");
        size = data.getLong("size");
        name = data.getString("versionName");
        url = data.getString("url");
        sha256 = data.getString("sha256").toLowerCase(Locale.ROOT);
        notes = data.getString("notes");
        // Size may be at most 256 * 1024 * 1024 = 268435456 bytes, and name must look like 1.2.3
        // or 1.2.3-beta.1. The sha256 was lower-cased above, so upper-case hex digests are
        // accepted.
        if (code <= 0 || minSdk < 24 || minSdk > 100 || size <= 0 || size > 256 * 1024 * 1024
                || name.length() > 40 || !name.matches("[0-9]+\\.[0-9]+\\.[0-9]+(?:-[a-zA-Z0-9.-]+)?")
                || notes.length() > 6000 || !sha256.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("更新信息格式无效，请稍后重试");
        }
        // validateUrl builds the expected release path from name, so name must already be assigned
        // when it runs.
        validateUrl(url);
        List<String> urls = new ArrayList<>();
        JSONArray array = data.optJSONArray("downloadUrls");
        // A downloadUrls key holding a non-array value, such as a string, is rejected rather than
        // treated as absent.
        if (data.has("downloadUrls") && array == null) throw new IllegalArgumentException("下载线路格式无效");
        if (array != null) {
            // An explicit list needs 1 to 4 distinct entries, each checked like url; url itself is
            // then not added unless it is listed.
            if (array.length() < 1 || array.length() > 4) throw new IllegalArgumentException("下载线路数量无效");
            for (int i = 0; i < array.length(); i++) {
                String candidate = array.getString(i);
                validateUrl(candidate);
                if (urls.contains(candidate)) throw new IllegalArgumentException("下载线路不能重复");
                urls.add(candidate);
            }
        } else {
            // Without a list, url comes first and the ORIGIN fallback second, skipped when it
            // equals url.
            urls.add(url);
            String fallback = fallbackUrl();
            if (!fallback.equals(url)) urls.add(fallback);
        }
        downloadUrls = Collections.unmodifiableList(urls);
    }

    private void validateUrl(String candidate) throws Exception {
        URI uri = new URI(candidate);
        // getPort() is -1 when no port is written, so only an absent port or an explicit 443
        // passes.
        if (!"https".equals(uri.getScheme()) || uri.getPort() != -1 && uri.getPort() != 443
                || uri.getUserInfo() != null || uri.getFragment() != null || uri.getQuery() != null) {
            throw new IllegalArgumentException("更新地址无效");
        }
        String source = GITHUB + "v" + name + "/zallerio-focus-" + name + "-debug.apk";
        // Release and MIRROR URLs must match the versioned path exactly. For name 1.2.3 that is
        // GITHUB + "v1.2.3/zallerio-focus-1.2.3-debug.apk".
        boolean official = candidate.equals(source) || candidate.equals(MIRROR + source);
        // Either accepted host allows any file name ending in .apk directly under /releases/.
        boolean origin = ("downloads.example".equals(uri.getHost()) || "203.0.113.10".equals(uri.getHost()))
                && uri.getPath().matches("/releases/[a-zA-Z0-9._-]+\\.apk");
        if (!official && !origin) throw new IllegalArgumentException("更新地址不在可信来源内");
    }

    String fallbackUrl() throws Exception {
        // GitHub and mirror URLs map to ORIGIN + "/releases/zallerio-focus-<name>-debug.apk"; any
        // other URL keeps its raw path on ORIGIN.
        if (url.startsWith(GITHUB) || url.startsWith(MIRROR)) {
            return ORIGIN + "/releases/zallerio-focus-" + name + "-debug.apk";
        }
        return ORIGIN + new URI(url).getRawPath();
    }

    JSONObject json() throws Exception {
        return new JSONObject().put("applicationId", BuildConfig.APPLICATION_ID).put("versionCode", code)
                .put("minSdk", minSdk).put("versionName", name)
                .put("size", size).put("url", url).put("sha256", sha256).put("notes", notes)
                .put("downloadUrls", new JSONArray(downloadUrls));
    }
}
