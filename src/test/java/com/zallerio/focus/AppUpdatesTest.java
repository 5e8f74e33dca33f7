/*
 * Tests the AppUpdates plugin against a local HTTPS server that serves canned replies from the
 * replies map and logs each requested path. One key pair per class backs both the server and a
 * client trust store, which is installed as the default HTTPS socket factory. The app's ordinary
 * HTTPS code therefore accepts the server, and system properties point the manifest and fallback
 * addresses at it. Downloads, the package archive and signing identities are played through
 * Robolectric shadows. tearDown restores the properties and the socket factory for other tests.
 */
package com.zallerio.focus;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.os.Looper;
import android.provider.OpenableColumns;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

/** App updates against an HTTPS server on 127.0.0.1, and upgrade copies. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdatesTest {
    /**
     * Written as the downloaded file by complete and hashed by release, so the manifest's size and
     * sha256 match what lands on disk.
     */
    private static final byte[] APK = "a package made for the test".getBytes(UTF_8);
    /**
     * The one message that every failed check rejects with, whatever the cause.
     */
    private static final String FAILED = "暂时无法检查更新，请确认网络后重试";
    /**
     * Loaded once for the class and reused by every setUp.
     */
    private static KeyStore keys;
    private SSLSocketFactory systemFactory;
    /**
     * Maps a path to {status code, body}. Unlisted paths get 404 with no body.
     */
    private final Map<String, Object[]> replies = new ConcurrentHashMap<>();
    /**
     * Concurrent because the server's handler threads add paths while the test thread reads and
     * clears the list.
     */
    private final List<String> requested = new CopyOnWriteArrayList<>();
    private HttpsServer server;
    private MainActivity activity;

    /** A key pair made for this run (keytool), trusted by the client and served by the server. */
    @BeforeClass
    public static void keystore() throws Exception {
        File file = File.createTempFile("focus-updates", ".p12");
        // Only the unique name is kept; the file is deleted so keytool creates the keystore
        // itself.
        file.delete();
        file.deleteOnExit();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "local", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", file.getPath(),
                "-storepass", "secret", "-keypass", "secret").inheritIO().start();
        // A nonzero keytool exit fails the class before any test runs.
        assertEquals(0, keytool.waitFor());
        keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(file)) { keys.load(input, "secret".toCharArray()); }
    }

    @Before
    public void setUp() throws Exception {
        Bridged.freshProcess();
        // Built here, where Robolectric's security providers are in place, as the app's code finds them.
        KeyManagerFactory serverKeys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        serverKeys.init(keys, "secret".toCharArray());
        TrustManagerFactory clientTrust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        clientTrust.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(serverKeys.getKeyManagers(), clientTrust.getTrustManagers(), null);
        // Port 0 lets the system pick a free port, which is read back below to build the
        // addresses.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            requested.add(exchange.getRequestURI().getPath());
            Object[] reply = replies.getOrDefault(exchange.getRequestURI().getPath(), new Object[] { 404, "" });
            byte[] body = ((String) reply[1]).getBytes(UTF_8);
            // -1 tells the server there is no body, so an empty reply is sent with no content.
            exchange.sendResponseHeaders((Integer) reply[0], body.length == 0 ? -1 : body.length);
            try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
            catch (Exception closedByClient) { /* the client stops reading an oversized reply */ }
        });
        server.start();
        String base = "https://127.0.0.1:" + server.getAddress().getPort();
        // The app reads these properties for its update addresses, so checks reach this test's
        // server.
        System.setProperty("focus.updates.manifestUrl", base + "/updates/stable.json");
        System.setProperty("focus.updates.fallbackUrl", base + "/updates/domain-stable.json");
        systemFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // The system factory is saved first so tearDown can put it back.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty("focus.updates.manifestUrl");
        System.clearProperty("focus.updates.fallbackUrl");
        HttpsURLConnection.setDefaultSSLSocketFactory(systemFactory);
    }

    private static JSONObject release(String applicationId) throws Exception {
        StringBuilder sha = new StringBuilder();
        // Produces lower-case hex with two digits per byte. The & 255 turns a signed byte into 0
        // to 255, so -1 prints as ff rather than a long negative string.
        for (byte item : MessageDigest.getInstance("SHA-256").digest(APK)) sha.append(String.format("%02x", item & 255));
        // versionCode 11 is one above the app's own 10, as the upgrade-10-11 copy name in the
        // install test shows.
        return new JSONObject().put("applicationId", applicationId).put("versionCode", 11).put("versionName", "0.3.0")
                .put("minSdk", 24).put("size", APK.length).put("sha256", sha).put("notes", "修复问题")
                .put("url", UpdateRelease.GITHUB + "v0.3.0/zallerio-focus-0.3.0-debug.apk");
    }

    private void serve(String path, int code, Object release) throws Exception {
        // A 200 reply wraps release in a schemaVersion 1 envelope. Pass JSONObject.NULL to serve
        // an explicit null release, because a Java null given to put would drop the key.
        replies.put("/updates/" + path, new Object[] { code, code != 200 ? ""
                : new JSONObject().put("schemaVersion", 1).put("release", release).toString() });
    }

    private JSONObject updates(String method, String json) throws Exception {
        return Bridged.resolve(activity, "AppUpdates", method, json);
    }

    private String refusal(String method, String json) throws Exception {
        // Returns the call's rejection text, so refusals can be asserted by message.
        return Bridged.call(activity, "AppUpdates", method, json).error;
    }

    private void focus(String action) throws Exception {
        // null starts a ten-minute countdown focus (600000 ms). Any other value is sent as a
        // focusAction, such as finish.
        if (action == null) Bridged.resolve(activity, "CatFocus", "startFocus", "{\"id\":\"f1\",\"itemId\":\"i1\",\"themeId\":\"t1\","
                + "\"title\":\"读书\",\"themeName\":\"学习\",\"color\":\"#888888\",\"timeZone\":\"Asia/Shanghai\","
                + "\"mode\":\"countdown\",\"targetMs\":600000}");
        else Bridged.resolve(activity, "CatFocus", "focusAction", "{\"action\":\"" + action + "\"}");
    }

    @Test
    public void checkFetchesTheConfiguredAddresses() throws Exception {
        activity = Bridged.start().get();
        serve("stable.json", 200, release("com.zallerio.focus"));
        assertEquals(11, updates("check", "{\"force\":true}").getJSONObject("release").getInt("versionCode"));
        // The checked release is kept, so status reports it afterwards.
        assertEquals("0.3.0", updates("status", "{}").getJSONObject("release").getString("versionName"));
        // Only the primary address is fetched when it answers 200.
        assertEquals(List.of("/updates/stable.json"), requested);

        // A primary answering 503 gives way to the fallback, whose "no release" clears the stored one.
        serve("stable.json", 503, null);
        serve("domain-stable.json", 200, JSONObject.NULL);
        requested.clear();
        assertTrue(updates("check", "{\"force\":true}").isNull("release"));
        assertEquals(List.of("/updates/stable.json", "/updates/domain-stable.json"), requested);

        // A reply over 64 KiB fails without trying the fallback.
        replies.put("/updates/stable.json", new Object[] { 200, "{\"pad\":\"" + "x".repeat(70 * 1024) + "\"}" });
        requested.clear();
        assertEquals(FAILED, refusal("check", "{\"force\":true}"));
        assertEquals(List.of("/updates/stable.json"), requested);

        // A release of another application is refused and reported.
        serve("stable.json", 200, release("com.example.other"));
        assertEquals(FAILED, refusal("check", "{\"force\":true}"));
        JSONObject status = updates("status", "{}");
        // The refused release is not kept, while the failure is kept as checkError.
        assertTrue(status.isNull("release"));
        assertEquals(FAILED, status.getString("checkError"));
    }

    /** The checked release is downloaded; the test plays DownloadManager and the package's identity. */
    private ShadowDownloadManager.ShadowRequest download() throws Exception {
        activity = Bridged.start().get();
        serve("stable.json", 200, release("com.zallerio.focus"));
        updates("check", "{\"force\":true}");
        JSONObject status = updates("download", "{\"allowMetered\":true}");
        assertEquals("downloading", status.getString("phase"));
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        try (Cursor cursor = downloads.query(new DownloadManager.Query())) {
            // Exactly one DownloadManager request must be queued, and it must be for the release
            // URL.
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            // The request is looked up by the row's _id, and its shadow exposes the URI and the
            // destination.
            DownloadManager.Request request = shadowOf(downloads).getRequest(cursor.getLong(cursor.getColumnIndex("_id")));
            ShadowDownloadManager.ShadowRequest shadow = Shadow.extract(request);
            assertEquals(UpdateRelease.GITHUB + "v0.3.0/zallerio-focus-0.3.0-debug.apk", shadow.getUri().toString());
            return shadow;
        }
    }

    private File complete(ShadowDownloadManager.ShadowRequest request) throws Exception {
        // Writes APK where the app asked DownloadManager to save it, then marks the request
        // successful with every byte received.
        File file = new File(request.getDestination().getPath());
        Files.write(file.toPath(), APK);
        request.setBytesSoFar(APK.length);
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The same fixed signer is given to both the archive and the installed package, with the
        // name and version matching the release.
        Signature signer = new Signature("0123abcd");
        PackageInfo apk = new PackageInfo();
        apk.packageName = "com.zallerio.focus";
        apk.versionName = "0.3.0";
        apk.setLongVersionCode(11);
        apk.signingInfo = signedBy(signer);
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(file.getAbsolutePath(), apk);
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("com.zallerio.focus").signingInfo = signedBy(signer);
        return file;
    }

    private static SigningInfo signedBy(Signature signer) {
        SigningInfo info = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(info).setSignatures(new Signature[] { signer });
        return info;
    }

    @Test
    public void downloadIsVerifiedAndCancelRemovesIt() throws Exception {
        File file = complete(download());
        JSONObject status = updates("status", "{}");
        assertEquals("ready", status.getString("phase"));
        // received equals the whole file once the download has completed.
        assertEquals(APK.length, status.getLong("received"));

        status = updates("cancel", "{}");
        assertEquals("idle", status.getString("phase"));
        assertTrue(status.isNull("downloadRelease"));
        // Cancel removes both the file and the DownloadManager request.
        assertFalse(file.exists());
        assertEquals(0, shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }

    @Test
    public void routeSwitchRules() throws Exception {
        UpdateRelease release = new UpdateRelease(release("com.zallerio.focus"));
        // Two routes: the manifest URL first, then the same file name under ORIGIN's releases
        // path.
        assertEquals(List.of(release.url, UpdateRelease.ORIGIN + "/releases/zallerio-focus-0.3.0-debug.apk"), release.downloadUrls);
        int failed = DownloadManager.STATUS_FAILED;
        // Route 0 moves on after a 503 or an HTTP data error, or when still running with the final
        // flag true. It stays put on insufficient space or a plain pause, and route 1, the last,
        // never moves on.
        assertTrue(AppUpdateManager.canTryNext(release, 0, failed, 503, false));
        assertTrue(AppUpdateManager.canTryNext(release, 0, failed, DownloadManager.ERROR_HTTP_DATA_ERROR, false));
        assertTrue(AppUpdateManager.canTryNext(release, 0, DownloadManager.STATUS_RUNNING, 0, true));
        assertFalse(AppUpdateManager.canTryNext(release, 0, failed, DownloadManager.ERROR_INSUFFICIENT_SPACE, false));
        assertFalse(AppUpdateManager.canTryNext(release, 0, DownloadManager.STATUS_PAUSED, 0, false));
        assertFalse(AppUpdateManager.canTryNext(release, 1, failed, 503, true));
    }

    @Test
    public void installHandsTheVerifiedPackageToTheInstaller() throws Exception {
        complete(download());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        focus(null);
        // A running focus blocks install, and no installer is started.
        assertEquals("请先结束当前专注，再下载或安装更新", refusal("install", "{}"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        focus("finish");
        updates("install", "{}");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The verified file is offered as updates/kitten-focus-11.apk, named after versionCode.
        assertEquals("content://com.zallerio.focus.fileprovider/updates/kitten-focus-11.apk", intent.getDataString());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // The read grant lets the installer open the content URI.
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The installer reaches the verified file through the app's FileProvider.
        try (Cursor file = activity.getContentResolver().query(intent.getData(), null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals(APK.length, file.getLong(file.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
        // A copy of the data is kept for the version being installed.
        assertTrue(updates("backups", "{}").toString().contains("upgrade-10-11.json"));

        // A focus stored while the installer intent is being built is refused with its own reason.
        AtomicReference<String> error = new AtomicReference<>();
        // Dispatched directly so the test can act while the call is in flight. The callback keeps
        // only the rejection message.
        activity.getBridge().callPluginMethod("AppUpdates", "install",
                new PluginCall(new JSObject("{}"), (data, message, cause) -> error.set(message)));
        while (error.get() == null && shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(5);
        LocalStore.get(activity).write("active", new JSONObject().put("id", "f2"));
        // Runs the posted work, which then sees the focus written just before.
        shadowOf(Looper.getMainLooper()).idle();
        // This message differs from the earlier refusal, showing that the later check is what
        // refused.
        assertEquals("请先结束当前专注，再安装更新", error.get());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void upgradeCopiesListExportAndRestore() throws Exception {
        // Data left by an earlier version; the first start of this one copies it.
        JSONObject earlier = new JSONObject().put("schemaVersion", 1).put("preferences", new JSONObject().put("defaultMinutes", 25));
        // Saved before the activity starts, so startup finds data from version 0.
        LocalStore.get(RuntimeEnvironment.getApplication()).saveData(earlier, false);
        activity = Bridged.start().get();
        // loadData runs after the startup task on the same worker, so the copy exists once it
        // resolves.
        Bridged.resolve(activity, "CatFocus", "loadData", "{}");
        JSONArray copies = updates("backups", "{}").getJSONArray("backups");
        assertEquals(1, copies.length());
        // Copies are named upgrade-from-to.json, here from 0 to the app's version 10.
        assertEquals("upgrade-0-10.json", copies.getJSONObject(0).getString("id"));
        assertEquals(0, copies.getJSONObject(0).getInt("from"));
        JSONObject exported = new JSONObject(updates("exportBackup", "{\"id\":\"upgrade-0-10.json\"}").getString("text"));
        assertEquals(25, exported.getJSONObject("data").getJSONObject("preferences").getInt("defaultMinutes"));

        Bridged.resolve(activity, "CatFocus", "saveData", "{\"data\":{\"schemaVersion\":1,\"preferences\":{\"defaultMinutes\":50}}}");
        focus(null);
        // Restoring a copy is refused while a focus runs.
        assertEquals("请先结束当前专注或锁机，再恢复备份", refusal("restoreBackup", "{\"id\":\"upgrade-0-10.json\"}"));
        focus("finish");
        updates("restoreBackup", "{\"id\":\"upgrade-0-10.json\"}");
        JSONObject data = Bridged.resolve(activity, "CatFocus", "loadData", "{}").getJSONObject("data");
        assertEquals(25, data.getJSONObject("preferences").getInt("defaultMinutes"));
        // A restore also leaves its own copy, upgrade-10-10.
        assertTrue(updates("backups", "{}").toString().contains("upgrade-10-10.json"));
    }
}
