/*
 * Launches the app through AppHarness, then clicks each dock label and checks which of the five
 * tab roots is the one visible, plus some text expected on the tabs.
 */
package com.bralarel.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

/** Job 1: the app opens on 家园 and the dock switches the tabs. */
public class StartTest extends AppHarness {
    /**
     * Returns the index of the only visible root, in run, home, lands, market, me order, or -1 if
     * none is visible. The inner assertEquals fails as soon as a second visible root is found.
     */
    private int shownTab() {
        View[] roots = {act.run.root, act.home.root, act.lands.root, act.market.root, act.me.root};
        int shown = -1;
        for (int i = 0; i < roots.length; i++) if (roots[i].getVisibility() == View.VISIBLE) { assertEquals(-1, shown); shown = i; }
        return shown;
    }

    @Test public void opensOnHomeAndTheDockSwitchesTabs() {
        launch();
        assertEquals(1, shownTab());
        String home = screenText();
        assertTrue(home, home.contains("游客") && home.contains("点击登录") && home.contains("换季 "));
        click("跑步圈地");
        assertEquals(0, shownTab());
        assertTrue(screenText().contains("开始跑步"));
        click("土地");
        assertEquals(2, shownTab());
        click("交易行");
        assertEquals(3, shownTab());
        click("我的");
        assertEquals(4, shownTab());
        assertTrue(screenText().contains("注册 / 登录"));
        click("家园");
        assertEquals(1, shownTab());
        // This click reveals content containing 回收, yet home stays the visible tab.
        click("奖品兑换");
        assertTrue(screenText().contains("回收"));
        assertEquals(1, shownTab());
    }
}
