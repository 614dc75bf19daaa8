package com.bralarel.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.RectF;
import android.view.View;

import org.junit.Test;

import stub.GameServer;

/** Jobs 2–4: register, log in and out, and the home page. */
public class AccountJobsTest extends AppHarness {

    /** Job 2: register on the home card and on the 我的 form with a referrer; short names and passwords are refused. */
    @Test public void registersFromHomeCardAndMeFormWithReferrer() {
        launch();
        click("点击登录");
        assertTrue(screenText().contains("注册新账号"));
        type("用户名", "a");
        type("密码", "pass1234");
        click("注册新账号");
        assertEquals("用户名至少 2 个字符", toast());
        type("用户名", "amy");
        type("密码", "123");
        click("注册新账号");
        assertEquals("密码至少 4 位", toast());
        assertNull(server.account("amy"));
        type("密码", "pass1234");
        click("注册新账号");
        waitToast("欢迎，amy");
        GameServer.Account amy = server.account("amy");
        assertEquals("pass1234", amy.pass);
        assertTrue(screenText().contains("已登录 · 营地"));
        assertEquals(View.GONE, act.home.loginWrap.getVisibility());

        click("我的");
        click("退出登录");
        type("用户名", "b");
        type("密码", "pass1234");
        click("注册");
        assertEquals("用户名至少 2 个字符", toast());
        type("用户名", "bob");
        type("推荐人", amy.uid);
        click("注册");
        waitToast("欢迎，bob");
        assertEquals(amy.uid, server.account("bob").ref);
        assertTrue(screenText().contains("我的ID：" + server.account("bob").uid));
    }

    /** Job 3: log in to an existing account: its coins, wallet and lands appear; a wrong password shows the server's message; 退出登录. */
    @Test public void logsInToAnExistingAccountAndOut() {
        GameServer.Account a = server.addAccount("carol", "secret9");
        a.coins = 350;
        a.balanceCents = 12345;
        a.addLand(3, 1, 2, 77);
        launch();
        click("我的");
        type("用户名", "carol");
        type("密码", "wrong99");
        click("登录");
        waitToast("用户名或密码错误");
        assertFalse(Store.get().logged);
        type("密码", "secret9");
        click("登录");
        waitToast("欢迎，carol");
        String me = screenText();
        assertTrue(me, me.contains("¥123.45") && me.contains("350 枚") && me.contains("carol"));
        click("家园");
        String home = screenText();
        assertTrue(home, home.contains("carol") && home.contains("350") && home.contains("¥123.45"));
        click("土地");
        String lands = screenText();
        assertTrue(lands, lands.contains("稀有·夏地") && lands.contains("属性 77") && lands.contains("金币 350"));
        click("我的");
        click("退出登录");
        waitToast("已退出");
        assertFalse(Store.get().logged);
        assertTrue(screenText().contains("注册 / 登录"));
        click("家园");
        assertTrue(screenText().contains("游客"));
    }

    private void tapFarm(int row, int col) {
        FarmView farm = act.home.farm;
        RectF r = farm.cellRect(row, col);
        tap(farm, r.centerX(), r.centerY());
    }

    /** Job 4: the header after login; an owned land on the farm opens its detail; an empty plot sends to 土地; 分享. */
    @Test public void homeShowsHeaderFarmDetailAndShares() {
        GameServer.Account a = server.addAccount("dave", "pass1234");
        a.coins = 12345;
        a.balanceCents = 5000;
        a.addLand(2, 1, 1, 66);
        launch();
        loginAs("dave");
        click("家园");
        String home = screenText();
        assertTrue(home, home.contains("dave") && home.contains("12,345") && home.contains("¥50"));
        assertTrue(act.home.farm.getWidth() > 0);

        tapFarm(3, 0);
        String detail = screenText();
        assertTrue(detail, detail.contains("土地详情") && detail.contains("优秀·春地") && detail.contains("属性 66"));
        click("关闭");

        tapFarm(2, 0);
        assertTrue(toast(), toast().startsWith("这一格还没有稀有土地"));
        assertEquals(2, act.current);
        assertEquals(View.VISIBLE, act.lands.root.getVisibility());

        click("家园");
        click("分享");
        Intent chooser = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("一起跑"));
    }
}
