/*
 * Runs the CatFocus plugin's lock and data methods through the bridge and checks what they refuse,
 * what they store and what they return. Each test starts from a fresh process and a newly set up
 * MainActivity. A lock test also connects the accessibility service and keeps its controller so
 * tearDown can destroy it. The lock and record builders keep payloads short, and the clock is
 * moved with FocusJobsTest.advance.
 */
package com.zallerio.focus;

import static com.zallerio.focus.FocusJobsTest.FINISH;
import static com.zallerio.focus.FocusJobsTest.advance;
import static com.zallerio.focus.FocusJobsTest.focus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;



import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** Locks and business data. */
@RunWith(RobolectricTestRunner.class)
public class DataJobsTest {
    private MainActivity app;
    /**
     * Null unless a test connects the service, which is why tearDown checks it before destroying.
     */
    private ServiceController<FocusAccessibilityService> service;

    @Before
    public void setUp() throws Exception {
        Bridged.freshProcess();
        app = Bridged.start().get();
    }

    @After
    public void tearDown() {
        // The service's connection flags are static; destroying it clears them for later tests.
        if (service != null) service.destroy();
    }

    private JSONObject call(String method, String json) throws Exception {
        return FocusJobsTest.call(app, method, json);
    }

    private String refusal(String method, String json) throws Exception {
        return FocusJobsTest.refusal(app, method, json);
    }

    /**
     * minutes is pasted in unquoted, so "25.5" arrives as a JSON number, and extra must begin with
     * a comma when given.
     */
    private static String lock(String id, String name, String minutes, String extra) {
        return "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"minutes\":" + minutes
                + ",\"whitelist\":{\"source\":\"global\"}" + extra + "}";
    }

    @Test
    public void savedLockConfigurationsStartAndFinishByTheirRules() throws Exception {
        // A lock needs the accessibility service enabled and connected.
        service = Bridged.connectAccessibility();
        call("saveData", "{\"data\":{\"schemaVersion\":1,\"preferences\":{},\"lockConfigurations\":["
                + lock("half", "半", "25.5", "") + "," + lock("blank", " ", "25", "") + ","
                + lock("n", "阅读", "25", "") + "," + lock("s", "考试", "30", ",\"strict\":true") + "]}}");
        // A fractional duration and a blank name are both saved without complaint but fail the
        // same validation when the lock is started.
        for (String id : new String[] {"half", "blank"})
            assertEquals("请检查锁机名称与时长（1–1440 整数分钟）", refusal("startLock", "{\"configurationId\":\"" + id + "\"}"));

        // A strict lock is refused until the call carries confirmed true, and then starts in
        // strict mode.
        assertTrue(refusal("startLock", "{\"configurationId\":\"s\"}").startsWith("请先确认严格锁机"));
        JSONObject strict = call("startLock", "{\"configurationId\":\"s\",\"confirmed\":true}");
        assertTrue(strict.getJSONObject("session").getBoolean("strictMode"));
        assertEquals("lock", call("observeControl", "{}").getString("owner"));
        advance(60_000);
        // One minute in, a strict lock refuses an early finish even with confirmation.
        assertTrue(refusal("lockAction", "{\"action\":\"finish\",\"confirmed\":true}").startsWith("严格锁机不能"));
        // Another 30 minutes puts it past its 30-minute length, so a read finds no session: the
        // lock has ended on its own.
        advance(30 * 60_000);
        assertTrue(call("lockAction", FocusJobsTest.READ).isNull("session"));

        call("startLock", "{\"configurationId\":\"n\"}");
        advance(60_000);
        // A normal lock refuses an unconfirmed finish, and the confirmed finish ends it at 60000
        // ms.
        assertEquals("提前解除锁机需要确认；取消后本轮继续", refusal("lockAction", FINISH));
        JSONObject ended = call("lockAction", "{\"action\":\"finish\",\"confirmed\":true}");
        assertTrue(ended.isNull("session"));
        // Records come newest first. First is the early lock n at 60000 ms, then s, stored as
        // completed with 1800000 ms (the configured 30 minutes), although 31 minutes passed.
        JSONArray history = ended.getJSONArray("records");
        assertEquals(2, history.length());
        assertEquals("n early 60000", history.getJSONObject(0).getString("configurationId") + " "
                + history.getJSONObject(0).getString("status") + " " + history.getJSONObject(0).getLong("durationMs"));
        assertEquals("s completed 1800000", history.getJSONObject(1).getString("configurationId") + " "
                + history.getJSONObject(1).getString("status") + " " + history.getJSONObject(1).getLong("durationMs"));
    }

    /**
     * The junk fields at record and segment level let the replace test check that unknown fields
     * are dropped.
     */
    private static String record(String id) {
        return "{\"id\":\"" + id + "\",\"title\":\"读书\",\"durationMs\":1000,\"junk\":1,\"segments\":[{\"start\":1,\"end\":2,\"junk\":1}]}";
    }

    @Test
    public void replaceDataRefusesBadCopiesKeepsTheStoreAndDropsUnknownFields() throws Exception {
        // A save keeps its records minus the deleted ids.
        call("saveData", "{\"data\":{\"schemaVersion\":1,\"preferences\":{},\"records\":["
                + record("r1") + "," + record("r2") + "],\"deletedRecordIds\":[\"r2\"]}}");
        // The serialised data is kept as a snapshot, so the refused replacements below can be
        // shown to leave the store exactly as it was.
        String before = call("loadData", "{}").getJSONObject("data").toString();
        assertEquals(1, new JSONObject(before).getJSONArray("records").length());
        // A copy with another schemaVersion is refused. So is one whose lock has 2.5 minutes, a
        // check that here runs on import rather than at start.
        assertEquals("此恢复副本与当前版本不兼容", refusal("replaceData", "{\"data\":{\"schemaVersion\":2,\"preferences\":{}}}"));
        assertEquals("锁机配置损坏", refusal("replaceData", "{\"data\":{\"schemaVersion\":1,\"preferences\":{},\"lockConfigurations\":["
                + lock("x", "x", "2.5", "") + "]}}"));
        assertEquals(before, call("loadData", "{}").getJSONObject("data").toString());

        String copy = "{\"data\":{\"schemaVersion\":1,\"extra\":1,\"preferences\":{\"sound\":true,\"junk\":1},"
                + "\"themes\":[{\"id\":\"t\",\"name\":\"学习\",\"junk\":1}],\"records\":[" + record("r3") + "]}}";
        call("replaceData", copy);
        JSONObject after = call("loadData", "{}").getJSONObject("data");
        // The accepted copy keeps known fields only. extra and every junk key are gone, while
        // theme names, segment ends and record ids survive.
        assertFalse(after.toString().contains("junk") || after.has("extra"));
        assertEquals("学习", after.getJSONArray("themes").getJSONObject(0).getString("name"));
        JSONArray records = after.getJSONArray("records");
        assertEquals(1, records.length());
        assertEquals(2, records.getJSONObject(0).getJSONArray("segments").getJSONObject(0).getLong("end"));
        assertEquals("r3", records.getJSONObject(0).getString("id"));

        call("startFocus", focus("f", "countdown", 60_000));
        // With a focus running, replaceData is refused and the theme keeps its earlier name.
        assertEquals("请先结束当前专注或锁机，再恢复备份", refusal("replaceData", copy.replace("学习", "别的")));
        assertEquals("学习", call("loadData", "{}").getJSONObject("data").getJSONArray("themes").getJSONObject(0).getString("name"));
    }
}
