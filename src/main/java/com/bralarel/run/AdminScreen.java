/*
 * Gives an administrator a dialog panel for reviewing pending top-up and withdrawal orders.
 * loginOrOpen either reuses the admin token held in Store or asks for credentials, calls
 * Api.adminLogin on a background thread and saves the returned token before opening the panel.
 * openPanel builds the dialog; load fetches orders, review logs and audit data off the UI thread
 * and passes them to render on the UI thread. Each order row's buttons lead to review, which
 * submits the decision and then calls load again, so the panel is always redrawn from fresh server
 * data.
 */
package com.bralarel.run;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** 后台管理员面板：登录后可审核充值/提现订单。 */
public class AdminScreen {

    /**
     * Used to build every view and to post background results back with runOnUiThread.
     */
    private final MainActivity act;
    /**
     * Run when the panel is left through "关闭" or "退出管理员"; both paths check it for null first.
     */
    private final Runnable onClose;
    /**
     * Only openPanel assigns these, so load, render and review rely on openPanel having run first.
     */
    private LinearLayout panel; private TextView tvTip; private AlertDialog dlg;

    private AdminScreen(MainActivity act, Runnable onClose) { this.act = act; this.onClose = onClose; }

    /** 未登录则弹账号密码登录，成功后打开面板；已登录直接打开面板 */
    public static void loginOrOpen(final MainActivity act, final Runnable onClose) {
        // A non-empty stored token skips the login dialog without asking the server whether it is
        // still accepted.
        if (!Store.get().adminToken.isEmpty()) { new AdminScreen(act, onClose).openPanel(); return; }
        LinearLayout box = Ui.col(); box.setPadding(Ui.dp(16), Ui.dp(8), Ui.dp(16), Ui.dp(4));
        box.addView(Ui.tv("管理员账号：", 11, 0xFF6E827A, false));
        final EditText eu = new EditText(act); eu.setSingleLine(true); eu.setHint("管理员账号"); box.addView(eu);
        box.addView(Ui.tv("管理员密码：", 11, 0xFF6E827A, false));
        // The password variation masks the password as it is typed.
        final EditText ep = new EditText(act); ep.setSingleLine(true); ep.setHint("管理员密码"); ep.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD); box.addView(ep);
        new AlertDialog.Builder(act).setTitle("后台管理员登录").setView(box)
                .setPositiveButton("登录", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                    // Only the account name is trimmed; spaces in the password are sent as typed.
                    final String u = eu.getText().toString().trim(), pw = ep.getText().toString();
                    // The dialog has already closed by the time this runs, so an empty field means
                    // the admin has to open the login again.
                    if (u.isEmpty() || pw.isEmpty()) { Ui.toast("请输入账号和密码"); return; } Ui.toast("正在登录…");
                    // The login request blocks on the network, so it runs on its own thread.
                    new Thread(new Runnable() { public void run() {
                        // This default is kept when the request throws; an empty msg is the
                        // success signal checked on the UI thread.
                        String msg = "连接服务器失败，请检查网络";
                        // The token is stored and saved before any UI work, so the panel's later
                        // requests find it. A rejection with no msg shows "账号或密码错误".
                        try { JSONObject r = Api.adminLogin(u, pw); if (r.optBoolean("ok")) { Store.get().adminToken = r.optString("token"); Store.get().save(); msg = ""; } else msg = r.optString("msg", "账号或密码错误"); } catch (Exception e) {}
                        // The result is copied into a final local so the UI-thread runnable can
                        // read it; the panel is only opened on success.
                        final String f = msg; act.runOnUiThread(new Runnable() { public void run() { if (f.isEmpty()) { Ui.toast("管理员登录成功"); new AdminScreen(act, onClose).openPanel(); } else Ui.toast(f); } });
                    } }).start();
                } }).setNegativeButton("取消", null).show();
    }

    private void openPanel() {
        // The content goes inside a ScrollView so long order and log lists stay reachable.
        ScrollView sc = new ScrollView(act); panel = Ui.col(); panel.setPadding(Ui.dp(14), Ui.dp(8), Ui.dp(14), Ui.dp(10));
        tvTip = Ui.tv("加载中…", 12, 0xFF6E827A, false); panel.addView(tvTip); sc.addView(panel);
        // The positive button gets a null listener here and is rewired after show. The neutral
        // button clears and saves the token, so the next loginOrOpen asks for credentials again.
        dlg = new AlertDialog.Builder(act).setTitle("后台管理员面板").setView(sc).setPositiveButton("刷新", null)
                .setNeutralButton("退出管理员", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) { Store.get().adminToken = ""; Store.get().save(); if (onClose != null) onClose.run(); } })
                .setNegativeButton("关闭", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) { if (onClose != null) onClose.run(); } }).create();
        // 刷新按钮不关闭对话框，只重新加载
        dlg.setOnShowListener(new DialogInterface.OnShowListener() { public void onShow(DialogInterface d) {
            // getButton only returns the button once the dialog is shown. Setting a View listener
            // directly replaces the default handler, so "刷新" reloads without dismissing the
            // dialog.
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { load(); } });
        } }); dlg.show(); load();
    }

    /**
     * Each call starts a new fetch thread; render then rebuilds the panel with whatever came back.
     */
    private void load() {
        tvTip.setText("加载中…");
        new Thread(new Runnable() { public void run() {
            // A null array means that section was missing or failed, and render shows its
            // placeholder text instead.
            JSONArray orders = null, logs = null, auditLogs = null, risks = null; String err = "";
            try {
                JSONObject r = Api.adminOrders(Store.get().adminToken);
                // A failed order request sets err. That skips the log and audit requests, and
                // render shows only the error.
                if (r.optBoolean("ok")) orders = r.optJSONArray("orders"); else err = r.optString("msg", "读取失败");
                if (err.isEmpty()) {
                    JSONObject l = Api.adminLogs(Store.get().adminToken);
                    // A failed log or audit request is not reported; its arrays stay null.
                    if (l.optBoolean("ok")) logs = l.optJSONArray("logs");
                    JSONObject au = Api.adminAudit(Store.get().adminToken);
                    if (au.optBoolean("ok")) { auditLogs = au.optJSONArray("logs"); risks = au.optJSONArray("riskUsers"); }
                }
            } catch (Exception e) { err = "连接服务器失败"; }
            // The results are copied to finals so the UI-thread runnable can capture them.
            final JSONArray fo = orders, fl = logs, fa = auditLogs, fr = risks; final String fe = err;
            // Views may only be touched on the UI thread, so render is posted there.
            act.runOnUiThread(new Runnable() { public void run() { render(fo, fl, fa, fr, fe); } });
        } }).start();
    }

    private void render(JSONArray orders, JSONArray logs, JSONArray auditLogs, JSONArray risks, String err) {
        // The panel is rebuilt from scratch on every load, so repeated refreshes never duplicate
        // rows.
        panel.removeAllViews();
        if (!err.isEmpty()) { panel.addView(Ui.tv(err, 12, 0xFFF2694B, false)); return; }
        if (orders != null) {
            panel.addView(Ui.tv("待审核订单", 13, 0xFF10251C, true));
            JSONArray pend = new JSONArray();
            // Only orders with status 0 count as pending, and entries that cannot be read are
            // skipped. For example, statuses 0, 1, 0 give two rows.
            for (int i = 0; i < orders.length(); i++) { try { JSONObject o = orders.getJSONObject(i); if (o.optInt("status") == Order.ST_PENDING) pend.put(o); } catch (Exception e) {} }
            if (pend.length() == 0) panel.addView(Ui.tv("暂无待审核订单", 12, 0xFF6E827A, false));
            for (int i = 0; i < pend.length(); i++) { try { panel.addView(orderRow(pend.getJSONObject(i))); } catch (Exception e) {} }
        }
        panel.addView(Ui.tv("审核日志", 13, 0xFF10251C, true));
        // At most 30 log entries are shown, in the order the server returned them.
        if (logs == null || logs.length() == 0) panel.addView(Ui.tv("暂无日志", 12, 0xFF6E827A, false));
        else for (int i = 0; i < Math.min(logs.length(), 30); i++) { try {
            JSONObject l = logs.getJSONObject(i);
            // A status of 1 shows "通过"; any other value, including a missing one, shows "失败".
            panel.addView(Ui.tv(String.format(Locale.CHINA, "%s · %s %s · %s · %s", l.optString("method"), l.optString("kindText"), Ui.money(l.optInt("amountCents")), l.optString("user"), l.optInt("status") == Order.ST_OK ? "通过" : "失败"), 11, 0xFF6E827A, false));
        } catch (Exception e) {} }
        panel.addView(Ui.tv("风控与人工复核", 13, 0xFF10251C, true));
        // Each risk user gets a warning line; a null or empty list shows the "no high-risk
        // accounts" placeholder.
        if (risks != null && risks.length() > 0) for (int i = 0; i < risks.length(); i++) { try {
            JSONObject u = risks.getJSONObject(i);
            panel.addView(Ui.tv("⚠ " + u.optString("user") + " · 风险分 " + u.optInt("risk") + " · 建议人工复核", 11, 0xFFF2694B, false));
        } catch (Exception e) {} } else panel.addView(Ui.tv("暂无高风险账号", 11, 0xFF6E827A, false));
        // Audit entries have no heading of their own and are listed under the risk section, capped
        // at 30.
        if (auditLogs != null) for (int i = 0; i < Math.min(auditLogs.length(), 30); i++) { try {
            JSONObject l = auditLogs.getJSONObject(i);
            // ts is treated as seconds and scaled to milliseconds; a missing ts gives 0, which
            // formats as the epoch.
            Date d = new Date(l.optLong("ts") * 1000L);
            panel.addView(Ui.tv(String.format(Locale.CHINA, "%s · uid %s · %s · %s", new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(d), l.optString("user"), l.optString("act"), l.optString("detail")), 10, 0xFF6E827A, false));
        } catch (Exception e) {} }
    }

    /**
     * Builds one card for a pending order, with its amount, details and approve and reject
     * buttons.
     */
    private LinearLayout orderRow(final JSONObject o) {
        LinearLayout row = Ui.card(); LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); rp.setMargins(0, Ui.dp(6), 0, Ui.dp(6)); row.setLayoutParams(rp);
        // A kind of 1 is labelled a top-up; any other value is labelled a withdrawal.
        row.addView(Ui.tv((o.optInt("kind") == Order.KIND_RECHARGE ? "充值 " : "提现 ") + Ui.money(o.optInt("amountCents")), 15, 0xFF10251C, true));
        // The coin credit is only mentioned when coins is positive.
        String extra = o.optInt("coins") > 0 ? " · 到账 " + o.optInt("coins") + " 金币" : "";
        row.addView(Ui.tv("用户名：" + o.optString("user") + " ｜ " + o.optString("method") + extra + "\n订单号 " + o.optString("id") + " · " + Ui.time(o.optLong("ts")), 10, 0xFF6E827A, false));
        LinearLayout btns = Ui.row(); LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); bp.setMargins(0, Ui.dp(8), 0, 0);
        // Approve submits at once with an empty note; reject first asks for a reason.
        final TextView pass = Ui.button("审核通过", 0xFF17694B, 0xFFFFFFFF, 13), fail = Ui.button("审核失败", 0xFFFFE6E0, 0xFFF2694B, 13);
        pass.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { review(o.optString("id"), true, ""); } });
        fail.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { askFailReason(o.optString("id")); } });
        // Both buttons have weight 1 and width 0, so they split the row evenly; the reject button
        // gets a left margin as a gap.
        btns.addView(pass, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1)); LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1); fp.setMargins(Ui.dp(8), 0, 0, 0); btns.addView(fail, fp);
        row.addView(btns, bp); return row;
    }

    /**
     * The reason is optional; it is trimmed and may be sent empty.
     */
    private void askFailReason(final String id) {
        final EditText et = new EditText(act); et.setHint("失败原因（可留空）");
        new AlertDialog.Builder(act).setTitle("确认审核失败？").setView(et)
                .setPositiveButton("确认", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) { review(id, false, et.getText().toString().trim()); } })
                .setNegativeButton("取消", null).show();
    }

    /**
     * Submits the decision on a background thread, then shows the result and reloads. The order
     * disappears from the list once the server no longer reports it with status 0.
     */
    private void review(final String id, final boolean approve, final String note) {
        tvTip.setText("提交中…");
        new Thread(new Runnable() { public void run() {
            // This message is kept when the request throws; a server rejection with no msg shows
            // "操作失败".
            String msg = "网络异常，操作未提交";
            try { JSONObject r = Api.adminReview(Store.get().adminToken, id, approve, note);
                msg = r.optBoolean("ok") ? (approve ? "已审核通过" : "已标记为审核失败") : r.optString("msg", "操作失败"); } catch (Exception e) {}
            final String fm = msg; act.runOnUiThread(new Runnable() { public void run() { Ui.toast(fm); load(); } });
        } }).start();
    }
}
