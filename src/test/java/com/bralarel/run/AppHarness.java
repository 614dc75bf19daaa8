package com.bralarel.run;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.GameServer;

/** Shared set-up for the job tests: a stand-in server, fresh singletons, view lookup and clicks. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    protected GameServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity act;

    @Before
    public void startServer() throws Exception {
        server = GameServer.start();
        Api.BASE = server.apiUrl();
        MapView.AMAP_TILES = server.tileTemplate(0);
        MapView.OSM_TILES = server.tileTemplate(1);
        resetSingletons();
    }

    @After
    public void stopServer() { server.stop(); }

    /** Robolectric keeps statics between tests: each test starts with new Store and RunState. */
    static void resetSingletons() throws Exception {
        Field s = Store.class.getDeclaredField("I"); s.setAccessible(true); s.set(null, null);
        Field r = RunState.class.getDeclaredField("I"); r.setAccessible(true); r.set(null, new RunState());
    }

    protected static Application app() { return RuntimeEnvironment.getApplication(); }

    protected static void grant(String... perms) { shadowOf(app()).grantPermissions(perms); }

    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        act = controller.get();
        idle();
        return act;
    }

    /** Logs in through the 我的 form as the account (made when absent; seed it before or after). */
    protected GameServer.Account loginAs(String name) {
        GameServer.Account a = server.account(name);
        if (a == null) a = server.addAccount(name, "pass1234");
        act.switchTab(4);
        type("用户名", name);
        type("密码", a.pass);
        click("登录");
        waitToast("欢迎");
        return a;
    }

    /** Pulls the account's state from the stand-in, as resuming the app does. */
    protected void sync() {
        Store.get().refreshFromServer();
        act.refreshCurrent();
        idle();
    }

    protected static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper until the condition holds (worker threads finish their requests). */
    protected static void waitUntil(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (cond.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
        throw new AssertionError("timed out");
    }

    protected static String toast() { return ShadowToast.getTextOfLatestToast(); }

    protected static void waitToast(String part) {
        waitUntil(() -> toast() != null && toast().contains(part));
    }

    /** Every view root now on screen: the activity, then the shown dialogs (newest last). */
    protected List<View> roots() {
        List<View> r = new ArrayList<>();
        r.add(act.getWindow().getDecorView());
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) r.add(d.getWindow().getDecorView());
        return r;
    }

    protected static void collect(View v, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        out.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    protected List<View> shown() {
        List<View> out = new ArrayList<>();
        for (View r : roots()) collect(r, out);
        return out;
    }

    /** The texts of all visible text views, on screen and in dialogs. */
    protected String screenText() {
        StringBuilder sb = new StringBuilder();
        for (View v : shown()) if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        return sb.toString();
    }

    /** The newest visible text view showing exactly the text, else the newest one containing it. */
    protected TextView find(String text) {
        TextView same = null, part = null;
        for (View v : shown()) {
            if (!(v instanceof TextView)) continue;
            String t = ((TextView) v).getText().toString();
            if (t.equals(text)) same = (TextView) v;
            else if (t.contains(text)) part = (TextView) v;
        }
        return same != null ? same : part;
    }

    /** Clicks the view showing the text, or the nearest ancestor that listens for clicks. */
    protected void click(String text) {
        View v = find(text);
        assertNotNull("no view shows " + text + " in:\n" + screenText(), v);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    protected void type(String hint, String text) {
        for (View v : shown())
            if (v instanceof TextView && v.isEnabled() && ((TextView) v).getHint() != null && ((TextView) v).getHint().toString().contains(hint)) {
                ((TextView) v).setText(text);
                return;
            }
        throw new AssertionError("no field hinted " + hint);
    }

    /** Clicks the view showing the text inside the nearest block around the view showing anchor (e.g. a card's button). */
    protected void clickIn(String anchor, String text) {
        View a = find(anchor);
        assertNotNull("no view shows " + anchor + " in:\n" + screenText(), a);
        for (View p = a; p.getParent() instanceof View; ) {
            p = (View) p.getParent();
            List<View> in = new ArrayList<>();
            collect(p, in);
            for (View v : in)
                if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
                    while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
                    v.performClick();
                    idle();
                    return;
                }
        }
        throw new AssertionError("no " + text + " near " + anchor);
    }

    /** A finger's tap at (x, y) on the view. */
    protected static void tap(View v, float x, float y) {
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }
}
