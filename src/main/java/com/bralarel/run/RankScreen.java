/*
 * Shows a dialog ranking players by total running distance. show requires a login, builds an empty
 * container holding a status line and opens the dialog. load then fetches Api.rank on a background
 * thread and rebuilds the container on the UI thread. The status line, the container and the
 * dialog are shared by every load, so each refresh clears and repopulates the same views.
 * Distances in metres go through fmt.
 */
package com.bralarel.run;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * 排行榜：按累计跑步里程排名（前 50）。
 */
public class RankScreen {

    public static void show(final MainActivity act) {
        Store s = Store.get();
        // Api.rank needs Store's token, so without a login the dialog is not built at all.
        if (!s.logged) { Ui.toast("请先登录，才能查看排行榜"); return; }

        final LinearLayout box = Ui.col();
        box.setPadding(Ui.dp(16), Ui.dp(8), Ui.dp(16), Ui.dp(6));
        final TextView tip = Ui.tv("加载中…", 12, 0xFF6E827A, false);
        box.addView(tip);
        ScrollView sv = new ScrollView(act);
        sv.addView(box);

        final AlertDialog dlg = new AlertDialog.Builder(act)
                .setTitle("跑步排行榜")
                .setView(sv)
                .setPositiveButton("刷新", null)
                .setNegativeButton("关闭", null)
                .create();
        // The refresh click handler is attached after the dialog is shown instead of through the
        // builder. A builder button would dismiss the dialog, whereas this keeps it open and
        // reloads it in place.
        dlg.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface i) {
                dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                        new View.OnClickListener() { public void onClick(View v) { load(act, box, tip, dlg); } });
            }
        });
        dlg.show();
        // The first fetch starts immediately; the refresh button repeats the same call.
        load(act, box, tip, dlg);
    }

    private static void load(final MainActivity act, final LinearLayout box, final TextView tip, final AlertDialog dlg) {
        tip.setText("加载中…");
        new Thread(new Runnable() { public void run() {
            // err starts as the network message, so if Api.rank throws it stays that way and r
            // stays null. An ok:false reply swaps in the server msg, and only a successful reply
            // empties err.
            JSONObject r = null; String err = "网络异常，请稍后再试";
            try { r = Api.rank(Store.get().token);
                  if (!r.optBoolean("ok")) err = r.optString("msg", "读取失败"); else err = "";
            } catch (Exception ignored) {}
            final JSONObject res = r; final String e2 = err;
            act.runOnUiThread(new Runnable() { public void run() {
                box.removeAllViews();
                // On any error only the status line is shown. The early return guarantees res is
                // non-null for the code below.
                if (!e2.isEmpty()) { tip.setText(e2); box.addView(tip); return; }
                tip.setText("按累计跑步里程排名 · 前 50 名");
                // The status line goes back in first, so it heads both the personal card and the
                // list.
                box.removeView(tip); box.addView(tip);

                // 我的名次卡片
                JSONObject me = res.optJSONObject("me");
                // The personal card is shown only when the reply has a me object; otherwise the
                // list follows the status line directly.
                if (me != null) {
                    LinearLayout card = Ui.card();
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
                    lp.setMargins(0, 0, 0, Ui.dp(10)); card.setLayoutParams(lp);
                    card.addView(Ui.tv("我的排名  #" + me.optInt("rank"), 15, 0xFF10251C, true));
                    card.addView(Ui.tv("累计 " + fmt(me.optDouble("meters")) + " · 今日 " + fmt(me.optDouble("today")),
                            12, 0xFF6E827A, false));
                    box.addView(card);
                }

                JSONArray arr = res.optJSONArray("list");
                // A missing or empty list shows a placeholder after the status line and any
                // personal card.
                if (arr == null || arr.length() == 0) {
                    box.addView(Ui.tv("还没有人跑出成绩，去跑第一块地吧。", 12, 0xFF6E827A, false));
                    return;
                }
                for (int i = 0; i < arr.length(); i++) {
                    // Each row has its own try, so a malformed entry is skipped without stopping
                    // the rows after it.
                    try {
                        JSONObject o = arr.getJSONObject(i);
                        LinearLayout line = Ui.row();
                        line.setPadding(0, Ui.dp(7), 0, Ui.dp(7));
                        // Ranks 1, 2 and 3 get distinct badge colours; every other rank uses the
                        // grey of the secondary text.
                        int rk = o.optInt("rank");
                        // 名次徽章：前三给奖牌色
                        TextView badge = Ui.tv(String.valueOf(rk), 15, rk == 1 ? 0xFFD4A017 : (rk == 2 ? 0xFF8A8F98 : (rk == 3 ? 0xFFB87333 : 0xFF6E827A)), true);
                        badge.setGravity(Gravity.CENTER);
                        line.addView(badge, new LinearLayout.LayoutParams(Ui.dp(34), WRAP_CONTENT));
                        LinearLayout nm = Ui.col();
                        nm.addView(Ui.tv(o.optString("name"), 13, 0xFF10251C, true));
                        nm.addView(Ui.tv("今日 " + fmt(o.optDouble("today")), 10, 0xFF6E827A, false));
                        line.addView(nm, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                        line.addView(Ui.tv(fmt(o.optDouble("meters")), 14, 0xFF17694B, true));
                        box.addView(line);
                        // Separators go only between rows, never after the last one.
                        if (i < arr.length() - 1) {
                            View sep = new View(act); sep.setBackgroundColor(0x11000000);
                            box.addView(sep, new LinearLayout.LayoutParams(MATCH_PARENT, 1));
                        }
                    } catch (Exception ignored) {}
                }
            }});
        }}).start();
    }

    /**
     * Values of 1000 or more show in kilometres with one decimal, and smaller values show as whole
     * metres. For example, 1234 gives "1.2 km" and 850 gives "850 m".
     */
    private static String fmt(double m) {
        if (m >= 1000) return String.format(Locale.CHINA, "%.1f km", m / 1000.0);
        return String.format(Locale.CHINA, "%.0f m", m);
    }
}
