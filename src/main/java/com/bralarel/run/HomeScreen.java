/*
 * Builds and drives the home page: a full-screen FarmView canvas sits under a top bar (avatar and
 * name, coin and balance wallet, share button), a season banner, an upgrade float and a centered
 * login/register card, all stacked in one FrameLayout. Farm taps open a detail dialog built from
 * the Store's plantings. Login and registration run on a worker thread, write the session into the
 * Store singleton and sync with the server, then post back to the UI thread. A main-looper handler
 * updates the season banner every second while the root is visible. refresh() re-reads the Store
 * into every header label and is the call to make after any Store change.
 */
package com.bralarel.run;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** 首页：头部、季节横幅、农场画布、登录注册浮层 */
public class HomeScreen {
    /**
     * Host activity, used for tab switching, dialogs, intents and posting results back to the UI
     * thread.
     */
    final MainActivity act;
    final FrameLayout root;
    final FarmView farm;
    /**
     * Bound to the main looper so the one-second tick runs on the UI thread and may touch views
     * directly.
     */
    final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Assigned inside topBar() and seasonBar(); refresh() and tick() dereference them, so they are
     * valid only once the constructor has built both bars.
     */
    TextView tvUser, tvUserSub, tvAvatar, tvCoins, tvRmb;
    TextView tvSeason, tvCountdown;
    /** 选择“先随便逛逛”后，副标题显示“游客体验中” */
    boolean guestSkipped = false;
    /**
     * True while a guest has asked for the login card; refresh() combines it with Store.logged to
     * set the card's visibility, so a refresh does not hide an open card.
     */
    boolean loginOpen = false;

    UpgradeFloat upFloat;

    /**
     * Holds only the card built by rebuildLogin(); its children are replaced on every rebuild.
     */
    final LinearLayout loginWrap; // 登录/注册 浮层（居中）

    HomeScreen(MainActivity a) {
        act = a;
        root = new FrameLayout(a);

        farm = new FarmView(a);
        // Added first so every later child (bars, float, login card) draws on top of the canvas.
        root.addView(farm, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Taps arrive with the grid position and the Land there, which is null for an empty cell,
        // and go to openTile().
        farm.setOnTile(new FarmView.TileTap() {
            @Override
            public void onTile(int row, int col, Land land) {
                openTile(row, col, land);
            }
        });

        // The top bar and the season banner are separate overlays; the banner's 58dp top margin
        // places it just under the 12dp-margined top bar.
        root.addView(topBar(), topLp());
        root.addView(seasonBar(), seasonLp());

        // 升级浮层（顶部居中）
        upFloat = new UpgradeFloat(a);
        // A fixed 236×300dp box, centered horizontally and 96dp from the top so it sits below the
        // season banner.
        FrameLayout.LayoutParams uf = new FrameLayout.LayoutParams(Ui.dp(236), Ui.dp(300), Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        uf.setMargins(0, Ui.dp(96), 0, 0);
        root.addView(upFloat, uf);

        loginWrap = Ui.col();
        // 202dp wide, wrapping its height, centered on the screen.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Ui.dp(202), WRAP_CONTENT, Gravity.CENTER);
        root.addView(loginWrap, lp);

        // Built once so the card exists, then hidden until showLogin() opens it.
        rebuildLogin();
        loginWrap.setVisibility(View.GONE);

        // Self-rescheduling one-second loop. The runnable posts itself again on every run, even
        // while the screen is hidden. tick() is skipped unless root is VISIBLE, and an exception
        // in tick() is swallowed so it cannot stop the loop. MainActivity.onDestroy removes it.
        handler.postDelayed(new Runnable() {
            public void run() {
                try { if (root.getVisibility() == View.VISIBLE) tick(); } catch (Exception ignore) {}
                handler.postDelayed(this, 1000);
            }
        }, 1000);
    }

    private FrameLayout.LayoutParams topLp() {
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP);
        p.setMargins(Ui.dp(12), Ui.dp(12), Ui.dp(12), 0);
        return p;
    }

    private FrameLayout.LayoutParams seasonLp() {
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        p.setMargins(0, Ui.dp(58), 0, 0);
        return p;
    }



    // ================= 头部 =================
    private LinearLayout topBar() {
        // Three parts, left to right: the user chip, a wallet that takes the remaining width, and
        // a fixed round share button.
        LinearLayout b = Ui.row();

        // 左：头像 + 用户名（点击 → 登录）
        LinearLayout user = Ui.row();
        user.setBackground(Ui.round(0xF2FFFFFF, 26));
        user.setPadding(Ui.dp(3), Ui.dp(3), Ui.dp(9), Ui.dp(3));
        user.setElevation(Ui.dp(3));
        tvAvatar = Ui.tv("游", 13, Color.WHITE, true);
        tvAvatar.setGravity(Gravity.CENTER);
        GradientDrawable avatarBg = new GradientDrawable(); avatarBg.setShape(GradientDrawable.OVAL);
        avatarBg.setColor(0xFF6CC49C);
        tvAvatar.setBackground(avatarBg);
        user.addView(tvAvatar, new LinearLayout.LayoutParams(Ui.dp(30), Ui.dp(30)));
        LinearLayout uCol = Ui.col();
        uCol.setPadding(Ui.dp(7), 0, 0, 0);
        tvUser = Ui.tv("游客", 13, 0xFF10251C, true);
        // The name and subtitle are capped at 52dp and end-ellipsized so long names cannot push
        // the wallet out of the row.
        tvUser.setSingleLine(true); tvUser.setEllipsize(TextUtils.TruncateAt.END); tvUser.setMaxWidth(Ui.dp(52));
        tvUserSub = Ui.tv("点击登录", 9, 0xFF7D9188, false);
        tvUserSub.setSingleLine(true); tvUserSub.setEllipsize(TextUtils.TruncateAt.END); tvUserSub.setMaxWidth(Ui.dp(52));
        uCol.addView(tvUser); uCol.addView(tvUserSub);
        user.addView(uCol);
        // Guests get the login card; logged-in users are sent to tab 4 instead (see showLogin).
        user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { showLogin(); }
        });
        b.addView(user);

        // 中：金币 + 余额
        LinearLayout wallet = Ui.row();
        wallet.setBackground(Ui.round(0xE0101A30, 26));
        wallet.setPadding(Ui.dp(4), Ui.dp(3), Ui.dp(8), Ui.dp(3));
        wallet.setElevation(Ui.dp(3));
        // “¥”圆形图标
        TextView coinIcon = Ui.tv("¥", 12, 0xFF8A5A00, true);
        coinIcon.setGravity(Gravity.CENTER);
        GradientDrawable ig = new GradientDrawable(); ig.setShape(GradientDrawable.OVAL);
        ig.setColor(0xFFFFD35C); ig.setStroke(Ui.dp(1), 0xFFFFE9A8);
        coinIcon.setBackground(ig);
        wallet.addView(coinIcon, new LinearLayout.LayoutParams(Ui.dp(20), Ui.dp(20)));
        // 金币区（金币 + “金币”标签）
        tvCoins = Ui.tv("0", 12.5f, 0xFFFFE3A3, true);
        LinearLayout.LayoutParams coinLp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        coinLp.setMargins(Ui.dp(4), 0, 0, 0);
        wallet.addView(tvCoins, coinLp);
        TextView cLbl = Ui.tv("金币", 8, 0xFFFFE3A3, false);
        LinearLayout.LayoutParams ccLp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); ccLp.setMargins(Ui.dp(2), Ui.dp(2), 0, 0);
        wallet.addView(cLbl, ccLp);
        // 分隔
        View div = new View(act); div.setBackgroundColor(0x33FFFFFF);
        LinearLayout.LayoutParams dl = new LinearLayout.LayoutParams(Ui.dp(1), Ui.dp(18));
        dl.setMargins(Ui.dp(6), 0, Ui.dp(6), 0); wallet.addView(div, dl);
        // 余额（¥）+ "余额" 标签
        tvRmb = Ui.tv("¥0.00", 12.5f, 0xFFFFFFFF, true);
        wallet.addView(tvRmb);
        TextView rLbl = Ui.tv("余额", 8, 0xFFD8E0F0, false);
        LinearLayout.LayoutParams rlLp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); rlLp.setMargins(Ui.dp(2), Ui.dp(2), 0, 0);
        wallet.addView(rLbl, rlLp);
        // Width 0 with weight 1 makes the wallet fill whatever the user chip and the 38dp share
        // button leave, minus 8dp on each side.
        LinearLayout.LayoutParams wlLp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f);
        wlLp.setMargins(Ui.dp(8), 0, Ui.dp(8), 0);
        b.addView(wallet, wlLp);

        // 右：分享
        TextView shareB = Ui.tv("分享", 9.5f, 0xFF3C7058, true);
        shareB.setGravity(Gravity.CENTER);
        GradientDrawable sh = new GradientDrawable(); sh.setShape(GradientDrawable.OVAL);
        sh.setColor(0xF2FFFFFF);
        shareB.setBackground(sh);
        shareB.setElevation(Ui.dp(3));
        shareB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { shareGame(); }
        });
        b.addView(shareB, new LinearLayout.LayoutParams(Ui.dp(38), Ui.dp(38)));
        return b;
    }

    // 季节横幅：“当前季节 · 生长中 X 块” + 换季倒计时
    private LinearLayout seasonBar() {
        LinearLayout b = Ui.row();
        b.setBackground(Ui.round(0xB30B1628, 18));
        b.setPadding(Ui.dp(12), Ui.dp(5), Ui.dp(12), Ui.dp(5));
        // Initial text only; tick() rewrites both labels every second from Season and Store.
        tvSeason = Ui.tv("春季 · 生长中 0 块", 11, 0xFFD8FBE9, true);
        b.addView(tvSeason);
        tvCountdown = Ui.tv("换季 00:00:00", 10, 0xFFC9D3EA, false);
        LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        cl.setMargins(Ui.dp(16), 0, 0, 0);
        b.addView(tvCountdown, cl);
        return b;
    }

    private void showLogin() {
        if (Store.get().logged) { act.switchTab(4); return; }
        loginOpen = true;
        loginWrap.setVisibility(View.VISIBLE);
        // The card is rebuilt on every open, which drops anything typed into the fields the last
        // time.
        rebuildLogin();
    }

    private void rebuildLogin() {
        // Clears the previous card so loginWrap only ever holds one.
        loginWrap.removeAllViews();
        LinearLayout card = Ui.col();
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xF7FFFDF8); bg.setCornerRadius(Ui.dp(20));
        card.setBackground(bg);
        card.setPadding(Ui.dp(16), Ui.dp(14), Ui.dp(16), Ui.dp(14));
        card.setElevation(Ui.dp(8));

        TextView logo = Ui.tv("★", 15, 0xFFFFFFFF, true);
        logo.setGravity(Gravity.CENTER);
        GradientDrawable lg = new GradientDrawable(); lg.setShape(GradientDrawable.OVAL);
        lg.setColor(0xFFF3B24A);
        logo.setBackground(lg);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(30), Ui.dp(30));
        lp.gravity = Gravity.CENTER_HORIZONTAL; card.addView(logo, lp);
        TextView title = Ui.tv("一起跑 · 露营营地", 17, 0xFF1B2E24, true);
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); tp.setMargins(0, Ui.dp(7), 0, 0);
        card.addView(title, tp);
        TextView sub = Ui.tv("星星下露营，种菜攒股", 9.5f, 0xFF7D9188, false);
        sub.setGravity(Gravity.CENTER);
        card.addView(sub);

        final EditText eu = new EditText(act);
        eu.setHint("用户名（2~32 个字符）"); eu.setSingleLine(true); eu.setTextSize(12);
        eu.setHintTextColor(0xFF9BAAA3); eu.setTextColor(0xFF1B2E24); eu.setPadding(Ui.dp(11), 0, Ui.dp(11), 0);
        eu.setBackground(Ui.round(0xFFF0F5F2, 12));
        LinearLayout.LayoutParams e1 = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(40));
        e1.setMargins(0, Ui.dp(10), 0, 0); card.addView(eu, e1);
        final EditText ep = new EditText(act);
        ep.setHint("密码（至少 4 位）"); ep.setSingleLine(true); ep.setTextSize(12);
        ep.setHintTextColor(0xFF9BAAA3); ep.setTextColor(0xFF1B2E24); ep.setPadding(Ui.dp(11), 0, Ui.dp(11), 0);
        ep.setBackground(Ui.round(0xFFF0F5F2, 12));
        // The password variation masks characters as they are typed.
        ep.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        LinearLayout.LayoutParams e2 = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(40));
        e2.setMargins(0, Ui.dp(7), 0, 0); card.addView(ep, e2);
        final EditText er = new EditText(act);
        er.setHint("您的推荐人（选填，填 5 位数字 ID）"); er.setSingleLine(true); er.setTextSize(12);
        // Number keyboard only; the value is read as text, trimmed, and sent only when
        // registering.
        er.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        er.setHintTextColor(0xFF9BAAA3); er.setTextColor(0xFF1B2E24); er.setPadding(Ui.dp(11), 0, Ui.dp(11), 0);
        er.setBackground(Ui.round(0xFFF0F5F2, 12));
        LinearLayout.LayoutParams e3 = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(40));
        e3.setMargins(0, Ui.dp(7), 0, 0); card.addView(er, e3);

        LinearLayout row = Ui.row();
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); rp.setMargins(0, Ui.dp(11), 0, 0);
        TextView regB = Ui.button("注册新账号", 0xFFE4F5EC, 0xFF1E7A5B, 12);
        TextView loginB = Ui.button("登录", 0xFFF3A94B, 0xFFFFFFFF, 12);
        regB.setPadding(0, Ui.dp(10), 0, Ui.dp(10));
        loginB.setPadding(0, Ui.dp(10), 0, Ui.dp(10));
        // Register passes the trimmed referrer, while login passes an empty string instead. The
        // password is not trimmed on either path.
        regB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { auth(eu.getText().toString().trim(), ep.getText().toString(), er.getText().toString().trim(), true); }
        });
        loginB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { auth(eu.getText().toString().trim(), ep.getText().toString(), "", false); }
        });
        row.addView(regB, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1); llp.setMargins(Ui.dp(7), 0, 0, 0);
        row.addView(loginB, llp);
        card.addView(row, rp);

        TextView guest = Ui.tv("关闭，先随便逛逛 ›", 10, 0xFF7D9188, false);
        guest.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); gp.setMargins(0, Ui.dp(9), 0, 0);
        // Closing marks the session as a guest, so refresh() shows the guest-mode subtitle instead
        // of the login prompt.
        guest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { guestSkipped = true; loginOpen = false; loginWrap.setVisibility(View.GONE); }
        });
        card.addView(guest, gp);

        loginWrap.addView(card);
    }

    /**
     * Validates on the UI thread, does the network work on a new thread, and posts the outcome
     * back with runOnUiThread.
     */
    private void auth(final String user, final String pass, final String ref, final boolean isReg) {
        // The caller already trimmed the name, so a one-character name such as "a" stops here with
        // a toast and sends no request.
        if (user.length() < 2) { Ui.toast("用户名至少 2 个字符"); return; }
        if (pass.length() < 4) { Ui.toast("密码至少 4 位"); return; }
        Ui.toast(isReg ? "正在注册…" : "正在登录…");
        new Thread(new Runnable() {
            public void run() {
                // Default message, which stays if Api throws because the catch leaves err
                // untouched; an empty err is the success signal.
                String err = "连接服务器失败，请稍后再试";
                try {
                    JSONObject r = isReg ? Api.register(user, pass, ref) : Api.login(user, pass);
                    // A reply without ok=true shows the server's msg, or a generic failure text if
                    // msg is absent.
                    if (!r.optBoolean("ok")) {
                        err = r.optString("msg", "服务器返回失败");
                    } else {
                        Store st = Store.get();
                        // 先保存登录态
                        st.token = r.optString("token"); st.uid = r.optString("uid"); st.userName = user;
                        // lastSyncTs is reset to 0 and replaced below only when the sync reply
                        // carries a positive serverTs.
                        st.logged = true; st.lastSyncTs = 0;
                        // 若返回 data 则套用
                        JSONObject d = r.optJSONObject("data");
                        if (d != null) st.applyJson(d);
                        // Re-set after applyJson so the session from this reply overrides whatever
                        // the applied data wrote to these fields; the sync call below needs this
                        // token.
                        st.userName = user; st.logged = true; st.token = r.optString("token");
                        // Saved before the sync call, so a sync that throws still leaves the
                        // logged-in state stored.
                        st.save();
                        // 上传本地快照并同步，套用服务器数据与订单
                        JSONObject synced = Api.sync(st.token, st.snapshot());
                        JSONObject srv = synced.optJSONObject("data");
                        if (srv != null) st.applyJson(srv);
                        // The same re-assertion is needed after the second applyJson, because the
                        // synced data is applied over the Store again.
                        st.logged = true; st.token = r.optString("token"); st.userName = user;
                        st.mergeOrders(synced.optJSONArray("orders"));
                        if (synced.optLong("serverTs", 0) > 0) st.lastSyncTs = synced.optLong("serverTs");
                        // Reached only when every step succeeds. If sync throws, the catch keeps
                        // the connection message, and the login saved above stays.
                        st.save();
                        err = "";
                    }
                } catch (Exception e) { /* 失败时显示默认的连接失败提示 */ }
                final String msg = err;
                act.runOnUiThread(new Runnable() {
                    public void run() {
                        // An empty message means success: hide the card and refresh so the new
                        // name, avatar and balances appear.
                        if (msg.isEmpty()) {
                            Ui.toast("欢迎，" + user);
                            loginOpen = false;
                            loginWrap.setVisibility(View.GONE);
                            refresh();
                        } else {
                            // A login whose sync failed is still a login: refresh shows it.
                            Ui.toast(msg);
                            refresh();
                        }
                    }
                });
            }
        }).start();
    }

    // ================= 农场交互 =================
    private void openTile(int row, int col, Land b) {
        // A null land means an empty cell. The toast names the grade expected for that row via
        // rowGrade() (for example, row 1 gives grade 4), then the land tab (2) opens.
        if (b == null) {
            int reqGrade = rowGrade(row);
            Ui.toast("这一格还没有" + Land.GRADE_NAME[reqGrade] + "土地，去「土地」页开盲盒或跑步圈地");
            act.switchTab(2);
            return;
        }
        LinearLayout v = Ui.col();
        v.setPadding(Ui.dp(18), Ui.dp(8), Ui.dp(18), Ui.dp(6));
        TextView nm = Ui.tv(b.name(), 16, 0xFFFFFFFF, true);
        nm.setBackground(Ui.round(b.color(), 10));
        nm.setGravity(Gravity.CENTER);
        nm.setPadding(Ui.dp(10), Ui.dp(10), Ui.dp(10), Ui.dp(10));
        v.addView(nm);
        // Counts the plantings whose landId matches this land and shows that count against its
        // plots() capacity.
        int inField = 0;
        for (Planting pl : Store.get().plantings) if (pl.landId.equals(b.id)) inField++;
        v.addView(Ui.tv("属性 " + b.attr + " · 农田 " + inField + "/" + b.plots()
                + " 块 · 本季 " + b.maxVegLevel() + " 级 × 1 颗", 12, 0xFF6E827A, false));
        v.addView(Ui.tv("这块地只在 " + Season.NAME[b.season] + " 的 6 小时窗口内生长蔬菜", 11, 0xFF6E827A, false));
        // 列出该地块上的蔬菜（含生长进度与可领取）
        List<Planting> mine = new ArrayList<Planting>();
        for (Planting pl : Store.get().plantings) if (pl.landId.equals(b.id)) mine.add(pl);
        // An overflowing land gets a red warning, dimmed planting lines and no claim buttons.
        boolean over = Store.get().isOverflow(b);
        if (over) v.addView(Ui.tv("已超出「" + Land.GRADE_NAME[b.grade] + "」6 块上限 · 停耕，本季也不生长", 12, 0xFFD9382C, true));
        // A one-element array lets the claim listeners, which are built before the dialog exists,
        // dismiss it once it is assigned below.
        final AlertDialog[] dref = new AlertDialog[1];
        for (final Planting p : mine) {
            // Integer division truncates, so 9,000,000 ms of growth shows as 2 of 24 hours.
            long hours = p.grownMs(b.season) / 3600000L; // 已生长小时数
            v.addView(Ui.tv("Lv " + p.level + " 蔬菜 · 已生长 " + hours + "/24 小时"
                    + " · " + p.progressPct(b.season) + "%"
                    + (p.ready() ? " · 可收" : ""), 11.5f, over ? 0xFFB07A2B : 0xFF6E827A, false));
            if (!over && p.ready()) {
                TextView cb = Ui.button("领取产出", 0xFF17694B, 0xFFFFFFFF, 11.5f);
                cb.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View vv) {
                        // claim() returns either an error prefixed with '!', shown without the
                        // '!', or the reward text used in the success toast.
                        String r = Store.get().claim(p);
                        if (r.startsWith("!")) { Ui.toast(r.substring(1)); return; }
                        Ui.toast("领取成功：获得 " + r + "，已自动开始下一轮");
                        // On success the dialog closes and the current tab refreshes; on an error
                        // it stays open.
                        if (dref[0] != null) dref[0].dismiss();
                        act.refreshCurrent();
                    }
                });
                v.addView(cb);
            }
        }
        // show() returns the dialog, so dref is set before any claim button can be tapped.
        dref[0] = new AlertDialog.Builder(act)
                .setTitle("土地详情").setView(v).setPositiveButton("去管理", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) { act.switchTab(2); }
                }).setNegativeButton("关闭", null).show();
    }

    // row → 地块等级：第 0/1/2 行为 5/4/3，其余行为 2
    private static int rowGrade(int row) {
        // Rows 0, 1 and 2 map to grades 5, 4 and 3; every other row, from 3 onward, gives 2.
        return (row == 0) ? 5 : row == 1 ? 4 : row == 2 ? 3 : 2;
    }

    /** 分享给好友（系统分享面板） */
    private void shareGame() {
        // Sends plain text with ACTION_SEND through a chooser; if starting it throws, a toast
        // reports that no app can share.
        try {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_TEXT, "我在一起跑跑步圈地当地主，跑 500 米就攒一块地，一起来："
                    + "http://www.game.example/download/app-latest.apk");
            act.startActivity(Intent.createChooser(i, "分享给"));
        } catch (Exception e) { Ui.toast("没有可分享的应用"); }
    }

    // ================= 刷新 =================
    void refresh() {
        Store s = Store.get();
        // Every header value is read fresh from Store, so this can be called after any Store
        // change.
        tvUser.setText(s.logged ? s.userName : "游客");
        if (s.logged) {
            tvUserSub.setText("已登录 · 营地");
            // The avatar shows the first character of the name, so "runner" becomes "r"; an empty
            // name falls back to a fixed placeholder character.
            tvAvatar.setText(s.userName.length() > 0 ? s.userName.substring(0, 1) : "营");
        } else {
            tvUserSub.setText(guestSkipped ? "游客体验中" : "点击登录");
            tvAvatar.setText("游");
        }
        // Groups thousands, so 12345 coins shows as "12,345".
        tvCoins.setText(String.format(Locale.CHINA, "%,d", s.coins));
        int cents = s.wallet.balanceCents;
        // Whole-yuan balances drop the decimals: 12300 cents shows "¥123", 1234567 shows
        // "¥12,345.67", and 5 shows "¥0.05".
        tvRmb.setText(cents % 100 == 0
                ? String.format(Locale.CHINA, "¥%,d", cents / 100)
                : String.format(Locale.CHINA, "¥%,.2f", cents / 100.0));
        // A logged-in session always clears the open flag, so the card is visible only for a guest
        // who opened it.
        if (s.logged) loginOpen = false;
        loginWrap.setVisibility((loginOpen && !s.logged) ? View.VISIBLE : View.GONE);
        // Updates the season banner at once instead of waiting for the next one-second tick.
        tick();
    }

    void tick() {
        long now = System.currentTimeMillis();
        // A season index taken from wall-clock time; it indexes Season.NAME and is compared with
        // each land's season.
        int season = Season.current(now);
        Store s = Store.get();
        int cnt = 0;
        // Only owned lands whose season matches the current one count as growing; a count of zero
        // shows the no-growth text.
        for (Land b : s.myLands()) if (b.season == season) cnt++;
        String growing = cnt > 0 ? ("生长中 " + cnt + " 块") : "本季暂无生长";
        tvSeason.setText(Season.NAME[season] + " · " + growing);
        // Time left until the next season change, formatted by Season.hhmmss.
        tvCountdown.setText("换季 " + Season.hhmmss(Season.msToNext(now)));
    }

    void onShow(boolean v) {
        // Only the farm canvas is told about visibility here; the tick loop checks root's
        // visibility itself.
        farm.setActive(v);
    }
}
