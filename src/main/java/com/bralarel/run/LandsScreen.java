/*
 * Builds the land page as two columns: the left column holds a card for buying boxes with coins,
 * the unopened blind boxes and the opened lands, and the right column holds what VegScreen
 * renders, followed by lands with status 2 shown as trade-hall listings. refresh() rebuilds both
 * columns from Store.get() every time it runs, and every button and dialog path here ends by
 * calling it, so the page follows the store. Bulk recycling first tries startBatchRecycle and
 * falls back to startSequentialRecycle when the batch result was not applied. The pendingRecycle
 * id set is shared by those two methods and landCard: cards whose id is in it lose their action
 * buttons, and no second batch can start while it is non-empty.
 */
package com.bralarel.run;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/* ================================================================
 *  土地页：左栏盲盒与已开启的土地，右栏作物（VegScreen）与交易行挂牌。
 *
 *    · 盲盒  —— 跑步每满 500 米获得一块待开启的季节盲盒；也可花
 *               100 金币买，金币盲盒不计入每天 10 块。
 *    · 已开启 —— 每块一张卡：等级 chip、属性、面积、状态、农田块数。
 *               普通土地只能回收 +1 金币；优秀及以上可开垦农田种菜。
 *    · 回收 / 上架交易行。
 * ================================================================ */
public class LandsScreen {
    /**
     * The activity is the context for every view and dialog built here, and it is also handed to
     * ChestDialog, PayUI and PlantUI.
     */
    final MainActivity act;
    final LinearLayout root;
    TextView tvTop;
    /**
     * The constructor creates these two containers empty; refresh() clears them and fills them
     * again on every call.
     */
    final LinearLayout bodyL;   // 土地
    final LinearLayout bodyR;   // 作物
    final VegScreen veg;

    // 正在回收（等服务器结算）的土地 id；有标记时不再开新的一批回收。
    final Set<String> pendingRecycle = new HashSet<>();
    /**
     * Handler bound to the main looper, so the steps that startSequentialRecycle posts with
     * postDelayed run on the UI thread and can touch views and pendingRecycle directly.
     */
    final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Builds only the fixed frame of top bar and two scrolling columns; no content appears until
     * refresh() is called.
     */
    LandsScreen(MainActivity a) {
        act = a;
        root = Ui.col();
        root.setBackground(Ui.pageBg());
        root.setPadding(0, 0, 0, Ui.dp(76));

        // 顶栏：标题 + 统计
        LinearLayout bar = Ui.row();
        bar.setBackgroundColor(0xE6FFFFFF);   // 半透明白底
        bar.setPadding(Ui.dp(14), Ui.dp(12), Ui.dp(14), Ui.dp(4));
        TextView t = Ui.tv("我的土地", 16, 0xFF10251C, true);
        // Zero width with weight 1 lets the title take the spare width of the bar, which pushes
        // tvTop to the right end.
        bar.addView(t, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        tvTop = Ui.tv("", 12, 0xFF6E827A, false);
        bar.addView(tvTop);
        root.addView(bar);

        // 两列：左边盲盒/土地，右边作物。
        LinearLayout row = Ui.row();
        // 左栏：土地卡（盲盒 + 已开启）
        ScrollView sl = new ScrollView(a);
        sl.setFillViewport(true);
        sl.setVerticalScrollBarEnabled(true);
        bodyL = Ui.col();
        bodyL.setPadding(Ui.dp(6), Ui.dp(6), Ui.dp(5), Ui.dp(16));
        // The column matches the scroll view's width and wraps its height, so it can grow taller
        // than the screen and scroll.
        sl.addView(bodyL, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        View divider = new View(a);
        divider.setBackgroundColor(0x331B2E24);    // 列间一道淡线
        // 右栏：作物（已种/可种）
        ScrollView sr = new ScrollView(a);
        sr.setFillViewport(true);
        sr.setVerticalScrollBarEnabled(true);
        bodyR = Ui.col();
        bodyR.setPadding(Ui.dp(5), Ui.dp(6), Ui.dp(6), Ui.dp(16));
        sr.addView(bodyR, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Both scroll views get zero width and weight 1, so they split the row evenly on either
        // side of the divider.
        row.addView(sl, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        row.addView(divider, new LinearLayout.LayoutParams(Ui.dp(1), MATCH_PARENT));
        row.addView(sr, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        // Zero height with weight 1 lets the two-column row fill whatever height the top bar
        // leaves inside root.
        root.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        // The same VegScreen is reused and draws into bodyR on every refresh.
        veg = new VegScreen(a);
    }

    /* ---------- 格式化 ---------- */

    static String areaText(double sqm) {
        if (sqm < 1) return "0 ㎡";
        if (sqm < 10000) return String.format(Locale.CHINA, "%.1f ㎡", sqm);
        return String.format(Locale.CHINA, "%.2f 万㎡", sqm / 10000);
    }

    /* ---------- 刷新：左栏(盲盒/土地) + 右栏(作物) ---------- */

    void refresh() {
        Store st = Store.get();
        // The count shown against 10 is todayBoxes(), the daily cap that applies to run-earned
        // boxes only.
        tvTop.setText("金币 " + st.coins + " · 盲盒 " + st.todayBoxes() + "/10");

        bodyL.removeAllViews();
        bodyR.removeAllViews();

        // —— 盲盒（金币盒 + 跑步盒合并展示） ——
        bodyL.addView(coinBoxCard());

        List<Land> boxes = st.blindBoxes();
        bodyL.addView(sectionTitle("待开启盲盒 · " + boxes.size()));
        if (boxes.isEmpty()) {
            bodyL.addView(hint("还没有盲盒。去「跑步」页跑起来，每满 500 米自动获得一块。"));
        }
        for (final Land lb : boxes) bodyL.addView(boxCard(lb));

        // —— 土地 ——
        List<Land> mine = st.myLands();
        Ui.space(bodyL, 8);
        bodyL.addView(sectionTitle("已开启的土地 · " + mine.size()));
        if (mine.isEmpty()) {
            bodyL.addView(hint("普通土地只能回收（+1 金币）；优秀及以上可以开垦农田种菜。"));
        }
        for (final Land ld : mine) bodyL.addView(landCard(ld));

        // —— 作物 ——
        veg.render(bodyR);

        // —— 交易行挂牌（放在作物下方，右栏） ——
        LinearLayout listed = Ui.col();
        // Listings go into a separate column and are counted first, so the section title with its
        // count is added only when at least one listing exists.
        int n = 0;
        for (final Land l : st.lands)
            if (l.status == 2) { listed.addView(listedRow(l)); n++; }
        if (n > 0) {
            Ui.space(bodyR, 8);
            bodyR.addView(sectionTitle("已在交易行出售 · " + n));
            bodyR.addView(listed);
        }
    }

    private TextView sectionTitle(String s) {
        TextView t = Ui.tv(s, 13, 0xFF10251C, true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        lp.setMargins(Ui.dp(2), Ui.dp(10), 0, Ui.dp(6));
        t.setLayoutParams(lp);
        return t;
    }

    private TextView hint(String s) {
        TextView t = Ui.tv(s, 12, 0xFF6E827A, false);
        t.setBackground(Ui.round(0xFFF0F4F2, 12));
        t.setPadding(Ui.dp(12), Ui.dp(12), Ui.dp(12), Ui.dp(12));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.setMargins(0, 0, 0, Ui.dp(8));
        t.setLayoutParams(lp);
        return t;
    }

    /**
     * Full-width, wrap-height params with only a top margin, used to stack items inside cards.
     */
    private LinearLayout.LayoutParams full(int topDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.setMargins(0, Ui.dp(topDp), 0, 0);
        return lp;
    }

    // 金币买盲盒卡：跑步盲盒每天最多 10 块，金币盲盒不在此限。
    private LinearLayout coinBoxCard() {
        final Store st = Store.get();
        LinearLayout card = Ui.card();
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        cp.setMargins(0, 0, 0, Ui.dp(10));
        card.setLayoutParams(cp);

        card.addView(Ui.tv("金币开盲盒", 14, 0xFF10251C, true), full(0));
        card.addView(Ui.tv("100 金币 / 块，不受每天 10 块上限限制；"
                + "今日跑步盲盒 " + st.todayBoxes() + "/10"
                + "，金币盲盒不计入。", 10.5f, 0xFF6E827A, false), full(4));
        card.addView(Ui.tv("开箱有几率随机产生普通、优秀、稀有、史诗、神话土地", 10.5f, 0xFF6E827A, false), full(4));
        card.addView(Ui.tv("当前金币 " + st.coins, 13, 0xFF17694B, true), full(8));

        TextView btn = Ui.button(st.coins >= 100
                        ? "花 100 金币买一块" : "金币不足",
                0xFF17694B, 0xFFFFFFFF, 12);
        btn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // Coins may have changed since the last refresh, so the live value decides, not the
            // label.
            if (Store.get().coins < 100) {
                new AlertDialog.Builder(act)
                        .setTitle("金币不足")
                        .setMessage("买一块盲盒要 100 金币。去「我的」用人民币余额兑换金币，1 元 = 100 金币。")
                        .setPositiveButton("知道了", null).show();
                return;
            }
            Land l = Store.get().buyBlindBox();
            // A null result from buyBlindBox means the purchase failed, and the store's lastError
            // becomes the toast.
            if (l == null) { Ui.toast(Store.get().lastError); return; }
            Ui.toast("已获得「" + Land.SEASON_NAME[l.season] + "土地盲盒」，可在下方开启");
            refresh();
        } });
        card.addView(btn, full(6));

        TextView big = Ui.button("充值人民币兑换金币", 0xFFD9382C, 0xFFFFFFFF, 12);
        big.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { coinEntryDialog(); } });
        card.addView(big, full(6));

        // 一键清理：回收所有属性 < 90 的普通土地，每块回收得 1 金币。
        TextView recycle = Ui.button("一键回收属性低于90\n普通土地", 0xFF161616, 0xFFFFFFFF, 10.5f);
        recycle.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            recycleLowAttrDialog();
        } });
        card.addView(recycle, full(6));
        return card;
    }

    // 回收所有属性 < 90 的普通土地（每块回收得 1 金币）。
    private void recycleLowAttrDialog() {
        // 上一批还在跑就不再开一批。
        if (!pendingRecycle.isEmpty()) { Ui.toast("上一批还在逐块结算，等它跑完再点"); return; }
        final Store st = Store.get();
        final List<Land> targets = new ArrayList<>();
        for (Land l : st.myLands())
            if (l.grade == 1 && l.attr < 90) targets.add(l);
        if (targets.isEmpty()) {
            Ui.toast("没有属性低于 90 的普通土地");
            return;
        }
        // The targets list is fixed when the dialog opens, and that same list is what the confirm
        // button hands to the batch recycle.
        new AlertDialog.Builder(act)
                .setTitle("一键回收普通土地")
                .setMessage("您确认低于属性90的全部回收吗\n\n共 " + targets.size()
                        + " 块，每块回收得 1 金币，回收后不可恢复。")
                .setPositiveButton("确认回收", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        startBatchRecycle(targets);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    // 先走批量回收接口；失败或未能同步时改为逐块回收。
    private void startBatchRecycle(final List<Land> targets) {
        final int total = targets.size();
        for (Land l : targets) pendingRecycle.add(l.id);
        refresh();   // 卡片先显示待结算
        final TextView msg = Ui.tv("正在一次性结算 " + total + " 块…", 14, 0xFF10251C, true);
        msg.setPadding(Ui.dp(20), Ui.dp(16), Ui.dp(20), Ui.dp(16));
        final AlertDialog prog = new AlertDialog.Builder(act)
                .setTitle("批量回收中").setView(msg).setCancelable(false).create();
        prog.show();
        new Thread(new Runnable() {
            @Override public void run() {
                final Store st = Store.get();
                JSONObject r = null;
                // Any throwable leaves r null, and null is handled the same as a response that is
                // not ok.
                try { r = st.recycleBatchNet(targets); } catch (Throwable ignored) {}
                final JSONObject fr = r;
                act.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // On an ok response, coins falls back to the recycled count when it is
                        // missing. For example, recycled 7 out of 10 targets produces a toast that
                        // also mentions 3 lands left unrecycled.
                        if (fr != null && fr.optBoolean("ok", false)) {
                            int recycled = fr.optInt("recycled", 0);
                            int coins = fr.optInt("coins", recycled);
                            boolean synced = false;
                            try { synced = st.applyServer(fr); } catch (Throwable ignored) {}
                            prog.dismiss();
                            // Pending marks are cleared on every ok response, whether or not
                            // applyServer reported a sync.
                            pendingRecycle.clear();
                            String s = "已回收 " + recycled + " 块普通土地，获得 " + coins + " 金币";
                            if (recycled < total)
                                s += "；剩余 " + (total - recycled) + " 块未回收（状态不符或已处理），可稍后再试";
                            Ui.toast(s);
                            refresh();
                            // Only a synced batch stops here. An unsynced ok response, a missing
                            // response or a failed response all fall through to per-land recycling
                            // of the same targets.
                            if (synced) return;   // 批量已直接落账，不用逐块兜底
                        } else {
                            prog.dismiss();
                        }
                        startSequentialRecycle(targets);
                    }
                });
            }
        }).start();
    }

    // 逐块兜底：批量接口失败或未能同步时用。
    private void startSequentialRecycle(final List<Land> targets) {
        final int total = targets.size();
        final TextView msg = Ui.tv("已回收 0/" + total + " 块", 14, 0xFF10251C, true);
        msg.setPadding(Ui.dp(20), Ui.dp(16), Ui.dp(20), Ui.dp(16));
        final AlertDialog prog = new AlertDialog.Builder(act)
                .setTitle("正在逐块回收").setView(msg).setCancelable(false).create();
        prog.show();
        final int[] idx = {0};
        final int[] ok = {0};
        final int[] fail = {0};
        ui.postDelayed(new Runnable() {
            @Override public void run() {
                try {
                    if (idx[0] >= targets.size()) {
                        prog.dismiss();
                        pendingRecycle.clear();
                        // The coin total equals the success count, one coin per recycled land.
                        String s = "已回收 " + ok[0] + " 块普通土地，获得 " + ok[0] + " 金币";
                        if (fail[0] > 0) s += "；" + fail[0] + " 块失败，可稍后再试";
                        Ui.toast(s);
                        refresh();
                        return;
                    }
                    Land l = targets.get(idx[0]++);
                    boolean done = false;
                    try { done = Store.get().recycle(l); } catch (Throwable ignored) {}
                    if (done) ok[0]++;
                    else { fail[0]++; pendingRecycle.remove(l.id); }
                    msg.setText("已回收 " + ok[0] + "/" + total + " 块"
                            + (fail[0] > 0 ? "（失败 " + fail[0] + "）" : ""));
                    // The page is redrawn after every fifth land, e.g. after the 5th and the 10th,
                    // rather than after each one.
                    if (idx[0] % 5 == 0) refresh();
                    ui.postDelayed(this, 300);
                } catch (Throwable th) {
                    prog.dismiss();
                    for (Land t : targets) pendingRecycle.remove(t.id);
                    Ui.toast("回收中断，请稍后再试");
                    refresh();
                }
            }
        }, 250);
    }

    // 入口：走「充值 → 审核 → 兑换成金币」，1 元固定 100 金币。
    private void coinEntryDialog() {
        new AlertDialog.Builder(act)
                .setTitle("充值人民币兑换金币")
                .setMessage("1 元 = 100 金币。充值需扫码并经管理员审核，"
                        + "审核通过后人民币余额到账，再一键兑换成金币。")
                .setPositiveButton("去充值", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        PayUI.tierDialog(act, new Runnable() {
                            @Override public void run() { refresh(); }
                        });
                    }
                })
                .setNeutralButton("用余额兑换", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        PayUI.convertDialog(act, new Runnable() {
                            @Override public void run() { refresh(); }
                        });
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    // 盲盒卡
    private LinearLayout boxCard(final Land l) {
        LinearLayout card = Ui.card();
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        cp.setMargins(0, 0, 0, Ui.dp(10));
        card.setLayoutParams(cp);

        LinearLayout head = Ui.row();
        head.addView(Ui.chip(Land.SEASON_NAME[l.season], seasonColor(l.season)));
        TextView area = Ui.tv(areaText(l.area), 10.5f, 0xFF6E827A, false);
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        ap.gravity = Gravity.RIGHT;
        area.setGravity(Gravity.RIGHT);
        head.addView(area, ap);
        card.addView(head);

        card.addView(Ui.tv(Land.SEASON_NAME[l.season] + "土地盲盒", 13, 0xFF10251C, true), full(6));
        // 跑步盲盒 paid=false / 金币盲盒 paid=true
        String body = l.paid ? "金币盲盒 · 有机会获得稀有 / 史诗 / 神话土地"
                : "跑步盲盒 · 获得普通或优秀土地";
        card.addView(Ui.tv(body, 10.5f, 0xFF6E827A, false), full(4));

        TextView btn = Ui.button("开启宝箱", 0xFF17694B, 0xFFFFFFFF, 12);
        btn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            openBox(l);
        } });
        card.addView(btn, full(8));
        return card;
    }

    /**
     * Copies blindBoxes(), removes the first element equal to l and inserts l at index 0.
     * ChestDialog then starts with the chosen box, and the other boxes follow in store order.
     */
    private void openBox(final Land l) {
        List<Land> queue = new ArrayList<>(Store.get().blindBoxes());
        queue.remove(l);
        queue.add(0, l);
        ChestDialog.showQueue(act, queue, 0, new Runnable() {
            @Override public void run() { refresh(); }
        });
    }

    // 已开启的土地
    private LinearLayout landCard(final Land l) {
        final Store s = Store.get();
        LinearLayout card = Ui.card();
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        cp.setMargins(0, 0, 0, Ui.dp(10));
        card.setLayoutParams(cp);

        card.addView(Ui.chip(l.name(), l.color()));

        boolean over = s.isOverflow(l);
        boolean queued = pendingRecycle.contains(l.id);
        // The price for this grade from Store.landPrice is used in the recycle label, the dialog
        // text and the success toast alike.
        long price = Store.landPrice(l.grade);

        if (queued) {
            // 正在排队等服务器结算
            card.addView(Ui.tv("待回收结算中… 每块 +1 金币", 11,
                    0xFFB07A2B, true), full(6));
        }
        if (over) {
            card.addView(Ui.tv("已超出「" + Land.GRADE_NAME[l.grade] + "」"
                    + "6 块上限 · 停耕（本季也不生长）\n"
                    + "可回收 +" + price + " 金币，或上架交易行卖掉", 10.5f, 0xFFD9382C, true), full(6));
        }

        card.addView(Ui.tv("属性 " + l.attr + " · " + areaText(l.area), 12.5f, 0xFF10251C, true), full(6));
        // A latitude of exactly 0 is shown as "—"; otherwise latitude and longitude are printed
        // with five decimals each.
        card.addView(Ui.tv(String.format(Locale.CHINA,
                "%s · %s\n农田 %d 块 · 本季 %d 级 × 1 颗",
                l.recycled ? "已回收" : "持有中",
                l.lat == 0 ? "—" : String.format(Locale.CHINA, "%.5f, %.5f", l.lat, l.lon),
                l.plots(), l.maxVegLevel()), 10.5f, 0xFF6E827A, false), full(4));

        if (queued) {
            // 已在结算：不给回收和种菜按钮。
            TextView wait = Ui.tv("正在排队等服务器结算，先不用重复点", 10.5f, 0xFF6E827A, false);
            wait.setPadding(Ui.dp(10), Ui.dp(8), Ui.dp(10), Ui.dp(8));
            wait.setBackground(Ui.round(0xFFF0F4F2, 10));
            card.addView(wait, full(8));
        } else if (l.grade == 1 || over) {
            TextView btn = Ui.button("回收 +" + price + " 金币", 0xFFE9F6F0, 0xFF17694B, 11.5f);
            btn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                new AlertDialog.Builder(act)
                        .setTitle("确认回收这块土地？")
                        .setMessage(l.name() + " · " + areaText(l.area)
                                + (over ? "\n\n这块地已超出 6 块上限，回收只返还 " + price + " 金币。" : "")
                                + "\n回收后不可恢复（土地会被删除），只返还 " + price + " 金币。"
                                + "\n如果只是暂时不用，可以上架出售。")
                        .setPositiveButton("确认回收", new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface d, int w) {
                                // over and price were captured when the card was built. Overflow
                                // lands go through recycleOverflow and all others through recycle,
                                // and a false result shows the store's lastError.
                                boolean done = over ? Store.get().recycleOverflow(l)
                                                    : Store.get().recycle(l);
                                if (done) { Ui.toast("已回收，获得 " + price + " 金币"); refresh(); }
                                else Ui.toast(Store.get().lastError);
                            }
                        })
                        .setNegativeButton("再想想", null).show();
            } });
            card.addView(btn, full(8));
        } else {
            TextView btn = Ui.button("开垦农田种菜", 0xFFE9F6F0, 0xFF17694B, 11.5f);
            btn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { plantDialog(l); } });
            card.addView(btn, full(8));
        }
        if (!queued) {
            // Offered for every land that is not pending, including grade 1 and overflow lands.
            TextView list = Ui.button("上架售卖 · 押金 ¥100", 0xFFFFF1EE, 0xFFF2694B, 11);
            list.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                listLandDialog(l);
            } });
            card.addView(list, full(6));
        }
        return card;
    }

    /* 交易行里的一行 */
    private LinearLayout listedRow(final Land l) {
        LinearLayout r = Ui.card();
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        cp.setMargins(0, 0, 0, Ui.dp(8));
        r.setLayoutParams(cp);
        LinearLayout head = Ui.row();
        head.addView(Ui.chip(l.name(), l.color()));
        r.addView(head);
        r.addView(Ui.tv("挂牌 " + Ui.money(l.priceCents) + " · 押金已付 ¥100", 10.5f, 0xFF6E827A, false),
                full(6));
        return r;
    }

    /* 上架售卖：填价 → 选押金支付方式 */
    private void listLandDialog(final Land l) {
        final LinearLayout host = Ui.col();
        host.setPadding(Ui.dp(18), Ui.dp(8), Ui.dp(18), Ui.dp(4));
        host.addView(Ui.tv("挂牌价（元，最低 1 元）", 12, 0xFF6E827A, false));
        final EditText price = new EditText(act);
        price.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        price.setHint("例如 199");
        host.addView(price);
        host.addView(Ui.tv("押金 ¥100.00（卖出后退还，未卖出可下架）", 12, 0xFF6E827A, false));
        final RadioGroup rg = new RadioGroup(act);
        rg.setOrientation(RadioGroup.VERTICAL);
        String[] chans = {"余额", "微信", "支付宝"};
        for (int i = 0; i < chans.length; i++) {
            RadioButton rb = new RadioButton(act);
            String c = chans[i];
            rb.setText(c.equals("余额") ? "钱包余额（当前 " + Ui.money(Store.get().wallet.balanceCents) + "）"
                                       : c + " 在线支付");
            rb.setTag(c);
            rg.addView(rb);
        }
        // The first option, the wallet balance, is preselected.
        rg.check(rg.getChildAt(0).getId());
        host.addView(rg);

        ScrollView sv = new ScrollView(act);
        sv.addView(host);
        new AlertDialog.Builder(act)
                .setTitle("上架「" + l.name() + "」")
                .setView(sv)
                .setPositiveButton("支付押金并上架", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        int cents = 0;
                        try { cents = (int) Math.round(Double.parseDouble(price.getText().toString().trim()) * 100); }
                        catch (Exception ignored) {}
                        if (cents < 100) { Ui.toast("挂牌价最低 1 元"); return; }
                        int id = rg.getCheckedRadioButtonId();
                        RadioButton rb = rg.findViewById(id);
                        // If no checked button is found, the wallet balance channel is used.
                        String chan = rb == null ? "余额" : String.valueOf(rb.getTag());
                        // The balance channel needs at least the deposit; the
                        // online channels skip this check.
                        if ("余额".equals(chan) && Store.get().wallet.balanceCents < Store.DEPOSIT_CENTS) {
                            Ui.toast("钱包余额不足 ¥100，请先充值或选择微信/支付宝");
                            return;
                        }
                        boolean hadPlanting = false;
                        // Plantings on this land are looked up before listLand runs, so the toast
                        // can say the farmland was ended by the listing.
                        for (Planting p : Store.get().plantings) if (p.landId.equals(l.id)) { hadPlanting = true; break; }
                        if (Store.get().listLand(l, cents, chan) == null) { Ui.toast("上架失败，请稍后再试"); return; }
                        Ui.toast(hadPlanting
                                ? "已上架交易行，押金 ¥100 已支付；这块地上的农田已强制结束"
                                : "已上架交易行，押金 ¥100 已支付");
                        refresh();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Planting is left entirely to PlantUI, with refresh as the callback run afterwards.
     */
    private void plantDialog(final Land l) { PlantUI.open(act, l, new Runnable() { @Override public void run() { refresh(); } }); }

    /**
     * Seasons 1, 2 and 3 each get a fixed colour; any other value, 0 included, gets the default
     * colour.
     */
    static int seasonColor(int s) {
        switch (s) {
            case 1: return 0xFF3FA45C;
            case 2: return 0xFF2D8FE0;
            case 3: return 0xFFE0912B;
            default: return 0xFF6E7CE0;
        }
    }
}
