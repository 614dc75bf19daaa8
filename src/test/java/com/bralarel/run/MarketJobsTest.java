/*
 * These tests drive the app's screens against the stub GameServer. They list a land and a
 * vegetable with a 10000-cent deposit each and unlist the land, which refunds that deposit. They
 * also refresh, filter, search and buy another account's listing, and check every balance on the
 * server's Account objects. The last test calls Store directly to show that a price under one yuan
 * is refused before any request.
 */
package com.bralarel.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import stub.GameServer;

/** Jobs 13 (sell with the ¥100 deposit, 下架) and 14 (market: refresh, filters, search, buy). */
public class MarketJobsTest extends AppHarness {

    @Test public void listALandAndAVegetableWithTheDepositThenUnlist() throws Exception {
        launch();
        GameServer.Account a = server.addAccount("seller", "pass1234");
        // 30000 cents covers both deposits: 30000 goes to 20000 after the land and to 10000 after
        // the vegetable.
        a.balanceCents = 30000;
        String landId = a.addLand(2, 1, 1, 50).getString("id");
        loginAs("seller");
        click("土地");
        click("上架售卖 · 押金 ¥100");
        // 0.5 yuan is under the one-yuan floor, so the listing is refused and the balance stays at
        // 30000.
        type("例如 199", "0.5");
        click("支付押金并上架");
        assertEquals("挂牌价最低 1 元", toast());
        assertEquals(30000, a.balanceCents);

        click("上架售卖 · 押金 ¥100");
        type("例如 199", "199");
        click("支付押金并上架");
        assertEquals("已上架交易行，押金 ¥100 已支付", toast());
        String t = screenText();
        assertTrue(t, t.contains("已在交易行出售 · 1") && t.contains("挂牌 ¥199.00 · 押金已付 ¥100"));
        assertEquals(20000, a.balanceCents);
        click("交易行");
        assertTrue(screenText().contains("优秀·春地"));

        // This gives the seller one level-1 vegetable. sync pulls it into the app before it is
        // listed, and listing removes it from the server's stock.
        a.vegs.put(1, 1);
        click("土地");
        sync();
        click("上架售卖 · 押金 ¥100");
        type("例如 50", "20");
        click("支付押金并上架");
        assertEquals("已上架交易行", toast());
        assertEquals(10000, a.balanceCents);
        assertNull(a.vegs.get(1));
        click("交易行");
        assertTrue(screenText().contains("1 级蔬菜"));

        // Only the land is unlisted. Its deposit comes back (10000 to 20000), its status returns
        // to 1 and it stays this account's land, while the vegetable listing stays on the market.
        clickIn("优秀·春地", "下架（退押金）");
        click("确认下架");
        assertEquals("已下架，押金已退回", toast());
        assertEquals(20000, a.balanceCents);
        assertEquals(1, server.account("seller").lands.get(0).getInt("status"));
        assertEquals(landId, Store.get().myLands().get(0).id);
        t = screenText();
        assertFalse(t, t.contains("优秀·春地"));
        assertTrue(t, t.contains("1 级蔬菜"));
        click("土地");
        assertFalse(screenText().contains("已在交易行出售"));
    }

    @Test public void refreshFilterSearchAndBuyAnotherAccountsListing() throws Exception {
        launch();
        GameServer.Account b = loginAs("buyer");
        b.balanceCents = 1000;
        GameServer.Account s = server.addAccount("seller", "pass1234");
        s.balanceCents = 10000;
        // The seller lists directly through server calls, the land at 5000 cents and a level-2
        // vegetable at 300 cents. The buyer's app therefore sees nothing until it refreshes.
        String landId = s.addLand(3, 1, 2, 60).getString("id");
        s.vegs.put(2, 1);
        String tok = server.call("login", null, new JSONObject().put("user", "seller").put("pass", "pass1234")).getString("token");
        assertTrue(server.call("list_land", tok, new JSONObject().put("id", landId).put("priceCents", 5000)).getBoolean("ok"));
        assertTrue(server.call("list_veg", tok, new JSONObject().put("level", 2).put("priceCents", 300)).getBoolean("ok"));

        click("交易行");
        assertFalse(screenText().contains("稀有·夏地"));
        click("刷新全服挂牌");
        waitToast("已刷新 2 条挂牌");
        String t = screenText();
        assertTrue(t, t.contains("稀有·夏地") && t.contains("2 级蔬菜") && t.contains("筛选后 2 条"));
        // The grade filter leaves only the land. Adding winter gives 0 results and summer gives 1.
        // After both filters go back to all, searching for the vegetable label matches only the
        // vegetable, and "SELLER" in capitals matches both listings by their seller.
        click("稀有");
        t = screenText();
        assertTrue(t, t.contains("稀有·夏地") && !t.contains("2 级蔬菜") && t.contains("筛选后 1 条"));
        click("冬");
        assertTrue(screenText().contains("筛选后 0 条"));
        click("夏");
        assertTrue(screenText().contains("筛选后 1 条"));
        clickIn("品级", "全部");
        clickIn("季节", "全部");
        type("搜索土地", "蔬菜");
        t = screenText();
        assertTrue(t, t.contains("2 级蔬菜") && !t.contains("稀有·夏地") && t.contains("筛选后 1 条"));
        type("搜索土地", "SELLER");
        assertTrue(screenText().contains("筛选后 2 条"));

        // At 1000 cents the 5000-cent price is refused and nothing moves. At 6000 the purchase
        // goes through and leaves 1000.
        clickIn("稀有·夏地", "购买");
        click("用钱包余额支付");
        waitToast("余额不足");
        assertEquals(1000, b.balanceCents);

        b.balanceCents = 6000;
        clickIn("稀有·夏地", "购买");
        click("用钱包余额支付");
        waitToast("购买成功：稀有·夏地");
        assertEquals(1000, b.balanceCents);
        // The seller's expected balance is written as a sum, with 4500 as its middle part against
        // the 5000-cent price.
        assertEquals(0 + 4500 + 10000, s.balanceCents);
        assertTrue(s.lands.isEmpty());
        assertEquals(landId, b.lands.get(0).getString("id"));
        assertFalse(screenText().contains("稀有·夏地"));
        click("土地");
        t = screenText();
        // The bought land keeps its attribute of 60 in the buyer's land tab.
        assertTrue(t, t.contains("稀有·夏地") && t.contains("属性 60"));
    }

    /** Store refuses a price under ¥1 before any request (a request would fail on the unknown token instead). */
    @Test public void priceFloorBeforeAnyRequest() {
        Store st = Store.get();
        // The token is one the server does not know. 99 cents therefore fails on the floor check
        // for both land and vegetable, while 100 passes it and fails only at the request.
        st.logged = true; st.token = "unknown";
        Land l = new Land(); l.id = "L1"; l.grade = 2; l.status = 1;
        assertNull(st.listLand(l, 99, "余额"));
        assertEquals("价格至少 1 元", st.lastError);
        st.lastError = "";
        assertNull(st.listVeg(1, 99, "余额"));
        assertEquals("价格至少 1 元", st.lastError);
        assertNull(st.listLand(l, 100, "余额"));
        assertEquals("请先登录", st.lastError);
    }
}
