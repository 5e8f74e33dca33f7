/*
 * Full-screen block page shown over a blocked app during study-mode sessions. While resumed it
 * runs `render()` every 500 ms, and while started it also runs it on each `DISMISS_BLOCK`
 * broadcast. `render()` reads control state through `FocusControl`. It either finishes the page or
 * refreshes the title, timer, status and temporary-open button. Temporary access goes from a
 * duration dialog to `grant()` with a fresh request id. When the control side asks for
 * confirmation, `grant()` is called again with the same id and `confirm` set to true. Back and the
 * return button both reopen `MainActivity`.
 */
package com.zallerio.focus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

public class FocusBlockActivity extends Activity {
    /**
     * Intent extra naming the blocked package. When it is absent the field is "", which disables
     * temporary open and skips the `shouldBlock` check.
     */
    static final String TARGET_PACKAGE = "blockedPackage";
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView title, time, state;
    private Button temporary;
    private String blockedPackage = "";
    private String sessionId = "";
    /**
     * True while `grant()` runs. It blocks re-entry and keeps the temporary button disabled.
     */
    private boolean granting;
    /**
     * Each broadcast re-renders, and the page finishes itself if protection no longer applies.
     */
    private final BroadcastReceiver recovery = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { render(); }
    };
    /**
     * Reposts itself every 500 ms. It is posted in `onResume` and removed in `onPause`, so updates
     * run only while the page is in the foreground.
     */
    private final Runnable refresh = new Runnable() {
        @Override public void run() { render(); handler.postDelayed(this, 500); }
    };
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        blockedPackage = getIntent().getStringExtra(TARGET_PACKAGE);
        if (blockedPackage == null) blockedPackage = "";
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL); panel.setGravity(Gravity.CENTER);
        panel.setPadding(dp(28), dp(48), dp(28), dp(40));
        panel.setBackgroundColor(Color.WHITE);
        panel.addView(text("现在，把时间留给专注", 22));
        title = text("", 18); time = text("", 52); this.state = text("", 14);
        panel.addView(title); panel.addView(time); panel.addView(this.state);
        panel.addView(text("此应用不在本轮白名单中。\n电话、输入法和必要系统交互仍可使用。", 14));
        Button back = new Button(this);
        back.setText("返回当前会话"); back.setTextColor(Color.WHITE);
        back.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(34, 34, 34)));
        back.setOnClickListener(view -> returnToFocus());
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(-1, dp(56));
        buttonParams.topMargin = dp(28);
        panel.addView(back, buttonParams);
        temporary = new Button(this);
        temporary.setText("临时打开应用");
        temporary.setOnClickListener(view -> chooseDuration());
        LinearLayout.LayoutParams temporaryParams = new LinearLayout.LayoutParams(-1, dp(52));
        temporaryParams.topMargin = dp(12);
        panel.addView(temporary, temporaryParams);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true); scroll.addView(panel); setContentView(scroll);
    }
    @Override protected void onNewIntent(Intent intent) {
        // Calls `setIntent` so `getIntent` returns the newest intent, takes the new package, and
        // renders at once rather than waiting for the next tick.
        super.onNewIntent(intent); setIntent(intent);
        blockedPackage = intent.getStringExtra(TARGET_PACKAGE);
        if (blockedPackage == null) blockedPackage = "";
        render();
    }
    private int dp(int value) {
        // For example, at density 2.75, `dp(28)` is `round(77.0)`, which is 77 pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
    private TextView text(String value, int size) {
        TextView view = new TextView(this);
        view.setText(value); view.setTextSize(size); view.setTextColor(Color.rgb(34, 34, 34));
        view.setGravity(Gravity.CENTER); view.setPadding(0, dp(12), 0, dp(12)); return view;
    }
    @Override protected void onStart() {
        super.onStart();
        // Registered in `onStart` and unregistered in `onStop`. Not exported, so other apps cannot
        // deliver it.
        ContextCompat.registerReceiver(this, recovery, new IntentFilter(
            FocusRecovery.DISMISS_BLOCK), ContextCompat.RECEIVER_NOT_EXPORTED);
    }
    @Override protected void onStop() { unregisterReceiver(recovery); super.onStop(); }
    @Override protected void onResume() { super.onResume(); handler.post(refresh); }
    @Override protected void onPause() { handler.removeCallbacks(refresh); super.onPause(); }
    private void render() {
        try {
            JSONObject state = new FocusControl(this).observeControl();
            // Uses the lock snapshot when lock owns control, otherwise the focus snapshot. A
            // missing snapshot throws, and the catch below finishes the page.
            JSONObject snapshot = state.getJSONObject("lock".equals(state.optString("owner")) ? "lock" : "focus");
            JSONObject session = snapshot.optJSONObject("session");
            JSONObject protection = session == null ? null : session.optJSONObject("protection");
            // The page closes when there is no study protection, when application limits were
            // withdrawn, or when state needs reconciling.
            if (protection == null || !protection.optBoolean("study")
                || protection.optBoolean("applicationsWithdrawn") || state.optBoolean("needsReconcile")) {
                finish(); return;
            }
            // This check runs only when the package is known. A package that should no longer be
            // blocked closes the page.
            if (!blockedPackage.isEmpty()
                && !FocusProtection.shouldBlock(this, state, blockedPackage, "")) {
                finish(); return;
            }
            sessionId = session.optString("id");
            JSONObject temporaryAccess = session.optJSONObject("temporaryAccess");
            boolean strict = session.optBoolean("strictMode") && session.optString("mode").equals("countdown");
            boolean lockOwned = LockEngine.owns(session);
            // A session without a `temporaryAccess` object is shown as having 3 uses left.
            int remaining = temporaryAccess == null ? 3 : temporaryAccess.optInt("remainingUses");
            // The button is hidden for strict countdowns and lock-owned sessions. It is enabled
            // only when no grant is running, uses remain and the package is known.
            temporary.setVisibility(strict || lockOwned ? View.GONE : View.VISIBLE);
            temporary.setEnabled(!granting && remaining > 0 && !blockedPackage.isEmpty());
            temporary.setText("临时打开 " + appLabel(blockedPackage) + " · 剩余 " + remaining + " 次");
            title.setText(session.optString("title"));
            long elapsed = snapshot.optLong("elapsedMs");
            // Lock sessions count down `remainingMs`. Countdown mode shows `targetMs` minus
            // elapsed, floored at 0. Other modes count elapsed time up. For example, `targetMs`
            // 1500000 with elapsed 600000 gives 900 s, shown as "15:00". Minutes do not wrap, so
            // 5400 s shows "90:00".
            long value = lockOwned ? snapshot.optLong("remainingMs")
                : session.optString("mode").equals("countdown")
                ? Math.max(0, session.optLong("targetMs") - elapsed) : elapsed;
            long seconds = value / 1000;
            time.setText(String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60));
            String mode = lockOwned ? (strict ? "严格锁机保护中 · 到期自动结束" : "普通锁机保护中 · 可返回确认解除") : (strict ? "严格倒计时 · 不可临时放行" :
                session.optString("state").equals("paused") ? "计时已暂停 · 应用限制继续" : "本轮学霸模式保护中");
            // Remaining seconds round up: 1001 ms shows 2, 1000 ms shows 1.
            if (!strict && temporaryAccess != null && temporaryAccess.optLong("remainingMs") > 0) {
                mode += "\n正在放行 " + temporaryAccess.optString("targetLabel") + " · 剩余 "
                    + (temporaryAccess.optLong("remainingMs") + 999) / 1000 + " 秒";
            }
            this.state.setText(mode);
        } catch (Exception ignored) {
            // Any failure while reading or rendering state closes the page.
            finish();
        }
    }
    private String appLabel(String packageName) {
        try {
            return getPackageManager().getApplicationLabel(getPackageManager()
                .getApplicationInfo(packageName, 0)).toString();
        } catch (Exception ignored) {
            // Falls back to the raw package name when the label cannot be read.
            return packageName;
        }
    }
    private void chooseDuration() {
        if (granting || blockedPackage.isEmpty()) return;
        // Package and session are captured now, so the grant targets what the dialog named even if
        // `onNewIntent` replaces the fields in the meantime.
        String target = blockedPackage, session = sessionId;
        // One-element arrays let the dialog lambdas update the choice. The index maps to 1, 3 or 5
        // minutes, and the default index 0 gives 1 minute.
        int[] selected = {0}; int[] minutes = {1, 3, 5};
        // A new UUID is made per dialog confirmation. The confirmation retry below reuses it, so
        // both calls carry the same request id.
        new AlertDialog.Builder(this)
            .setTitle("临时打开 " + appLabel(blockedPackage))
            .setSingleChoiceItems(new String[]{"1 分钟", "3 分钟", "5 分钟"}, 0,
                (dialog, which) -> selected[0] = which)
            .setNegativeButton("取消", null)
            .setPositiveButton("打开应用", (dialog, which) -> grant(
                minutes[selected[0]], UUID.randomUUID().toString(), false, target, session))
            .show();
    }
    private void grant(int minutes, String requestId, boolean confirm,
                       String target, String session) {
        // Ignores re-entry while a previous grant is still running.
        if (granting) return;
        granting = true; temporary.setEnabled(false);
        try {
            JSONObject result = new FocusControl(this).grantTemporaryAccess(new JSONObject()
                .put("sessionId", session).put("targetPackage", target)
                .put("durationMinutes", minutes).put("requestId", requestId)
                .put("replaceConfirmed", confirm));
            String status = result.optString("status");
            // A granted result closes the page so the opened app shows.
            if (status.equals("granted")) {
                finish();
            } else if (status.equals("confirmation-required")) {
                JSONObject current = result.getJSONObject("state");
                new AlertDialog.Builder(this)
                    .setTitle("结束上一个临时放行？")
                    .setMessage("将立即结束 " + current.optString("targetLabel")
                        + " 的放行，然后打开 " + appLabel(target) + "。新放行成功后扣一次。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("结束并打开", (dialog, which) -> grant(
                        minutes, requestId, true, target, session))
                    .show();
            } else {
                // Any other status shows the reason returned by the control side.
                new AlertDialog.Builder(this).setTitle("未能临时打开")
                    .setMessage(result.optString("reason"))
                    .setPositiveButton("知道了", null).show();
            }
        } catch (Exception error) {
            new AlertDialog.Builder(this).setTitle("未能临时打开")
                .setMessage("请返回后重试：" + error.getMessage())
                .setPositiveButton("知道了", null).show();
        } finally {
            // Clears the guard, then re-renders unless the page is closing, which restores the
            // button from current state.
            granting = false; if (!isFinishing()) render();
        }
    }
    private void returnToFocus() {
        // `CLEAR_TOP` with `SINGLE_TOP` reuses an existing `MainActivity` and removes activities
        // above it. The `returnToFocus` extra is passed with the intent.
        startActivity(new Intent(this, MainActivity.class)
            .putExtra("returnToFocus", true)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
    }
    /**
     * Back does the same as the return button and never leads back to the blocked app.
     */
    @Override public void onBackPressed() { returnToFocus(); }
}
