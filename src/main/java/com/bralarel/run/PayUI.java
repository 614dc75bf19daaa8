/*
 * Builds the money dialogs: recharge, withdraw and balance-to-coin conversion. Recharge is a chain
 * tierDialog → methodDialog → qrDialog, each step passing amount, coins and channel forward;
 * withdraw is withdrawDialog → withdrawAmount. Both end by creating an Order in Store, calling
 * onChanged so the caller redraws, and then pushOrder, which sends the order from a background
 * thread and reports only failures. The local order exists before the server sees it.
 */
package com.bralarel.run;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** 充值 / 提现对话框：档位选择、扫码支付、提现用户名、余额兑换金币。 */
public class PayUI {
    // 充值档位：{充值金额(分), 到账金币}。结算：1 元 = 100 金币。
    public static final int[][] TIERS = {
            {1000, 1000}, {5000, 5000}, {10000, 10000}, {50000, 50000}, {100000, 100000},
    };

    /** 选择充值档位（先登录）。 */
    public static void tierDialog(final MainActivity act, final Runnable onChanged) {
        // Recharge needs a login because the order is tied to the account for review.
        final Store st = Store.get();
        if (!st.logged) { Ui.toast("请先注册/登录再充值（充值要绑定账号审核）"); return; }
        LinearLayout box = Ui.col();
        box.setPadding(Ui.dp(16), Ui.dp(8), Ui.dp(16), Ui.dp(4));
        box.addView(Ui.tv("1 元 = 100 金币，选择充值档位：", 12, 0xFF6E827A, false));
        // The dialog is created before the tier buttons so each click handler can dismiss it.
        final AlertDialog dlg = new AlertDialog.Builder(act).setTitle("选择充值档位").setView(box)
                .setNegativeButton("取消", null).create();
        for (final int[] t : TIERS) {
            // Integer division on cents gives whole yuan, e.g. 5000 → "50 元"; all tiers are whole
            // yuan.
            TextView b = Ui.button(t[0] / 100 + " 元 · 到账 " + t[1] + " 金币", 0xFFE9F6F0,
                    0xFF17694B, 14);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            lp.setMargins(0, Ui.dp(6), 0, 0);
            b.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dlg.dismiss();
                    methodDialog(act, t[0], t[1], onChanged);
                }
            });
            box.addView(b, lp);
        }
        dlg.show();
    }

    private static void methodDialog(final MainActivity act, final int cents, final int coins,
                                     final Runnable onChanged) {
        new AlertDialog.Builder(act).setTitle("选择支付方式 · " + Ui.money(cents))
                .setItems(new CharSequence[]{"微信支付", "支付宝"},
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int which) {
                                // Index 0 is WeChat, anything else Alipay; the label picks the QR
                                // image in qrDialog and becomes Order.method.
                                qrDialog(act, cents, coins, which == 0 ? "微信" : "支付宝", onChanged);
                            }
                        })
                .setNegativeButton("取消", null).show();
    }

    /** 显示所选渠道的收款码，支付后提交充值工单。 */
    private static void qrDialog(final MainActivity act, final int cents, final int coins,
                                 final String method, final Runnable onChanged) {
        final Store st = Store.get();
        ScrollView scroll = new ScrollView(act);
        LinearLayout box = Ui.col();
        box.setPadding(Ui.dp(14), Ui.dp(10), Ui.dp(14), Ui.dp(6));
        LinearLayout head = Ui.row();
        head.addView(Ui.tv("充值用户名：", 12, 0xFF6E827A, false));
        head.addView(Ui.tv(st.userName, 15, 0xFF10251C, true));
        box.addView(head);
        TextView amt = Ui.tv("充值金额：" + Ui.money(cents) + "　到账 " + coins + " 金币",
                13, 0xFF10251C, true);
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        alp.setMargins(0, Ui.dp(4), 0, Ui.dp(8));
        box.addView(amt, alp);

        // 按渠道加载资源包里的收款码图片（到账仍由管理端审核后发放）
        ImageView qr = new ImageView(act);
        qr.setAdjustViewBounds(true);
        qr.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // getIdentifier returns 0 when no drawable has that name, in which case the image stays
        // empty rather than failing.
        int resId = act.getResources().getIdentifier(
                method.equals("微信") ? "qr_wechat" : "qr_alipay", "drawable", act.getPackageName());
        if (resId != 0) qr.setImageBitmap(BitmapFactory.decodeResource(act.getResources(), resId));
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(300));
        ilp.setMargins(0, 0, 0, Ui.dp(8));
        box.addView(qr, ilp);
        box.addView(Ui.tv("① 用" + method + "扫描上方收款码，支付 " + Ui.money(cents) + "；"
                + "② 支付成功后点击下方【提交审核】；"
                + "③ 管理员审核通过后，对应人民币余额与金币才会到账。", 11, 0xFF6E827A, false));
        scroll.addView(box);

        new AlertDialog.Builder(act).setTitle(method + "扫码充值 · " + Ui.money(cents)).setView(scroll)
                .setPositiveButton("提交审核", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        // The order is stored locally first, so the list refreshed by onChanged
                        // already shows it even if the upload below fails.
                        Order o = Store.get().submitRecharge(cents, coins, method);
                        Ui.toast("已提交，审核中…");
                        if (onChanged != null) onChanged.run();
                        pushOrder(act, o, onChanged);
                    }
                })
                .setNegativeButton("取消", null).show();
    }

    /** 提现：选渠道 → 输入提现人民币金额。 */
    public static void withdrawDialog(final MainActivity act, final Runnable onChanged) {
        final Store st = Store.get();
        if (!st.logged) { Ui.toast("请先登录再提现"); return; }
        new AlertDialog.Builder(act).setTitle("提现到哪个渠道")
                .setItems(new CharSequence[]{"微信", "支付宝"},
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int which) {
                                withdrawAmount(act, which == 0 ? "微信" : "支付宝", onChanged);
                            }
                        })
                .setNegativeButton("取消", null).show();
    }

    /**
     * Amount is typed in yuan and converted to cents on confirm; the hint shows the current
     * balance.
     */
    private static void withdrawAmount(final MainActivity act, final String method,
                                       final Runnable onChanged) {
        final Store st = Store.get();
        final EditText et = new EditText(act);
        et.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        et.setHint("提现金额（元），余额 ¥" + st.wallet.yuan(st.wallet.balanceCents));
        new AlertDialog.Builder(act).setTitle("提现到" + method + " · 用户名 " + st.userName)
                .setView(et)
                .setPositiveButton("提交审核", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        int cents = 0;
                        // Rounding, not truncating, is needed because 12.34 * 100 is 1233.9999… in
                        // double, which a cast would turn into 1233 instead of 1234.
                        try { cents = (int) Math.round(
                                Double.parseDouble(et.getText().toString().trim()) * 100); }
                        catch (Exception ignored) {}
                        // Empty or unparsable input leaves cents at 0, so it is caught here
                        // together with zero and negative amounts.
                        if (cents <= 0) { Ui.toast("请输入提现金额"); return; }
                        Order o = Store.get().submitWithdraw(cents, method);
                        // A null order means submitWithdraw refused the amount; nothing is sent to
                        // the server then.
                        if (o == null) { Ui.toast("超过可提现余额"); return; }
                        Ui.toast("提现申请已提交，审核中…");
                        if (onChanged != null) onChanged.run();
                        pushOrder(act, o, onChanged);
                    }
                })
                .setNegativeButton("取消", null).show();
    }

    /** 余额兑换金币。 */
    public static void convertDialog(final MainActivity a, final Runnable onChanged) {
        final Store st = Store.get();
        final EditText et = new EditText(a);
        et.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        et.setHint("兑换金额（元），余额 ¥" + st.wallet.yuan(st.wallet.balanceCents));
        new AlertDialog.Builder(a).setTitle("余额兑换金币")
                .setMessage("1 元 = 100 金币，兑换后金币可用于开土地盲盒。").setView(et)
                .setPositiveButton("确认兑换", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        int cents = 0;
                        // Same yuan-to-cents rounding as withdrawAmount; bad input gives 0, and
                        // convertCoins is left to reject it.
                        try { cents = (int) Math.round(
                                Double.parseDouble(et.getText().toString().trim()) * 100); }
                        catch (Exception ignored) {}
                        // An empty string means success. At 1 yuan = 100 coins one cent equals one
                        // coin, so cents is also the coin count shown, e.g. 2.5 → 250.
                        String err = st.convertCoins(cents);
                        Ui.toast(err.isEmpty() ? "已兑换 " + cents + " 金币" : err);
                        // Runs after failures too, so the screen always redraws.
                        if (onChanged != null) onChanged.run();
                    }
                })
                .setNegativeButton("取消", null).show();
    }

    /** 后台提交工单到后端（离线不影响本地展示）。 */
    private static void pushOrder(final MainActivity act, final Order o, final Runnable onChanged) {
        final Store st = Store.get();
        // Without a login token the order stays local only.
        if (!st.logged || st.token.isEmpty()) return;
        new Thread(new Runnable() { public void run() {
            try {
                JSONObject r = Api.submitOrder(st.token, o);
                // The server reply counts as success only when "ok" is true; otherwise its "msg",
                // or a default text, is shown.
                String err = r.optBoolean("ok") ? "" : r.optString("msg", "提交到服务器失败");
                // Toasts are posted back to the main thread because this runs on the worker
                // thread.
                if (!err.isEmpty()) act.runOnUiThread(new Runnable() { public void run() { Ui.toast(err); } });
            } catch (Exception e) {
                act.runOnUiThread(new Runnable() { public void run() {
                    Ui.toast("网络异常，稍后刷新订单可重新提交"); } });
            }
        } }).start();
    }
}
