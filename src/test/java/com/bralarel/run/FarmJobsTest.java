package com.bralarel.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stub.GameServer;

/** Jobs 5, 8–12: vegetables, boxes, recycling, planting and rewards; then the rules they rest on. */
public class FarmJobsTest extends AppHarness {

    private JSONObject land(GameServer.Account a, String id) {
        for (JSONObject l : a.lands) if (l.optString("id").equals(id)) return l;
        return null;
    }

    private void tapUpgradeFloat() {
        UpgradeFloat f = act.home.upFloat;
        f.draw(new Canvas(Bitmap.createBitmap(f.getWidth(), f.getHeight(), Bitmap.Config.ARGB_8888)));
        tap(f, f.getWidth() / 2f, Ui.dp(271));
    }

    /** Job 5: the vegetable card's 升级 and the home upgrade float each turn a level-1 vegetable into level 2; too few coins is refused. */
    @Test public void upgradesVegetablesFromCardAndFloat() {
        GameServer.Account a = server.addAccount("erin", "pass1234");
        a.coins = 40000;
        a.vegs.put(1, 2);
        launch();
        loginAs("erin");
        click("土地");
        click("升级 1→2 · 2万金币");
        assertEquals("升级成功！获得 1 颗 2 级蔬菜", toast());
        assertEquals(20000, a.coins);
        assertEquals(1, (int) a.vegs.get(1));
        assertEquals(1, (int) a.vegs.get(2));
        assertTrue(screenText().contains("2 级蔬菜"));

        click("家园");
        tapUpgradeFloat();
        assertEquals("升级成功！获得 1 颗 2 级蔬菜", toast());
        assertEquals(0, a.coins);
        assertNull(a.vegs.get(1));
        assertEquals(2, (int) a.vegs.get(2));

        a.vegs.put(1, 1);
        a.coins = 20000;
        sync();
        a.coins = 5;   // spent elsewhere: the app still shows 20000
        tapUpgradeFloat();
        assertEquals("金币不足", toast());
        assertEquals(1, (int) a.vegs.get(1));
        assertEquals(5, a.coins);
    }

    /** Job 8: a box for 100 coins; with 50 left the 金币不足 dialog shows. */
    @Test public void buysABoxWithCoins() {
        GameServer.Account a = server.addAccount("finn", "pass1234");
        a.coins = 150;
        launch();
        loginAs("finn");
        click("土地");
        click("花 100 金币买一块");
        assertTrue(toast(), toast().endsWith("土地盲盒」，可在下方开启"));
        assertEquals(50, a.coins);
        assertEquals(1, a.lands.size());
        assertTrue(a.lands.get(0).optBoolean("paid"));
        assertTrue(screenText().contains("待开启盲盒 · 1"));
        click("金币不足");
        assertTrue(screenText().contains("买一块盲盒要 100 金币"));
        assertEquals(1, a.lands.size());
    }

    /** Job 9: the chest dialog opens two boxes in turn and names the land each became. */
    @Test public void opensTwoBoxesInTurn() {
        GameServer.Account a = server.addAccount("gwen", "pass1234");
        server.random = new Random(1);
        String first = a.addLand(0, 0, 1, 0).optString("id"), second = a.addLand(0, 0, 3, 0).optString("id");
        launch();
        loginAs("gwen");
        click("土地");
        assertTrue(screenText().contains("待开启盲盒 · 2"));
        click("开启宝箱");
        boolean firstOpened = land(a, first).optInt("status") == 1;
        assertTrue(firstOpened != (land(a, second).optInt("status") == 1));
        Land one = Land.from(land(a, firstOpened ? first : second));
        assertTrue(screenText(), screenText().contains("恭喜获得\n" + one.name() + " · 属性 " + one.attr));
        click("收下");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        Land two = Land.from(land(a, firstOpened ? second : first));
        assertEquals(1, two.status);
        assertTrue(screenText(), screenText().contains("恭喜获得\n" + two.name() + " · 属性 " + two.attr));
        click("收下");
        assertEquals("全部盲盒已开启", toast());
        String s = screenText();
        assertFalse(s, s.contains("收下"));
        assertTrue(s, s.contains("已开启的土地 · 2") && s.contains(one.name()) && s.contains(two.name()));
    }

    /** Job 9: leaving the chest dialog with back still hands on to the lands page, which shows the opened land. */
    @Test public void backingOutOfTheChestDialogRefreshesTheLands() {
        server.addAccount("hana", "pass1234").addLand(0, 0, 2, 0);
        launch();
        loginAs("hana");
        click("土地");
        click("开启宝箱");
        ShadowDialog.getLatestDialog().onBackPressed();
        idle();
        assertTrue(screenText(), screenText().contains("已开启的土地 · 1"));
    }

    /** Job 10: recycle from a land's card, from the rewards by grade, and 一键回收 of the 普通 lands under 90 in one batch. */
    @Test public void recyclesLandsOneByCardByGradeAndInBatch() {
        GameServer.Account a = server.addAccount("hana", "pass1234");
        List<String> low = new ArrayList<>();
        for (int attr : new int[]{50, 60, 70}) low.add(a.addLand(1, 1, 1, attr).optString("id"));
        String high = a.addLand(1, 1, 1, 95).optString("id"), rare = a.addLand(3, 1, 2, 40).optString("id");
        launch();
        loginAs("hana");
        click("土地");
        clickIn("属性 95", "回收 +1 金币");
        click("确认回收");
        assertEquals("已回收，获得 1 金币", toast());
        assertEquals(3, land(a, high).optInt("status"));
        assertEquals(1, a.coins);

        click("奖品兑换");
        clickIn("稀有级土地 ×1 → 1000 金币", "回收");
        click("确认回收");
        assertEquals("已回收「稀有·夏地」，+1000 金币", toast());
        assertEquals(3, land(a, rare).optInt("status"));
        assertEquals(1001, a.coins);
        click("关闭");

        click("一键回收属性低于90");
        assertTrue(screenText().contains("共 3 块"));
        click("确认回收");
        waitToast("已回收 3 块普通土地，获得 3 金币");
        idle();
        assertFalse(screenText().contains("正在逐块回收"));
        for (String id : low) assertEquals(3, land(a, id).optInt("status"));
        assertEquals(1004, a.coins);
        assertTrue(screenText().contains("已开启的土地 · 0"));
    }

    private static final Pattern CLOCK = Pattern.compile("(\\d{2,}):(\\d{2}):(\\d{2})");

    /** Job 11: plant on an 优秀 land and see the card count down; 领取 a ready planting for vegetables. */
    @Test public void plantsCountsDownAndClaims() {
        GameServer.Account a = server.addAccount("ivan", "pass1234");
        int season = Season.current(System.currentTimeMillis());
        String fresh = a.addLand(2, 1, season, 11).optString("id");
        launch();
        loginAs("ivan");
        click("土地");
        clickIn("属性 11", "开垦农田种菜");
        click("开始种植 · 1 级（不消耗）");
        assertTrue(toast(), toast().startsWith("已播种 1 级蔬菜"));
        click("关闭");
        assertEquals(1, a.plantings.size());
        JSONObject p = a.plantings.get(0);
        assertEquals(fresh, p.optString("landId"));
        assertTrue(screenText().contains("正在种的农田 · 1 块"));
        Matcher m = CLOCK.matcher(screenText());
        assertTrue(screenText(), m.find());
        long shown = Long.parseLong(m.group(1)) * 3600 + Long.parseLong(m.group(2)) * 60 + Long.parseLong(m.group(3));
        long left = (Season.readyAtFor(p.optLong("plantedAt"), season) - System.currentTimeMillis()) / 1000;
        assertTrue(shown + " vs " + left, shown > 0 && Math.abs(shown - left) <= 5);

        String old = a.addLand(2, 1, season % 4 + 1, 22).optString("id");
        a.addPlanting(old, 3, System.currentTimeMillis() - 10 * 86400000L);
        server.random = new Random() { @Override public double nextDouble() { return 0; } };
        sync();
        assertTrue(screenText().contains("产出已就绪 · 点「领取」"));
        click("领取产出");
        assertEquals("领取成功：获得 1 级蔬菜 ×4，3 级蔬菜 ×1，已自动开始下一轮", toast());
        assertEquals(4, (int) a.vegs.get(1));
        assertEquals(1, (int) a.vegs.get(3));
        assertTrue(a.plantings.get(1).optLong("plantedAt") > System.currentTimeMillis() - 60000);
        String s = screenText();
        assertTrue(s, s.contains("1 级蔬菜") && s.contains("× 4") && s.contains("3 级蔬菜") && !s.contains("产出已就绪"));
    }

    /** Job 12: recycle a vegetable for coins; the stock exchange needs the 神话 land with the 100 level-10 vegetables. */
    @Test public void recyclesAVegetableAndExchangesStock() {
        GameServer.Account a = server.addAccount("june", "pass1234");
        a.vegs.put(3, 2);
        a.vegs.put(10, 100);
        launch();
        loginAs("june");
        click("奖品兑换");
        clickIn("3 级蔬菜 ×1 → 400 金币", "回收");
        assertEquals("回收 3 级蔬菜 1 颗，+400 金币", toast());
        assertEquals(400, a.coins);
        assertEquals(1, (int) a.vegs.get(3));
        assertTrue(screenText().contains("持有 1 颗"));

        click("兑换");
        assertEquals("需要 1 块神话土地和 100 颗 10 级蔬菜", toast());
        assertEquals(100, (int) a.vegs.get(10));
        String myth = a.addLand(5, 1, 4, 99).optString("id");
        sync();
        click("兑换");
        assertEquals("兑换成功，原始股待客服发放", toast());
        assertEquals(3, land(a, myth).optInt("status"));
        assertNull(a.vegs.get(10));
        assertEquals("股权", a.txns.get(0).optString("type"));
        assertTrue(screenText().contains("已有 神话土地 0/1 · 10级蔬菜 0/100"));
    }

    /** Store refuses a planting the land cannot take before any request; recycleOverflow only takes lands past slot 6. */
    @Test public void plantAndOverflowRulesHoldBeforeAnyRequest() throws Exception {
        GameServer.Account a = server.addAccount("kim", "pass1234");
        a.addLand(2, 1, 1, 10);
        a.addLand(4, 1, 1, 10);
        for (int i = 0; i < 7; i++) a.addLand(3, 1, 1, 10).put("ts", 1000 + i);
        launch();
        loginAs("kim");
        Store st = Store.get();
        assertNull(st.plant(st.landsOfGrade(2).get(0), 0, 2));
        assertEquals("这块地本季只能种 1 级蔬菜", st.lastError);
        assertNull(st.plant(st.landsOfGrade(4).get(0), 0, 3));
        assertTrue(st.lastError, st.lastError.startsWith("您没有3级蔬菜"));
        assertTrue(a.plantings.isEmpty());

        List<Land> rare = st.landsOfGrade(3);
        assertFalse(st.recycleOverflow(rare.get(5)));
        assertEquals(1, land(a, rare.get(5).id).optInt("status"));
        assertTrue(st.recycleOverflow(rare.get(6)));
        assertEquals(3, land(a, rare.get(6).id).optInt("status"));
        assertEquals(1000, a.coins);
    }
}
