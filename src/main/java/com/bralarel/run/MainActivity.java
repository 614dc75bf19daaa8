/*
 * The one activity: builds the five tab screens in code, stacks their roots in one FrameLayout
 * with the dock bar at the bottom, and shows one tab at a time. It also asks for the location and
 * notification permissions, and syncs with the server each time it resumes. The screens' handlers
 * call Store's blocking requests on the main thread, so the thread policy permits network.
 */
package com.bralarel.run;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class MainActivity extends Activity {
    /**
     * These request codes tell the two permission requests apart. onRequestPermissionsResult acts
     * only on REQ_LOCATION; the result of the notification request is ignored.
     */
    static final int REQ_LOCATION = 1, REQ_NOTIFY = 2;
    private static final String FINE = "android.permission.ACCESS_FINE_LOCATION";

    RunScreen run;
    HomeScreen home;
    LandsScreen lands;
    MarketScreen market;
    MeScreen me;
    Dock dock;
    private View[] roots;
    /**
     * -1 means no tab has been shown yet. The first switchTab(1) then counts as entering the home
     * tab, and refreshCurrent does nothing before that call.
     */
    int current = -1;
    /**
     * Callbacks waiting for the location permission. The list is emptied on every location result,
     * whether the permission was granted or not.
     */
    private final List<Runnable> afterLocation = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 各页面的处理函数直接在主线程调用 Store 的网络请求
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(StrictMode.getThreadPolicy()).permitNetwork().build());
        Ui.init(this);
        Store.get().init(this);
        // 旋转或从桌面重开时 TrackService 可能正在记录：内存里的跑步比文件新
        if (!RunState.get().running) RunState.get().load(this);
        run = new RunScreen(this);
        home = new HomeScreen(this);
        lands = new LandsScreen(this);
        market = new MarketScreen(this);
        me = new MeScreen(this);
        dock = new Dock(this);
        // The array order is the tab index used by switchTab and refreshCurrent: 0 run, 1 home, 2
        // lands, 3 market, 4 me.
        roots = new View[]{run.root, home.root, lands.root, market.root, me.root};
        FrameLayout frame = new FrameLayout(this);
        for (View r : roots) frame.addView(r, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // The dock is added last, so it is drawn above every page root, pinned to the bottom.
        frame.addView(dock.bar, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(frame);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, REQ_NOTIFY);
        // Home is the first tab shown. Because current is -1, only home.onShow(true) fires;
        // run.onShow is not called.
        switchTab(1);
    }

    /** 切换到 tab（0 跑步、1 家园、2 土地、3 交易行、4 我的）。 */
    void switchTab(int tab) {
        int before = current;
        current = tab;
        // Hidden pages are GONE rather than INVISIBLE, so they take no layout space.
        for (int i = 0; i < roots.length; i++) roots[i].setVisibility(i == tab ? View.VISIBLE : View.GONE);
        dock.setActive(tab);
        // onShow fires only when the run or home tab is entered or left. Moving between tabs 2 and
        // 3, or selecting tab 0 again, leaves both untouched.
        if ((before == 0) != (tab == 0)) run.onShow(tab == 0);
        if ((before == 1) != (tab == 1)) home.onShow(tab == 1);
        refreshCurrent();
    }

    /** 刷新当前显示的页面。 */
    void refreshCurrent() {
        switch (current) {
            case 0: run.refresh(); break;
            case 1: home.refresh(); break;
            case 2: lands.refresh(); break;
            case 3: market.refresh(); break;
            case 4: me.refresh(); break;
            default: break;
        }
    }

    /** 已有精确定位权限则立即执行，否则申请，授权后执行。 */
    void ensureLocation(Runnable r) {
        if (checkSelfPermission(FINE) == PackageManager.PERMISSION_GRANTED) { r.run(); return; }
        // Several calls made before the user answers all queue up, and each one requests the
        // permission again.
        afterLocation.add(r);
        requestPermissions(new String[]{FINE, "android.permission.ACCESS_COARSE_LOCATION"}, REQ_LOCATION);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        super.onRequestPermissionsResult(code, perms, results);
        if (code != REQ_LOCATION) return;
        // The list is copied and cleared before the callbacks run, so a callback that calls
        // ensureLocation again adds to a fresh list and not to the one being iterated.
        List<Runnable> todo = new ArrayList<>(afterLocation);
        afterLocation.clear();
        // If the permission is denied, the queued callbacks are dropped and never run.
        if (checkSelfPermission(FINE) == PackageManager.PERMISSION_GRANTED) for (Runnable r : todo) r.run();
    }

    /** 家园与蔬菜页每秒自我重排的计时循环随页面一起释放。 */
    @Override
    protected void onDestroy() {
        home.handler.removeCallbacksAndMessages(null);
        lands.veg.handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Notifier.check(this);
        // Every resume starts a new thread for the blocking server sync. The refresh then hops
        // back to the UI thread because it touches views.
        new Thread(new Runnable() {
            @Override public void run() {
                Store.get().refreshFromServer();
                runOnUiThread(new Runnable() { @Override public void run() { refreshCurrent(); } });
            }
        }).start();
    }
}
