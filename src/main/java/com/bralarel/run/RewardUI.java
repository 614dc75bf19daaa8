/*
 * Builds the reward redemption UI, either as an embedded card or as a standalone dialog. Both hold
 * the same rows: a stock exchange row, land recycling rows for grades 2–5 and vegetable recycling
 * rows for levels 1–10. Each row shows a count read from Store.get() and a button that calls a
 * Store operation: recycle for a land, recycleVeg for a vegetable, exchange("stock") for the
 * stock. After the action the row rereads its count, and the caller's onChange runs so outer views
 * such as the coin display can refresh. Coin amounts come from PRICE and LAND_PRICE, indexed by
 * level or grade. LAND_PRICE is the same array object as Store.LAND_PRICE.
 */
package com.bralarel.run;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 奖品回收区 —— 把背包里的菜/地换成金币或原始股。
 * <ul>
 *   <li>土地：按品级返金币；</li>
 *   <li>菜：每 1 颗按档位换金币；</li>
 *   <li>神话土地 + 10 级菜 × 100：换一股上市公司原始股。</li>
 * </ul>
 */
public class RewardUI {

    /** 每档蔬菜回收 1 颗的金币收益。 */
    public static final long[] PRICE = {0, 100, 200, 400, 800, 1600, 3200, 6400, 12800, 25600, 51200};

    /** 每档土地回收 1 块的金币收益。 */
    public static final long[] LAND_PRICE = Store.LAND_PRICE;

    /** 回收区卡片；onChange 在背包变动后回调（让外层刷新，如金币）。 */
    public static LinearLayout card(final MainActivity act, final Runnable onChange) {
        // The card uses side and bottom margins so it can sit inside a scrolling parent; its
        // header hints that the content continues below.
        LinearLayout card = Ui.card();
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        clp.setMargins(Ui.dp(10), 0, Ui.dp(10), Ui.dp(8));
        card.setLayoutParams(clp);

        LinearLayout hd = Ui.row();
        hd.addView(Ui.tv("奖品兑换 · 蔬菜回收", 13, 0xFF10251C, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        hd.addView(Ui.tv("向下滚动查看全部", 9, 0xFF6E827A, false));
        card.addView(hd);

        card.addView(stockRow(act, onChange));

        card.addView(Ui.tv("土地回收（按品级返金币）", 11.5f, 0xFF10251C, true));
        // 土地从 2 级起可回收
        for (int g = 2; g <= 5; g++) card.addView(landRow(act, g, onChange));

        // Vegetable rows come straight after the land rows without their own heading, unlike in
        // the dialog.
        for (int lv = 1; lv <= 10; lv++) card.addView(vegRow(act, lv, onChange));
        return card;
    }

    /** 回收区弹窗。 */
    public static void dialog(final MainActivity act, final Runnable onChange) {
        // The dialog repeats the card's rows without its header, adds a vegetable heading and
        // wraps everything in a ScrollView because the rows exceed a screen. Its only button
        // closes it.
        LinearLayout box = Ui.col();
        box.setPadding(Ui.dp(14), Ui.dp(6), Ui.dp(14), Ui.dp(6));
        box.addView(stockRow(act, onChange));
        box.addView(Ui.tv("土地回收（按品级返金币）", 12, 0xFF10251C, true));
        for (int g = 2; g <= 5; g++) box.addView(landRow(act, g, onChange));
        box.addView(Ui.tv("蔬菜回收（1 颗换金币）", 12, 0xFF10251C, true));
        for (int lv = 1; lv <= 10; lv++) box.addView(vegRow(act, lv, onChange));
        ScrollView sv = new ScrollView(act); sv.addView(box);
        new AlertDialog.Builder(act).setTitle("奖品兑换").setView(sv).setPositiveButton("关闭", null).show();
    }

    /**
     * Counts lands of the given grade whose status is 1, the same filter the recycle click and the
     * mythic tally in update use.
     */
    private static int heldCount(int grade) {
        int n = 0;
        for (Land l : Store.get().lands) if (l.grade == grade && l.status == 1) n++;
        return n;
    }

    private static LinearLayout landRow(final MainActivity act, final int grade,
                                        final Runnable onChange) {
        LinearLayout line = Ui.row();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, Ui.dp(4), 0, 0);
        line.setLayoutParams(lp);

        LinearLayout info = Ui.col();
        info.addView(Ui.tv(Land.GRADE_NAME[grade] + "级土地 ×1 → " + LAND_PRICE[grade] + " 金币",
                11, 0xFF10251C, false));
        // The count is fixed when the row is built and is only rewritten after this row's own
        // button runs, so changes made elsewhere show after the UI is rebuilt.
        final TextView own = Ui.tv("持有 " + heldCount(grade) + " 块", 9, 0xFF6E827A, false);
        info.addView(own);
        line.addView(info, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        final TextView rc = Ui.button("回收", 0xFFFFF1EE, 0xFFF2694B, 11);
        rc.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Candidates are gathered on each click from the current Store lands, not when the row
            // was built, so a land recycled meanwhile is not offered.
            final List<Land> mine = new ArrayList<Land>();
            for (Land l : Store.get().lands)
                if (l.status == 1 && l.grade == grade) mine.add(l);
            if (mine.isEmpty()) {
                Ui.toast("您没有" + Land.GRADE_NAME[grade] + "级土地，无法回收");
                own.setText("持有 " + heldCount(grade) + " 块");
                return;
            }
            // 多块同品级地：按属性从低到高列出，让玩家挑一块
            Collections.sort(mine, new Comparator<Land>() {
                // The ascending attr order puts the lowest-attribute land first, and the chooser's
                // indices refer to this sorted list.
                public int compare(Land x, Land y) { return x.attr - y.attr; }
            });
            // With exactly one candidate the chooser is skipped and the confirmation opens
            // directly.
            if (mine.size() == 1) { confirmRecycle(act, mine.get(0), own, grade, onChange); return; }
            String[] items = new String[mine.size()];
            for (int i = 0; i < mine.size(); i++) {
                Land l = mine.get(i);
                items[i] = l.name() + " · 属性 " + l.attr;
            }
            // which is the position in items, which was built from the sorted mine list in the
            // same order, so mine.get(which) is the land the player tapped.
            new AlertDialog.Builder(act)
                    .setTitle("选择要回收的" + Land.GRADE_NAME[grade] + "级土地")
                    .setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int which) {
                    confirmRecycle(act, mine.get(which), own, grade, onChange);
                }
            }).setNegativeButton("取消", null).show();
        }});
        line.addView(rc, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(30)));
        return line;
    }

    /** 二次确认回收一块具体土地；确认后更新行数字并通知外层刷新。 */
    private static void confirmRecycle(final MainActivity act, final Land target,
                                       final TextView own, final int grade, final Runnable onChange) {
        // Nothing changes until the player confirms; "再想想" dismisses without touching Store.
        new AlertDialog.Builder(act)
                .setTitle("确认回收这块土地？")
                .setMessage(target.name() + " · 属性 " + target.attr + "\n\n"
                        + "回收返还 " + LAND_PRICE[grade] + " 金币，"
                        + "地上的农田会一起结束。\n"
                        + "回收后土地消失，不可恢复。")
                .setPositiveButton("确认回收", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int i) {
                // recycle reports success as a boolean. On failure the message comes from Store's
                // lastError.
                if (Store.get().recycle(target)) {
                    Ui.toast("已回收「" + target.name() + "」，+"
                            + LAND_PRICE[grade] + " 金币");
                } else {
                    Ui.toast(Store.get().lastError);
                }
                // The held count and onChange run after both success and failure, so the row
                // always matches the Store state.
                own.setText("持有 " + heldCount(grade) + " 块");
                if (onChange != null) onChange.run();
            }
        }).setNegativeButton("再想想", null).show();
    }

    /** 神话土地 + 10级菜×100 → 一股上市公司原始股。 */
    private static LinearLayout stockRow(final MainActivity act, final Runnable onChange) {
        LinearLayout line = Ui.row();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, Ui.dp(6), 0, Ui.dp(4));
        line.setLayoutParams(lp);
        LinearLayout info = Ui.col();
        info.addView(Ui.tv("神话土地×1 + 10级蔬菜×100 → 上市公司原始股 1 股", 11, 0xFF10251C, false));
        final TextView progress = Ui.tv("", 9, 0xFF6E827A, false);
        info.addView(progress);
        line.addView(info, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        final TextView go = Ui.button("兑换", 0xFFE9F6F0, 0xFF17694B, 11);
        go.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // exchange returns an empty string on success and an error message otherwise. The
            // requirements are shown in the row and checked against Store's result.
            String err = Store.get().exchange("stock");
            if (err.isEmpty()) Ui.toast("兑换成功，原始股待客服发放");
            else Ui.toast(err);
            // The progress line and the outer view refresh after every attempt, successful or not.
            update(progress); if (onChange != null) onChange.run();
        }});
        line.addView(go);
        update(progress);
        return line;
    }

    /**
     * Shows progress toward the stock exchange, for example "神话土地 1/1 · 10级蔬菜 37/100". Grade 5
     * with status 1 counts as a mythic land here.
     */
    private static void update(TextView progress) {
        Store s = Store.get();
        int myth = 0;
        for (Land l : s.lands) if (l.grade == 5 && l.status == 1) myth++;
        progress.setText("已有 神话土地 " + myth + "/1 · 10级蔬菜 " + s.vegCount(10) + "/100");
    }

    private static LinearLayout vegRow(final MainActivity act, final int lv,
                                       final Runnable onChange) {
        LinearLayout line = Ui.row();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, Ui.dp(4), 0, 0);
        line.setLayoutParams(lp);

        line.addView(Ui.tv(lv + " 级蔬菜 ×1 → " + PRICE[lv] + " 金币", 11, 0xFF10251C, false),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The right-hand label holds the live count; only a successful recycle updates it.
        final TextView own = Ui.tv("持有 " + Store.get().vegCount(lv) + " 颗", 10, 0xFF6E827A, false);
        LinearLayout.LayoutParams ownLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ownLp.setMargins(0, 0, Ui.dp(6), 0); line.addView(own, ownLp);
        final TextView rc = Ui.button("回收", 0xFFFFF1EE, 0xFFF2694B, 11);
        rc.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // The coin amount is passed from this row's PRICE entry, which doubles per level from
            // 100 at level 1 to 51,200 at level 10. A non-empty return is an error message.
            String err = Store.get().recycleVeg(lv, PRICE[lv]);
            // On failure the count and onChange are left alone, because Store reported no change.
            if (!err.isEmpty()) { Ui.toast(err); return; }
            Ui.toast("回收 " + lv + " 级蔬菜 1 颗，+" + PRICE[lv] + " 金币");
            own.setText("持有 " + Store.get().vegCount(lv) + " 颗");
            if (onChange != null) onChange.run();
        }});
        line.addView(rc, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(30)));
        return line;
    }
}
