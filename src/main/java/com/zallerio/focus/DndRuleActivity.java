/*
 * Shows the sound-assistance status from FocusControl.getDndStatus as a dialog, with no layout of
 * its own. The user can open the main screen, close, or withdraw this session's sound rule after a
 * confirmation dialog. After restoreDnd, the status dialog is built again with a prefix chosen by
 * recoveryPending. Cancelling the confirmation reopens the status, while cancelling or closing the
 * status dialog finishes the activity.
 */
package com.zallerio.focus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

public final class DndRuleActivity extends Activity {
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        showStatus("");
    }

    /**
     * The prefix is placed before the status, reporting the result of the last withdraw attempt.
     */
    private void showStatus(String prefix) {
        String status;
        try {
            JSONObject value = new FocusControl(this).getDndStatus();
            // A null ruleActive means the system has not verified the rule, shown separately from
            // inactive.
            String active = value.isNull("ruleActive") ? "系统尚未核实"
                    : value.optBoolean("ruleActive") ? "正在生效" : "未激活";
            status = "小猫只管理自己的声音规则，默认保留来电、闹钟与媒体，通知仍可显示。\n\n"
                    + "勿扰授权："
                    + (value.optBoolean("permissionGranted") ? "已授权" : "未授权")
                    + "\n本轮选择："
                    + (value.optBoolean("requested") ? "开启" : "关闭")
                    + "\n规则状态：" + active + "\n" + value.optString("error")
                    + "\n\n撤销声音辅助后计时继续，本轮不会自动重开。";
        } catch (Exception error) {
            // A failed read still opens the dialog with all buttons, so withdrawing stays
            // possible.
            status = "读取失败：" + error.getMessage();
        }
        new AlertDialog.Builder(this).setTitle("小猫声音辅助").setMessage(prefix + status)
                .setPositiveButton("打开小猫", (dialog, which) -> {
                    startActivity(new Intent(this, MainActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    finish();
                }).setNeutralButton("撤销本轮声音辅助", (dialog, which) ->
                new AlertDialog.Builder(this).setTitle("撤销声音辅助？")
                        .setMessage("仅撤销小猫自身规则，保留计时与其他勿扰选择。")
                        .setPositiveButton("确认撤销", (confirm, selected) -> {
                            try {
                                JSONObject result = new FocusControl(this).restoreDnd();
                                showStatus(result.optBoolean("recoveryPending")
                                        ? "撤销未完成，请检查下方原因。\n\n"
                                        : "小猫声音规则已撤销。\n\n");
                            } catch (Exception error) {
                                showStatus("撤销失败：" + error.getMessage() + "\n\n");
                            }
                        }).setNegativeButton("取消", (confirm, selected) -> showStatus(""))
                        .setOnCancelListener(confirm -> finish()).show())
                .setNegativeButton("关闭", (dialog, which) -> finish())
                .setOnCancelListener(dialog -> finish()).show();
    }
}
