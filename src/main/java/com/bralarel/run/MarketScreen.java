/*
 * Builds the marketplace page: a search box, grade and season chip filters, a refresh button and a
 * mine-only toggle sit above a scrolling list of listing cards. Every input change writes a filter
 * field and calls refresh, which rebuilds the whole list from the shared Store's own listings and
 * server market listings. Cards open a buy or unlist dialog. Online buying and market pulls run on
 * plain threads and post results back through the main-looper Handler, which resets the sync
 * button text and refreshes.
 */
package com.bralarel.run;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * 交易行：搜索、按品级/季节筛选挂牌，购买他人挂牌或下架自己的挂牌（退押金）。
 * 拉取全服挂牌需要先登录。
 */
public class MarketScreen {

    /**
     * Used as the Context for every view and dialog this screen creates.
     */
    final MainActivity act;
    final LinearLayout root;

    /**
     * Scroll content that refresh clears and refills on every call; nothing else adds cards to it.
     */
    final LinearLayout body;
    /**
     * tvSync is both the refresh button and the busy label for network calls; its text is restored
     * after each call finishes.
     */
    TextView tvTop, tvCount, tvSync;
    /**
     * Bound to the main looper so worker threads can hand UI updates back to the UI thread.
     */
    final Handler h = new Handler(Looper.getMainLooper());

    /**
     * Filter state read only by refresh; the chip indices map directly to grade and season
     * numbers, with 0 meaning no filter.
     */
    String query = "";
    int fGrade = 0;     // 0=全部
    int fSeason = 0;    // 0=全部
    boolean onlyMine = false;

    MarketScreen(MainActivity a) {
        act = a;
        root = Ui.col();
        root.setBackground(Ui.pageBg());
        root.setPadding(0, 0, 0, Ui.dp(76));

        LinearLayout top = Ui.row();
        top.setBackgroundColor(0xE6FFFFFF);
        top.setPadding(Ui.dp(14), Ui.dp(12), Ui.dp(14), Ui.dp(4));
        top.addView(Ui.tv("交易行", 16, 0xFF10251C, true),
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        tvTop = Ui.tv("", 11, 0xFF6E827A, false);
        top.addView(tvTop);
        root.addView(top);

        // 搜索框
        EditText etSearch = new EditText(a);
        etSearch.setSingleLine(true);
        etSearch.setHint("搜索土地 / 蔬菜名称、卖家");
        etSearch.setTextSize(13);
        etSearch.setBackground(Ui.round(0xFFFFFFFF, 12));
        etSearch.setPadding(Ui.dp(12), Ui.dp(2), Ui.dp(12), Ui.dp(2));
        LinearLayout.LayoutParams es = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(40));
        es.setMargins(Ui.dp(14), 0, Ui.dp(14), Ui.dp(4));
        root.addView(etSearch, es);
        etSearch.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int i, int c, int a2) {}
            public void onTextChanged(CharSequence s, int i, int b, int c) {}
            public void afterTextChanged(Editable s) {
                // Trimmed text is stored and the list is rebuilt on every keystroke, so typing "
                // tom " filters by "tom".
                query = s.toString().trim();
                refresh();
            }
        });

        // 品级筛选
        root.addView(chipBar("品级", new String[]{"全部", "普通", "优秀", "稀有", "史诗", "神话"}, 0));
        // 季节筛选
        root.addView(chipBar("季节", new String[]{"全部", "春", "夏", "秋", "冬"}, 1));

        // 动作行
        LinearLayout actionRow = Ui.row();
        actionRow.setPadding(Ui.dp(14), Ui.dp(2), Ui.dp(14), Ui.dp(6));
        tvSync = Ui.button("刷新全服挂牌", 0xFFEFF4F2, 0xFF17694B, 12);
        tvSync.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { pullMarket(); }
        });
        actionRow.addView(tvSync);
        TextView tvToggle = Ui.button("我的挂牌", 0xFFFFF1EE, 0xFFF2694B, 12);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        tp.setMargins(Ui.dp(8), 0, 0, 0);
        tvToggle.setLayoutParams(tp);
        tvToggle.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Each tap flips the mode and restyles the same button, so its label always names
                // the mode a further tap would switch to.
                onlyMine = !onlyMine;
                ((TextView) v).setText(onlyMine ? "看全服挂牌" : "我的挂牌");
                ((TextView) v).setTextColor(onlyMine ? 0xFFFFFFFF : 0xFFF2694B);
                v.setBackground(Ui.round(onlyMine ? 0xFFF2694B : 0xFFFFF1EE, 999));
                refresh();
            }
        });
        actionRow.addView(tvToggle);
        tvCount = Ui.tv("", 11, 0xFF6E827A, false);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        cp.setMargins(Ui.dp(8), 0, 0, 0);
        tvCount.setLayoutParams(cp);
        actionRow.addView(tvCount);
        root.addView(actionRow, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        ScrollView sv = new ScrollView(a);
        body = Ui.col();
        body.setPadding(Ui.dp(10), Ui.dp(4), Ui.dp(10), Ui.dp(16));
        sv.addView(body);
        root.addView(sv, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
    }

    /**
     * The chip index becomes the filter value, so option order must match the numbering used by
     * Listing: in the grade bar, tapping the fourth chip sets fGrade to 3.
     */
    private LinearLayout chipBar(String label, String[] opts, final int which) {
        LinearLayout row = Ui.row();
        row.setPadding(Ui.dp(10), Ui.dp(2), Ui.dp(10), Ui.dp(2));
        row.addView(Ui.tv(label, 11, 0xFF6E827A, true));
        HorizontalScrollView hs = new HorizontalScrollView(act);
        hs.setHorizontalScrollBarEnabled(false);
        final LinearLayout chips = Ui.row();
        for (int i = 0; i < opts.length; i++) {
            final int idx = i;
            TextView c = Ui.tv(opts[i], 11, 0xFF10251C, false);
            c.setPadding(Ui.dp(10), Ui.dp(4), Ui.dp(10), Ui.dp(4));
            c.setBackground(Ui.round(0xFFFFFFFF, 999));
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            cp.setMargins(Ui.dp(5), Ui.dp(2), 0, Ui.dp(2));
            c.setLayoutParams(cp);
            c.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // which is 0 for the grade bar and anything else for the season bar; it
                    // decides which field a chip writes.
                    if (which == 0) fGrade = idx; else fSeason = idx;
                    // 重置选中态
                    for (int j = 0; j < chips.getChildCount(); j++) {
                        TextView cc = (TextView) chips.getChildAt(j);
                        cc.setTextColor(0xFF1F2A24);
                        cc.setBackground(Ui.round(0xFFFFFFFF, 999));
                    }
                    c.setTextColor(0xFFFFFFFF);
                    c.setBackground(Ui.round(0xFF17694B, 999));
                    refresh();
                }
            });
            chips.addView(c);
        }
        // 默认选中第一个"全部"
        if (chips.getChildCount() > 0) {
            TextView first = (TextView) chips.getChildAt(0);
            first.setTextColor(0xFFFFFFFF);
            first.setBackground(Ui.round(0xFF17694B, 999));
        }
        hs.addView(chips);
        row.addView(hs, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        return row;
    }

    /**
     * Collects candidates, applies the grade, season and text filters, then redraws the header,
     * the count, and either cards or an empty-state message.
     */
    void refresh() {
        Store s = Store.get();
        tvTop.setText(s.logged ? ("已登录 " + s.userName) : "游客模式");

        body.removeAllViews();

        // 候选列表：自己的在售挂牌（+ 服务器市场）
        List<Listing> candidates = new ArrayList<Listing>();
        // Only listings with status 0 are collected; in mine-only mode the server market list is
        // ignored entirely. Worker threads replace these lists under the Store's lock, so they are
        // read under it too.
        synchronized (s) {
            if (onlyMine) {
                for (Listing l : s.myListings)
                    if (l.status == 0) candidates.add(l);
            } else {
                // Own listings are added before market listings, so they appear first in the
                // unfiltered view.
                for (Listing l : s.myListings)
                    if (l.status == 0) candidates.add(l);
                for (Listing l : s.market)
                    if (l.status == 0) candidates.add(l);
            }
        }

        // 筛选（季节只对土地有效）
        List<Listing> shown = new ArrayList<Listing>();
        for (Listing l : candidates) {
            if (fGrade > 0 && l.grade != fGrade) continue;
            // A season filter drops every non-land listing, since kind 1 is required; with fSeason
            // 2 a vegetable is always hidden and a land shows only if its season is 2.
            if (fSeason > 0 && (l.kind != 1 || l.season != fSeason)) continue;
            // Search matches case-insensitively against title and seller name joined by a space,
            // so the query "tom" hits a seller named "Tom".
            String hay = (l.title + " " + l.sellerName).toLowerCase();
            if (!query.isEmpty() && hay.indexOf(query.toLowerCase()) < 0) continue;
            shown.add(l);
        }
        // Counts the listings left after filtering, not the candidates gathered before it.
        tvCount.setText((onlyMine ? "共 " : "筛选后 ") + shown.size() + " 条");

        TextView sec = Ui.tv(onlyMine ? "我的挂牌" : "在售挂牌", 13, 0xFF10251C, true);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        sp.setMargins(Ui.dp(2), Ui.dp(8), 0, Ui.dp(6));
        body.addView(sec, sp);

        // The section header is always drawn, so an empty result still shows the header above this
        // message.
        if (shown.isEmpty()) {
            TextView e = Ui.tv(onlyMine ? "你还没有在售挂牌。"
                            : "没有符合条件的挂牌，试试调整搜索词或筛选条件。",
                    12, 0xFF6E827A, false);
            e.setBackground(Ui.round(0xFFF0F4F2, 12));
            e.setPadding(Ui.dp(12), Ui.dp(12), Ui.dp(12), Ui.dp(12));
            body.addView(e);
        }
        for (Listing l : shown) body.addView(card(l));
    }

    private LinearLayout card(final Listing l) {
        LinearLayout c = Ui.card();
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        cp.setMargins(0, 0, 0, Ui.dp(10));
        c.setLayoutParams(cp);

        LinearLayout top = Ui.row();
        // Land with grade above 0 indexes GRADE_COLOR by grade; land with grade 0 falls back to a
        // fixed brown; vegetables take their colour from VegScreen.levelColor.
        int chipColor = l.kind == 1
                ? (l.grade > 0 ? Land.GRADE_COLOR[l.grade] : 0xFF8A6D3B)
                : VegScreen.levelColor(l.grade);
        String typeName = l.kind == 1 ? "土地" : "蔬菜";
        top.addView(Ui.chip(typeName, chipColor));
        top.addView(Ui.tv("  " + l.title, 14, 0xFF10251C, true),
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        top.addView(Ui.tv(Ui.money(l.priceCents), 17, 0xFFF2694B, true));
        c.addView(top);

        String detail;
        if (l.kind == 1) {
            // l.season indexes SEASON_NAME directly, so a land listing's season must lie within
            // that array.
            detail = "卖家 " + l.sellerName + " · 属性 " + l.attr + " · " + LandsScreen.areaText(l.area)
                    + " · " + Land.SEASON_NAME[l.season];
        } else {
            detail = "卖家 " + l.sellerName + " · " + l.grade + " 级";
        }
        // The deposit text is appended to every card the same way, whatever the listing's kind or
        // price.
        detail += " · 已缴押金 ¥100";
        TextView d = Ui.tv(detail, 11, 0xFF6E827A, false);
        LinearLayout.LayoutParams dp2 = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        dp2.setMargins(0, Ui.dp(8), 0, Ui.dp(10));
        c.addView(d, dp2);

        LinearLayout ops = Ui.row();
        // sellerId must be non-null because equals is called on it; a match with the current
        // user's id swaps buying for unlisting.
        final boolean mine = l.sellerId.equals(Store.get().myId());
        TextView op = Ui.button(mine ? "下架（退押金）" : "购买",
                mine ? 0xFFFFF1EE : 0xFF17694B, mine ? 0xFFF2694B : 0xFFFFFFFF, 12);
        op.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (mine) cancelDialog(l);
                else buyDialog(l);
            }
        });
        LinearLayout.LayoutParams op2 = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        op2.gravity = Gravity.RIGHT;
        ops.addView(op, op2);
        c.addView(ops);
        return c;
    }

    private void cancelDialog(final Listing l) {
        new AlertDialog.Builder(act)
                .setTitle("下架「" + l.title + "」？")
                .setMessage("下架后挂牌立即消失，土地/蔬菜退回，¥100 押金原路退回人民币余额。")
                .setPositiveButton("确认下架", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        // An empty string from unlist means success; any other text is shown to
                        // the user and leaves the list unchanged.
                        String err = Store.get().unlist(l);
                        if (!err.isEmpty()) { Ui.toast(err); return; }
                        Ui.toast("已下架，押金已退回");
                        // Drops the listing from the local market copy so the card vanishes
                        // without pulling the market again.
                        Store.get().market.remove(l);
                        refresh();
                    }
                })
                .setNegativeButton("再想想", null).show();
    }

    /**
     * Shows the price beside the current wallet balance so the user can compare them before
     * choosing a payment option.
     */
    private void buyDialog(final Listing l) {
        new AlertDialog.Builder(act)
                .setTitle("购买「" + l.title + "」")
                .setMessage("挂牌价 " + Ui.money(l.priceCents)
                        + "\n钱包余额 " + Ui.money(Store.get().wallet.balanceCents)
                        + "\n\n成交后卖家获得 90%（平台抽成 10%），押金退还卖家。")
                .setPositiveButton("用钱包余额支付", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        // 未登录时在本地成交，登录后走服务器下单
                        if (!Store.get().logged) {
                            String err = Store.get().buy(l, "余额");
                            if (!err.isEmpty()) { Ui.toast(err); return; }
                            Ui.toast("购买成功：" + l.title);
                            refresh();
                        } else {
                            buyOnline(l);
                        }
                    }
                })
                .setNegativeButton("微信/支付宝", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        // This option only shows a message; no payment is attempted.
                        Ui.toast("微信/支付宝收银台尚未接入（需要商户号），请先用钱包余额支付");
                    }
                })
                .show();
    }

    /**
     * Puts tvSync into its busy text, sends the buy request off the UI thread, and always posts
     * one message and a refresh back to the main thread.
     */
    private void buyOnline(final Listing l) {
        tvSync.setText("下单中…");
        new Thread(new Runnable() {
            public void run() {
                String msg;
                try {
                    JSONObject r = Api.buy(Store.get().token, l.id);
                    // A reply without ok set to true shows the server's msg, or a default text
                    // when msg is absent.
                    if (!r.optBoolean("ok")) {
                        msg = r.optString("msg", "购买失败");
                    } else {
                        // The state in data is applied, marked as logged in and saved; an ok reply
                        // without data still reports success but changes nothing locally.
                        JSONObject data = r.optJSONObject("data");
                        if (data != null) {
                            Store.get().applyJson(data);
                            Store.get().logged = true;
                            Store.get().save();
                        }
                        msg = "购买成功：" + l.title;
                    }
                } catch (Exception e) {
                    // Any exception, network or JSON, ends in this one generic message.
                    msg = "连接服务器失败，请检查网络";
                }
                final String fm = msg;
                h.post(new Runnable() {
                    public void run() {
                        tvSync.setText("刷新全服挂牌");
                        Ui.toast(fm);
                        refresh();
                    }
                });
            }
        }).start();
    }

    /**
     * Requires a login because the request carries the session token; guests only see a message
     * and the button text stays unchanged.
     */
    void pullMarket() {
        if (!Store.get().logged) {
            Ui.toast("请先到「我的」页登录，才能拉取全服挂牌");
            return;
        }
        tvSync.setText("刷新中…");
        new Thread(new Runnable() {
            public void run() {
                String msg;
                try {
                    JSONObject r = Api.market(Store.get().token);
                    // Parsing into a separate list first means a failure part way through leaves
                    // the existing market list untouched.
                    List<Listing> nl = new ArrayList<Listing>();
                    JSONArray arr = r.optJSONArray("market");
                    if (arr != null)
                        for (int i = 0; i < arr.length(); i++)
                            nl.add(Listing.from(arr.getJSONObject(i)));
                    // Clearing and then adding replaces the whole cached market, so server
                    // listings missing from this reply disappear.
                    synchronized (Store.get()) {
                        Store.get().market.clear();
                        Store.get().market.addAll(nl);
                    }
                    Store.get().save();
                    // The count is the number of listings parsed, before any filtering by refresh.
                    msg = "已刷新 " + nl.size() + " 条挂牌";
                } catch (Exception e) {
                    msg = "连接服务器失败";
                }
                final String fm = msg;
                h.post(new Runnable() {
                    public void run() {
                        tvSync.setText("刷新全服挂牌");
                        Ui.toast(fm);
                        refresh();
                    }
                });
            }
        }).start();
    }
}
