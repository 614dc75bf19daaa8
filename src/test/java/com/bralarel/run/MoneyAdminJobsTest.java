/*
 * These tests cover the wallet through the screens: a recharge, a withdrawal, a conversion into
 * coins and the transaction list. An admin approves or rejects each order through direct server
 * calls in between. They also check Store's withdrawal rule and the order status texts, the rank
 * list built from reported runs, and the in-app admin console, which reviews orders and shows logs
 * and risk.
 */
package com.bralarel.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AdapterView;

import org.json.JSONObject;
import org.junit.Test;

import stub.GameServer;

/** Jobs 15 (money), 16 (rank) and 17 (admin review). */
public class MoneyAdminJobsTest extends AppHarness {

    /** Picks the entry showing the text in a dialog's item list. */
    private void clickItem(String text) {
        // A dialog list entry reacts to performItemClick on the AdapterView, not to a click on its
        // text. The loop therefore climbs from the text's view to the list's direct child and
        // passes that child's position and id. idle lets the resulting screen changes run.
        View v = find(text);
        assertNotNull("no item " + text + " in:\n" + screenText(), v);
        while (!(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
        AdapterView<?> list = (AdapterView<?>) v.getParent();
        int pos = list.getPositionForView(v);
        list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
        idle();
    }

    private String adminToken() throws Exception {
        // Logs in as the admin on the server, so tests can review orders outside the app as a
        // reviewer would.
        return server.call("admin_login", null, new JSONObject().put("user", "admin").put("pass", "admin123")).getString("token");
    }

    /**
     * Reads the most recent order while holding the server object's monitor.
     */
    private JSONObject lastOrder() { synchronized (server) { return server.orders.get(server.orders.size() - 1); } }

    @Test public void rechargeWithdrawConvertAndTheTransactionList() throws Exception {
        launch();
        GameServer.Account a = loginAs("payer");
        click("充值人民币");
        click("10 元 · 到账 1000 金币");
        clickItem("微信支付");
        assertTrue(screenText().contains("用微信扫描上方收款码"));
        click("提交审核");
        waitToast("已提交，审核中");
        // The submission reaches the server in the background, so the test waits for the order to
        // arrive there.
        waitUntil(() -> server.orders.size() == 1);
        String t = screenText();
        assertTrue(t, t.contains("充值 ¥10.00 · 1000 金币\n微信") && t.contains("审核中"));
        server.call("admin_review", adminToken(), new JSONObject().put("id", lastOrder().getString("id")).put("approve", 1).put("note", ""));
        click("刷新");
        waitToast("订单状态已更新");
        t = screenText();
        // Approving the 10-yuan recharge credits 1000 cents, shown as ¥10.00 once the refresh
        // pulls the new status.
        assertTrue(t, t.contains("我的钱包（人民币余额）\n¥10.00") && t.contains("审核成功 · 已到账"));

        click("提现");
        clickItem("微信");
        click("提交审核");
        assertEquals("请输入提现金额", toast());
        click("提现");
        clickItem("微信");
        type("提现金额", "5");
        click("提交审核");
        assertEquals("提现申请已提交，审核中…", toast());
        // A withdrawal takes the amount out of the wallet when it is submitted: ¥10.00 goes to
        // ¥5.00, and the server holds 500 cents before any review.
        assertTrue(screenText().contains("我的钱包（人民币余额）\n¥5.00"));
        waitUntil(() -> server.orders.size() == 2);
        assertEquals(500, a.balanceCents);
        // Rejecting the withdrawal with a note refunds the 5 yuan, bringing the balance back to
        // ¥10.00, and shows the note with the failed status.
        server.call("admin_review", adminToken(), new JSONObject().put("id", lastOrder().getString("id")).put("approve", 0).put("note", "账户不符"));
        click("刷新");
        waitToast("订单状态已更新");
        t = screenText();
        assertTrue(t, t.contains("我的钱包（人民币余额）\n¥10.00") && t.contains("提现 ¥5.00\n微信") && t.contains("账户不符\n审核失败 · 未发放"));

        click("余额兑换金币（1 元 = 100 金币）");
        type("兑换金额", "2");
        click("确认兑换");
        assertEquals("已兑换 200 金币", toast());
        assertEquals(200, a.coins);
        t = screenText();
        assertTrue(t, t.contains("我的钱包（人民币余额）\n¥8.00") && t.contains("200 枚"));
        // Income of ¥15 is the 10-yuan recharge plus the 5-yuan refund. Spending of ¥7 is the
        // 5-yuan withdrawal plus the 2-yuan conversion, which also leaves ¥8.00 and 200 coins.
        assertTrue(t, t.contains("¥15.00\n累计收入\n¥7.00\n累计支出"));
        t = t.substring(t.indexOf("交易明细"));
        assertTrue(t, t.contains("兑换\n余额兑换金币\n-¥2.00") && t.contains("提现未通过，退回\n+¥5.00")
                && t.contains("-¥5.00") && t.contains("充值\n充值到账") && t.contains("+¥10.00"));
    }

    /** A withdrawal above the balance is refused before any change; Order labels by kind and status. */
    @Test public void withdrawRuleAndOrderStatusTexts() {
        Store st = Store.get();
        st.wallet.balanceCents = 500;
        // Both 501 cents over a 500 balance and 0 return null, and neither an order nor a
        // transaction is recorded. Exactly 500 is accepted and empties the balance.
        assertNull(st.submitWithdraw(501, "微信"));
        assertNull(st.submitWithdraw(0, "微信"));
        assertEquals(500, st.wallet.balanceCents);
        assertTrue(st.orders.isEmpty() && st.txns.isEmpty());
        Order o = st.submitWithdraw(500, "微信");
        assertEquals(0, st.wallet.balanceCents);
        assertEquals("审核中", o.statusText());
        o.status = Order.ST_OK;
        // A successful status reads differently for a withdrawal and a recharge, so changing the
        // kind changes the text.
        assertEquals("审核成功 · 已打款", o.statusText());
        o.kind = Order.KIND_RECHARGE;
        assertEquals("审核成功 · 已到账", o.statusText());
        o.status = Order.ST_FAIL;
        assertEquals("审核失败 · 未发放", o.statusText());
    }

    @Test public void rankListsRunnersByMetresWithMyPlace() {
        launch();
        GameServer.Account fast = server.addAccount("fast", "pass1234");
        fast.totalMeters = 3200; fast.todayMeters = 700;
        loginAs("slow");
        // two runs, told apart by their start: each report counts from its own run's last one
        Store st = Store.get();
        // 0.0045 degrees of latitude is about 500 m. The three reports add 0.5, then 0.5, then the
        // 0.5 km that the second run grew, for 1.5 km in all, between fast's 3.2 km and idle's 0.
        st.reportRun(0.5, "[[30.0,120.0],[30.0045,120.0]]", 0, 30.0045, 120.0);
        st.reportRun(0.5, "[[30.1,120.1],[30.1045,120.1]]", 0, 30.1045, 120.1);
        st.reportRun(1.0, "[[30.1,120.1],[30.109,120.1]]", 0, 30.109, 120.1);
        server.addAccount("idle", "pass1234");
        click("查看");
        waitUntil(() -> screenText().contains("按累计跑步里程排名"));
        String t = screenText();
        t = t.substring(t.indexOf("按累计跑步里程排名"));
        assertTrue(t, t.contains("我的排名  #2\n累计 1.5 km · 今日 1.5 km"));
        assertTrue(t, t.contains("1\nfast\n今日 700 m\n3.2 km\n2\nslow\n今日 1.5 km\n1.5 km\n3\nidle\n今日 0 m\n0 m"));
    }

    @Test public void adminReviewsOrdersAndSeesLogsAuditAndRisk() throws Exception {
        launch();
        GameServer.Account u = server.addAccount("risky", "pass1234");
        u.balanceCents = 5000;
        String tok = server.call("login", null, new JSONObject().put("user", "risky").put("pass", "pass1234")).getString("token");
        long now = System.currentTimeMillis();
        // The user, holding 5000 cents, submits a 1000-cent recharge and a 3000-cent withdrawal
        // straight to the server, so the admin has two orders waiting.
        server.call("order_submit", tok, new JSONObject().put("id", "R1").put("kind", 1).put("amountCents", 1000).put("coins", 1000).put("method", "微信").put("ts", now));
        server.call("order_submit", tok, new JSONObject().put("id", "W1").put("kind", 2).put("amountCents", 3000).put("method", "支付宝").put("ts", now + 1));
        click("我的");
        click("后台管理员登录");
        type("管理员账号", "admin");
        type("管理员密码", "wrong");
        click("登录");
        waitToast("管理员账号或密码错误");
        // A wrong password leaves Store.adminToken empty.
        assertEquals("", Store.get().adminToken);

        click("后台管理员登录");
        type("管理员账号", "admin");
        type("管理员密码", "admin123");
        click("登录");
        waitToast("管理员登录成功");
        waitUntil(() -> screenText().contains("待审核订单"));
        String t = screenText();
        assertTrue(t, t.contains("充值 ¥10.00\n用户名：risky ｜ 微信 · 到账 1000 金币\n订单号 R1") && t.contains("提现 ¥30.00\n用户名：risky ｜ 支付宝\n订单号 W1"));
        clickIn("提现 ¥30.00", "审核通过");
        waitToast("已审核通过");
        waitUntil(() -> screenText().contains("支付宝 · 提现 ¥30.00 · risky · 通过"));
        clickIn("充值 ¥10.00", "审核失败");
        type("失败原因", "未收到款");
        click("确认");
        waitToast("已标记为审核失败");
        waitUntil(() -> screenText().contains("微信 · 充值 ¥10.00 · risky · 失败"));
        t = screenText();
        assertTrue(t, t.contains("暂无待审核订单") && t.contains("⚠ risky · 风险分 30 · 建议人工复核"));
        assertTrue(t, t.contains("uid admin · admin_review · ok") && t.contains("uid " + u.uid + " · order_submit · ok"));
        assertEquals("未收到款", server.orders.get(0).getString("note"));
        // Only the approved withdrawal changes the balance: 5000 - 3000 = 2000. The rejected
        // recharge adds nothing and keeps its note on the server.
        assertEquals(2000, u.balanceCents);

        click("退出管理员");
        // Logging out of admin clears the token, so the login dialog asks for the account again.
        assertEquals("", Store.get().adminToken);
        click("后台管理员登录");
        assertTrue(screenText().contains("管理员账号："));
    }
}
