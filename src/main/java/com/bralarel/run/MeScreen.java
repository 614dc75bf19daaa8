/*
 * Builds the "me" tab: a fixed header showing login state above a scrolling body that refresh()
 * empties and rebuilds from the Store singleton each time. The body is stacked from card builders:
 * an account or login form, then wallet, messages, rank entry, orders, the latest transactions and
 * an admin link. Buttons open PayUI, RankScreen or AdminScreen and pass a callback that calls
 * refresh, so every change shows up by rebuilding the whole body. doAuth and syncOrders run
 * network calls on a background thread, write into the Store, save it, then post a toast and
 * refresh back through runOnUiThread.
 */
package com.bralarel.run;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** 我的：钱包流水 + 个人信息 + 管理员入口 */
public class MeScreen {
    /**
     * Owning activity; it is the Context for every view built here and the way background threads
     * post work back to the UI thread.
     */
    final MainActivity act;
    /**
     * root is the whole screen returned to the caller; body is the scroll content that refresh
     * clears and refills.
     */
    final LinearLayout root, body;
    /**
     * Header status label, rewritten on every refresh to say whether the user is logged in or
     * local-only.
     */
    TextView tvNet;

    /**
     * Builds only the static frame; body stays empty until refresh is called.
     */
    MeScreen(MainActivity act) {
        this.act = act;
        root = Ui.col();
        root.setBackground(Ui.pageBg());
        // 76dp of bottom padding keeps room below the scroll area.
        root.setPadding(0, 0, 0, Ui.dp(76));

        LinearLayout top = Ui.row();
        top.setBackgroundColor(0xE6FFFFFF);
        top.setPadding(Ui.dp(14), Ui.dp(12), Ui.dp(14), Ui.dp(4));
        // Zero width with weight 1 lets the title take all leftover width, which pushes tvNet to
        // the right edge.
        top.addView(Ui.tv("我的", 16, 0xFF10251C, true), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        tvNet = Ui.tv("", 11, 0xFF6E827A, false);
        top.addView(tvNet);
        root.addView(top);

        ScrollView scroll = new ScrollView(act); body = Ui.col();
        body.setPadding(Ui.dp(10), Ui.dp(6), Ui.dp(10), Ui.dp(16));
        scroll.addView(body);
        // Zero height with weight 1 makes the scroll view fill whatever height the header leaves
        // in root.
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
    }

    /**
     * Touches views, so it must run on the UI thread; the background workers below reach it only
     * through runOnUiThread.
     */
    void refresh() {
        Store st = Store.get();
        // Clearing first keeps repeated refreshes from stacking duplicate cards.
        body.removeAllViews();
        tvNet.setText(st.logged ? "已登录" : "游客模式 · 数据只存本机");

        // —— 账号卡：未登录展示注册/登录表单，已登录展示账号信息 ——
        if (st.logged) body.addView(accountCard());
        else body.addView(loginCard());
        body.addView(walletCard());
        body.addView(messageCard()); // 我的消息
        body.addView(rankCard());
        body.addView(orderCard()); // 充值/提现订单 + 审核状态

        body.addView(title("交易明细"));
        if (st.txns.isEmpty()) body.addView(hint("还没有交易记录。"));
        // The counter is incremented before the check, so the loop stops after the 30th row: 45
        // transactions give 30 rows, and an empty list adds only the hint above.
        int n = 0;
        for (Txn t : st.txns) { body.addView(txnRow(t)); if (++n >= 30) break; }

        body.addView(adminEntry());
    }

    /** 「我的消息」卡：个人提醒列表 */
    private LinearLayout messageCard() {
        Store st = Store.get();
        LinearLayout c = Ui.card(); c.setLayoutParams(cardLp());
        LinearLayout head = Ui.row();
        head.addView(Ui.tv("我的消息", 13, 0xFF10251C, true), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // Each message is a String array whose element 0 is shown as a short orange label in a
        // 64dp column and element 1 as the text, so every entry needs at least two elements.
        List<String[]> msgs = st.personalMessages();
        // The header shows a grey "none" text when empty, otherwise the count in orange, e.g. 3
        // messages give "3 条".
        head.addView(Ui.tv(msgs.isEmpty() ? "暂无提醒" : msgs.size() + " 条", 11,
                msgs.isEmpty() ? 0xFF6E827A : 0xFFF2694B, true));
        c.addView(head);
        // The placeholder appears only when empty; the loop below then adds nothing.
        if (msgs.isEmpty()) {
            TextView none = Ui.tv("蔬菜成熟、盲盒待开时会在这里提醒你。", 11, 0xFF6E827A, false);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); lp.setMargins(0, Ui.dp(6), 0, 0);
            c.addView(none, lp);
        }
        for (String[] m : msgs) {
            LinearLayout r = Ui.row(); r.setPadding(0, Ui.dp(6), 0, Ui.dp(6));
            r.addView(Ui.tv(m[0], 11, 0xFFF2694B, true), new LinearLayout.LayoutParams(Ui.dp(64), WRAP_CONTENT));
            r.addView(Ui.tv(m[1], 11, 0xFF10251C, false), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            c.addView(r);
        }
        return c;
    }

    /** 「跑步排行榜」入口卡：跳 RankScreen */
    private LinearLayout rankCard() {
        LinearLayout c = Ui.card(); c.setLayoutParams(cardLp());
        LinearLayout r = Ui.row();
        LinearLayout txt = Ui.col();
        txt.addView(Ui.tv("跑步排行榜", 14, 0xFF10251C, true));
        txt.addView(Ui.tv("看全服累计里程排名，跑步更有动力", 10, 0xFF6E827A, false));
        r.addView(txt, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView go = Ui.button("查看", 0xFFE9F6F0, 0xFF17694B, 12);
        // Opens the ranking screen; the card itself shows no ranking data.
        go.setOnClickListener(new View.OnClickListener(){public void onClick(View v){RankScreen.show(act);}});
        r.addView(go);
        c.addView(r);
        return c;
    }

    private TextView title(String s) {
        TextView t = Ui.tv(s, 13, 0xFF10251C, true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        lp.setMargins(Ui.dp(2), Ui.dp(12), 0, Ui.dp(6));
        t.setLayoutParams(lp); return t;
    }

    private TextView hint(String s) {
        TextView t = Ui.tv(s, 12, 0xFF6E827A, false);
        t.setBackground(Ui.round(0xFFF0F4F2, 12));
        t.setPadding(Ui.dp(12), Ui.dp(12), Ui.dp(12), Ui.dp(12));
        return t;
    }

    /**
     * Full width, wrap height, 10dp gap below; a fresh object per call so each card owns its own
     * layout params.
     */
    private LinearLayout.LayoutParams cardLp() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.setMargins(0, 0, 0, Ui.dp(10)); return lp;
    }

    /** 已登录卡 */
    private LinearLayout accountCard() {
        Store st = Store.get();
        LinearLayout c = Ui.card(); c.setLayoutParams(cardLp());
        LinearLayout row = Ui.row();
        row.addView(Ui.chip("已登录", 0xFF17694B));
        row.addView(Ui.tv("  " + st.userName, 15, 0xFF10251C, true),
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView out = Ui.button("退出登录", 0xFFEFF4F2, 0xFF6E827A, 12);
        // Logout clears only the logged flag and token and saves; other Store data stays, and
        // refresh then swaps this card for the login form.
        out.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            Store.get().logged = false; Store.get().token = ""; Store.get().save();
            Ui.toast("已退出（本机数据保留）"); refresh();
        }});
        row.addView(out);
        c.addView(row);
        c.addView(Ui.tv("我的ID：" + Store.myCode() + " · 注册时把该 ID 填给好友，他充值你同得金币", 11, 0xFF6E827A, false));
        TextView note = Ui.tv("登录后土地、蔬菜、钱包等数据保存在服务器，换手机也能取回。", 11, 0xFF6E827A, false);
        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        nlp.setMargins(0, Ui.dp(8), 0, 0);
        c.addView(note, nlp);
        return c;
    }

    /** 未登录：注册 / 登录表单 */
    private LinearLayout loginCard() {
        LinearLayout c = Ui.card(); c.setLayoutParams(cardLp());
        c.addView(Ui.tv("注册 / 登录", 15, 0xFF10251C, true));
        TextView sub = Ui.tv("只需用户名和密码，不用手机号、不用昵称", 11, 0xFF6E827A, false);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        slp.setMargins(0, Ui.dp(4), 0, Ui.dp(6));
        c.addView(sub, slp);

        // Fields are final so the anonymous click listeners can read their text.
        final EditText eu = new EditText(act); eu.setHint("用户名"); eu.setSingleLine(true);
        c.addView(eu);
        final EditText ep = new EditText(act); ep.setHint("密码"); ep.setInputType(
                android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        ep.setSingleLine(true);
        c.addView(ep);
        // 推荐人：新用户在注册框填一次，充值即与推荐人双得金币
        final EditText ref = new EditText(act);
        ref.setHint("您的推荐人（选填，5 位数字 ID）");
        ref.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        ref.setSingleLine(true);
        c.addView(ref);

        LinearLayout row = Ui.row();
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); rlp.setMargins(0, Ui.dp(8), 0, 0);
        final TextView bReg = Ui.button("注册", 0xFF17694B, 0xFFFFFFFF, 14);
        TextView bLog = Ui.button("登录", 0xFFE9F6F0, 0xFF17694B, 14);
        // Register passes the trimmed referrer field, while login at the next listener always
        // sends an empty referrer; the password is never trimmed, so spaces count toward its
        // length.
        bReg.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            doAuth(eu.getText().toString().trim(), ep.getText().toString(), ref.getText().toString().trim(), true);
        }});
        bLog.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            doAuth(eu.getText().toString().trim(), ep.getText().toString(), "", false);
        }});
        row.addView(bReg, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1); gap.setMargins(Ui.dp(8), 0, 0, 0);
        row.addView(bLog, gap);
        c.addView(row, rlp);
        return c;
    }

    /** 注册/登录，成功后把服务器账号本地化（登录即恢复全部数据：蔬菜/土地/钱包） */
    private void doAuth(final String user, final String pass, final String referrer, final boolean isReg) {
        // The user name arrives trimmed, so "a " fails here after trimming; "ab" with "1234"
        // passes both checks, and a failure returns before any thread is started.
        if (user.length() < 2) { Ui.toast("用户名至少 2 个字符"); return; }
        if (pass.length() < 4) { Ui.toast("密码至少 4 位"); return; }
        Ui.toast(isReg ? "正在注册…" : "正在登录…");
        // Api calls run off the UI thread; only the final toast and refresh are posted back.
        new Thread(new Runnable() { public void run() {
            // Starts as the connection-failure text; an exception leaves it unchanged, and only a
            // full success sets it to empty, which the UI callback reads as success.
            String err = "连接服务器失败，请稍后再试";
            try {
                JSONObject r = isReg ? Api.register(user, pass, referrer) : Api.login(user, pass);
                if (r.optBoolean("ok")) {
                    Store st = Store.get();
                    st.token = r.optString("token"); st.uid = r.optString("uid");
                    st.userName = user; st.logged = true;
                    // Zero marks this session as never synced, before any serverTs from the sync
                    // below replaces it.
                    st.lastSyncTs = 0; // 新登录：从未同步过
                    // 登录即恢复云端数据（土地为空时不覆盖本地）
                    JSONObject data = r.optJSONObject("data");
                    // Server data is applied only when its lands array is non-empty; otherwise
                    // local data is kept. Session fields are set again afterwards so they hold the
                    // login values whatever the payload contained.
                    if (data != null && data.optJSONArray("lands") != null && data.optJSONArray("lands").length() > 0) {
                        st.applyJson(data); st.userName = user; st.logged = true; st.token = r.optString("token");
                    }
                    // Saved before the sync call, so if the sync below throws, the logged-in state
                    // is already stored even though the user sees the error toast.
                    st.save();
                    // 登录后立即同步，得到服务器最新数据
                    JSONObject sync = Api.sync(st.token, Store.get().snapshot());
                    JSONObject sd = sync.optJSONObject("data");
                    if (sd != null) { Store.get().applyJson(sd); Store.get().logged = true; Store.get().token = st.token; Store.get().userName = user; if (sync.optLong("serverTs", 0) > 0) Store.get().lastSyncTs = sync.optLong("serverTs"); }
                    // Orders are merged whether or not sync data was present.
                    Store.get().mergeOrders(sync.optJSONArray("orders")); // 充值提现订单 + 审核状态
                    Store.get().save();
                    err = "";
                } else err = r.optString("msg", "服务器返回失败");
            } catch (Exception e) { /* keep message */ }
            final String fErr = err;
            act.runOnUiThread(new Runnable() { public void run() {
                // Success shows a welcome and rebuilds the screen into the logged-in layout;
                // failure only toasts and leaves the form as typed, unless the login itself held
                // and only the sync after it failed.
                if (fErr.isEmpty()) { Ui.toast("欢迎，" + user); refresh(); } else { Ui.toast(fErr); if (Store.get().logged) refresh(); }
            }});
        }}).start();
    }

    /** 钱包：人民币余额 + 统计 + 充值/提现 + 金币兑换 */
    private LinearLayout walletCard() {
        Store st = Store.get();
        LinearLayout c = Ui.card(); c.setLayoutParams(cardLp());
        c.addView(Ui.tv("我的钱包（人民币余额）", 12, 0xFF6E827A, true));
        // The large figure is the balance in cents converted by wallet.yuan; the stats below
        // format cents with Ui.money and show coins as a plain count.
        TextView big = Ui.tv("¥" + st.wallet.yuan(st.wallet.balanceCents), 24, 0xFF10251C, true);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        blp.setMargins(0, Ui.dp(2), 0, Ui.dp(4)); c.addView(big, blp);

        LinearLayout stats = Ui.row();
        stats.addView(statCell("累计收入", Ui.money(st.wallet.totalInCents)));
        stats.addView(statCell("累计支出", Ui.money(st.wallet.totalOutCents)));
        stats.addView(statCell("金币余额", st.coins + " 枚"));
        c.addView(stats);

        LinearLayout row = Ui.row();
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); rlp.setMargins(0, Ui.dp(8), 0, 0);
        final TextView bPay = Ui.button("充值人民币", 0xFF17694B, 0xFFFFFFFF, 13);
        TextView bOut = Ui.button("提现", 0xFFE9F6F0, 0xFF17694B, 13);
        bPay.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Each wallet dialog gets a callback that rebuilds this screen, so the new balance
            // shows once the dialog calls it.
            PayUI.tierDialog(act, new Runnable() { public void run() { refresh(); } });
        }});
        bOut.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            PayUI.withdrawDialog(act, new Runnable() { public void run() { refresh(); } });
        }});
        row.addView(bPay, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        LinearLayout.LayoutParams g = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1); g.setMargins(Ui.dp(8), 0, 0, 0);
        row.addView(bOut, g);
        c.addView(row, rlp);

        TextView conv = Ui.button("余额兑换金币（1 元 = 100 金币）", 0xFFD9382C, 0xFFFFFFFF, 16);
        conv.setPadding(Ui.dp(14), Ui.dp(12), Ui.dp(14), Ui.dp(12));
        conv.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            PayUI.convertDialog(act, new Runnable() { public void run() { refresh(); } });
        }});
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); clp.setMargins(0, Ui.dp(6), 0, 0);
        c.addView(conv, clp);

        TextView note = Ui.tv("充值：选档位 → 扫码支付 → 提交审核，管理员审核通过才会到账；提现：提交后先冻结扣款，审核失败自动全额退回。人民币与金币互不通用。",
                10, 0xFF6E827A, false);
        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); nlp.setMargins(0, Ui.dp(8), 0, 0);
        c.addView(note, nlp);
        return c;
    }

    /**
     * The value sits above its smaller label, and the column is nested in two weighted wrappers
     * before being returned as a row.
     */
    private LinearLayout statCell(String label, String value) {
        LinearLayout col = Ui.col();
        col.addView(Ui.tv(value, 13, 0xFF10251C, true));
        TextView l = Ui.tv(label, 10, 0xFF6E827A, false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); lp.setMargins(0, Ui.dp(2), 0, 0);
        col.addView(l, lp);
        LinearLayout wrap = Ui.col(); wrap.addView(col, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        LinearLayout row = Ui.row(); row.addView(wrap, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        return row;
    }

    /** 我的订单：充值/提现审核状态 */
    private LinearLayout orderCard() {
        Store st = Store.get();
        LinearLayout c = Ui.card(); c.setLayoutParams(cardLp());
        LinearLayout head = Ui.row();
        head.addView(Ui.tv("我的充值 / 提现订单", 13, 0xFF10251C, true), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // This local named refresh is only the tap target; tapping runs syncOrders, which calls
        // the refresh method when it finishes.
        TextView refresh = Ui.tv("刷新", 12, 0xFF17694B, false);
        refresh.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { syncOrders(); } });
        head.addView(refresh);
        c.addView(head);

        if (st.orders.isEmpty()) {
            TextView none = Ui.tv("还没有充值 / 提现记录。", 11, 0xFF6E827A, false);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); lp.setMargins(0, Ui.dp(6), 0, 0);
            c.addView(none, lp);
        } else {
            // At most 8 orders are shown, in list order, with the same increment-then-check
            // pattern as the transaction list.
            int shown = 0;
            for (Order o : st.orders) {
                LinearLayout r = Ui.row(); r.setPadding(0, Ui.dp(6), 0, Ui.dp(6));
                LinearLayout left = Ui.col();
                // The coin suffix appears only when coins is positive, e.g. 500 gives " · 500 金币".
                left.addView(Ui.tv(o.title() + (o.coins > 0 ? " · " + o.coins + " 金币" : ""), 13, 0xFF10251C, false));
                left.addView(Ui.tv(o.method + " · " + Ui.time(o.ts) + (o.note.isEmpty() ? "" : " · " + o.note), 10, 0xFF6E827A, false));
                r.addView(left, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                // Approved is green and refused orange; any other value falls through to amber, while
                // statusText supplies the wording.
                int color = o.status == Order.ST_OK ? 0xFF17694B : (o.status == Order.ST_FAIL ? 0xFFF2694B : 0xFFB87400);
                r.addView(Ui.tv(o.statusText(), 11, color, true));
                c.addView(r);
                if (++shown >= 8) break;
            }
        }
        return c;
    }

    /** 拉取我的订单状态：合并进本地，并同步钱包 */
    private void syncOrders() {
        // Needs both the logged flag and a non-empty token; otherwise it only toasts and makes no
        // request.
        final Store st = Store.get();
        if (!st.logged || st.token.isEmpty()) { Ui.toast("请先登录"); return; }
        Ui.toast("正在刷新订单状态…");
        new Thread(new Runnable() { public void run() {
            // Kept as the message when an exception is thrown, so the user still gets a toast and
            // a refresh.
            String msg = "网络异常，稍后再试";
            try {
                JSONObject r = Api.sync(st.token, st.snapshot());
                if (r.optBoolean("ok")) {
                    JSONObject data = r.optJSONObject("data"); if (data != null) st.applyJson(data);
                    st.mergeOrders(r.optJSONArray("orders"));
                    // lastSyncTs advances only on a positive serverTs; a missing value defaults to
                    // 0 and leaves it unchanged.
                    long serverTs = r.optLong("serverTs", 0); if (serverTs > 0) st.lastSyncTs = serverTs;
                    st.save(); msg = "订单状态已更新";
                } else msg = r.optString("msg", "刷新失败");
            } catch (Exception e) { /* keep message */ }
            final String fMsg = msg;
            // Runs on success and failure alike, so the card always redraws from whatever the
            // Store now holds.
            act.runOnUiThread(new Runnable() { public void run() { Ui.toast(fMsg); refresh(); } });
        }}).start();
    }

    private LinearLayout adminEntry() {
        LinearLayout c = Ui.col();
        // Admin state is judged only by a non-empty adminToken; it changes the label, while the
        // tap always goes to AdminScreen.loginOrOpen.
        boolean isAdmin = !Store.get().adminToken.isEmpty();
        TextView t = Ui.tv(isAdmin ? "后台管理员面板（已登录）" : "后台管理员登录",
                12, 0xFF17694B, true);
        t.setPadding(0, Ui.dp(18), 0, Ui.dp(10));
        t.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            AdminScreen.loginOrOpen(act, new Runnable() { public void run() { refresh(); } });
        }});
        c.addView(t);
        return c;
    }

    private LinearLayout txnRow(Txn t) {
        LinearLayout r = Ui.row(); r.setPadding(Ui.dp(2), Ui.dp(7), Ui.dp(2), Ui.dp(7));
        LinearLayout left = Ui.col();
        left.addView(Ui.tv(t.type, 13, 0xFF10251C, false));
        left.addView(Ui.tv(t.memo, 10, 0xFF6E827A, false));
        r.addView(left, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // Zero and positive amounts get a "+" and green, e.g. 1250 cents shows "+" then
        // Ui.money(1250); negative amounts get no added prefix and are shown in orange.
        r.addView(Ui.tv((t.amountCents >= 0 ? "+" : "") + Ui.money(t.amountCents), 14,
                t.amountCents >= 0 ? 0xFF17694B : 0xFFF2694B, true));
        // Row and divider are wrapped in one column so each transaction is added to body as a
        // single view.
        LinearLayout col = Ui.col(); col.addView(r); col.addView(divider());
        return col;
    }

    /**
     * A full-width 0.6dp line drawn below each transaction row.
     */
    private View divider() { View v = new View(act); v.setBackgroundColor(0xFFE4EDE8);
        v.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(0.6f))); return v; }
}
