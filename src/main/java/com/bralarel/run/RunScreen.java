/*
 * Builds and drives the run tab: a map whose basemap can be switched, a coordinate overlay and
 * zoom buttons, stats for distance, time, area and distance from start, a 500 m segment progress
 * bar, start and stop buttons and a reward card. Every displayed value is read from the shared
 * RunState singleton and from Store, so update() simply redraws from them, and a one-second tick
 * on the main looper calls it while the tab is shown. startRun resets RunState and launches
 * TrackService, and stopRun sends that service a stop action and shows a summary dialog. While the
 * tab is visible the screen also listens to GPS and network location itself, so the map shows the
 * current position even when no run is in progress.
 */
package com.bralarel.run;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Run tab: start/stop run, live map, stats, and reward progress.
 */
public class RunScreen {
    /**
     * Owning activity, used as the Context, for ensureLocation, for starting TrackService and for
     * switching tabs.
     */
    final MainActivity act;
    final LinearLayout root;

    TextView tvProv;
    MapView map;
    TextView tvCoord;

    /** 地图缩放按钮。 */
    TextView tvZoomIn;
    TextView tvZoomOut;
    TextView vDist;
    TextView vTime;
    TextView vArea;
    TextView vFrom;
    ProgressBar pb;
    TextView vBox;
    TextView vStatus;
    TextView btnStart;
    TextView btnStop;

    /**
     * Bound to the main looper, so tick redraws the views on the UI thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Last box sequence number already announced. -1 means not yet aligned, and update() then
     * adopts the current value without showing a dialog.
     */
    long seenSeq = -1;
    /**
     * True while the tab is shown. tick only re-posts itself while this holds, so clearing it ends
     * the loop after at most one more run.
     */
    boolean ticking = false;
    /**
     * Keeps startUiLocation from registering the listener twice. It is set only after both
     * registrations succeed and is cleared by stopUiLocation.
     */
    boolean uiLoc = false;

    /**
     * Redraws itself every second: each run calls update() and, if ticking is still set, queues
     * itself again 1000 ms later.
     */
    final Runnable tick = new Runnable() {
        @Override public void run() {
            update();
            if (ticking) handler.postDelayed(this, 1000);
        }
    };

    RunScreen(MainActivity a) {
        act = a;
        root = Ui.col();
        root.setBackground(Ui.pageBg());
        root.setPadding(0, 0, 0, Ui.dp(76));

        LinearLayout head = Ui.row();
        head.setBackgroundColor(0xE6FFFFFF);
        head.setPadding(Ui.dp(14), Ui.dp(10), Ui.dp(14), Ui.dp(6));
        TextView title = Ui.tv("一起跑 · 跑步圈地", 16, 0xFF10251C, true);
        head.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        tvProv = Ui.chip("高德底图", 0xFF17694B);
        tvProv.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Flips map.provider between 0 and 1 and relabels the chip to match the newly
                // selected basemap.
                int next = map.provider == 0 ? 1 : 0;
                map.setProvider(next);
                tvProv.setText(next == 0 ? "高德底图" : "OSM 底图");
            }
        });
        head.addView(tvProv);
        root.addView(head, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // Only the body scrolls, so the header stays fixed. A zero height with weight 1 lets the
        // scroll view fill the space left under the header.
        final ScrollView scroll = new ScrollView(a);
        scroll.setFillViewport(true);
        LinearLayout body = Ui.col();
        scroll.addView(body, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        FrameLayout mapWrap = new FrameLayout(a);
        map = new MapView(a);
        mapWrap.addView(map, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Placeholder text shown until update() writes a coordinate. The view sits over the map's
        // bottom-left corner.
        tvCoord = Ui.tv("定位中…", 11, 0xFFFFFFFF, false);
        tvCoord.setBackground(Ui.round(0x99000000, 8));
        tvCoord.setPadding(Ui.dp(8), Ui.dp(5), Ui.dp(8), Ui.dp(5));
        FrameLayout.LayoutParams coordLp =
                new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT);
        coordLp.setMargins(Ui.dp(10), 0, 0, Ui.dp(10));
        mapWrap.addView(tvCoord, coordLp);

        // 右上角缩放按钮组：+ 放大，- 缩小。
        LinearLayout zoomBox = Ui.col();
        tvZoomIn = Ui.button("＋", 0xFFFFFFFF, 0xFF10251C, 16);
        tvZoomOut = Ui.button("－", 0xFFFFFFFF, 0xFF10251C, 16);
        tvZoomIn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { map.zoomIn(); }
        });
        tvZoomOut.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { map.zoomOut(); }
        });
        zoomBox.addView(tvZoomIn);
        LinearLayout.LayoutParams zoomOutLp =
                new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        zoomOutLp.setMargins(0, Ui.dp(6), 0, 0);
        zoomBox.addView(tvZoomOut, zoomOutLp);
        FrameLayout.LayoutParams zoomLp =
                new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
        zoomLp.setMargins(0, Ui.dp(10), Ui.dp(10), 0);
        mapWrap.addView(zoomBox, zoomLp);

        LinearLayout.LayoutParams mapLp = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(248));
        mapLp.setMargins(Ui.dp(10), Ui.dp(4), Ui.dp(10), 0);
        body.addView(mapWrap, mapLp);

        LinearLayout stats = Ui.card();
        LinearLayout.LayoutParams statsLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        statsLp.setMargins(Ui.dp(10), Ui.dp(10), Ui.dp(10), 0);
        body.addView(stats, statsLp);
        LinearLayout r1 = Ui.row();
        vDist = cell(r1, "已跑距离", "0 m");
        vTime = cell(r1, "用时", "00:00:00");
        stats.addView(r1, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        LinearLayout r2 = Ui.row();
        LinearLayout.LayoutParams row2Lp =
                new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        row2Lp.setMargins(0, Ui.dp(10), 0, 0);
        vArea = cell(r2, "圈合面积", "0 ㎡");
        vFrom = cell(r2, "距起点", "0 m");
        stats.addView(r2, row2Lp);

        LinearLayout prog = Ui.row();
        LinearLayout.LayoutParams progLp =
                new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        progLp.setMargins(0, Ui.dp(12), 0, 0);
        // The bar's maximum is 500, so one unit of progress is one metre of the current segment.
        // update() clamps the value to that maximum.
        pb = new ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal);
        pb.setMax(500);
        pb.setProgress(0);
        prog.addView(pb, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        vBox = Ui.tv("今日 0/10", 12, 0xFF6E827A, true);
        LinearLayout.LayoutParams boxLp =
                new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        boxLp.setMargins(Ui.dp(10), 0, 0, 0);
        prog.addView(vBox, boxLp);
        stats.addView(prog, progLp);

        vStatus = Ui.tv("点「开始跑步」以当前位置为起点", 12, 0xFF6E827A, false);
        LinearLayout.LayoutParams status =
                new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        status.setMargins(0, Ui.dp(8), 0, 0);
        stats.addView(vStatus, status);

        LinearLayout btns = Ui.row();
        LinearLayout.LayoutParams btnsLp =
                new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        btnsLp.setMargins(Ui.dp(10), Ui.dp(10), Ui.dp(10), Ui.dp(10));
        btnStart = Ui.button("开始跑步", 0xFF17694B, 0xFFFFFFFF, 15);
        btnStop = Ui.button("结束并圈地", 0xFFF2694B, 0xFFFFFFFF, 15);
        btns.addView(btnStart, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        LinearLayout.LayoutParams stopLp =
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        stopLp.setMargins(Ui.dp(10), 0, 0, 0);
        btns.addView(btnStop, stopLp);
        body.addView(btns, btnsLp);

        LinearLayout rc = rewardCard();
        body.addView(rc, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // startRun runs only inside the callback passed to act.ensureLocation, so when a run
        // starts depends on that method.
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                act.ensureLocation(new Runnable() {
                    @Override public void run() { startRun(); }
                });
            }
        });
        btnStop.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { stopRun(); }
        });

        // Draws once at construction so the views show whatever RunState already holds before the
        // first tick.
        update();
    }

    /**
     * Adds a weighted column to row with the value above a fixed label. It returns the value view,
     * which update() later rewrites.
     */
    private TextView cell(LinearLayout row, String k, String v) {
        LinearLayout cell = Ui.col();
        TextView val = Ui.tv(v, 19, 0xFF10251C, true);
        TextView key = Ui.tv(k, 11, 0xFF6E827A, false);
        cell.addView(val);
        LinearLayout.LayoutParams keyLp =
                new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        keyLp.setMargins(0, Ui.dp(2), 0, 0);
        cell.addView(key, keyLp);
        row.addView(cell, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        return val;
    }

    /** 切到本 Tab 时调用：开始计时 + 本地定位画点；切走时停。 */
    void onShow(boolean v) {
        // Removing callbacks before posting keeps exactly one tick chain alive, even if
        // onShow(true) arrives twice in a row.
        ticking = v;
        handler.removeCallbacks(tick);
        if (v) {
            handler.post(tick);
            // Location listening starts through the ensureLocation callback. Hiding the tab
            // unregisters the listener right away.
            act.ensureLocation(new Runnable() {
                @Override public void run() { startUiLocation(); }
            });
        } else {
            stopUiLocation();
        }
    }

    /** 界面定位监听：GPS 与网络定位更新当前位置。 */
    LocationManager lm;
    /**
     * One listener serves both the GPS and the network provider. Both feed applyFix, so the
     * provider that reports last sets the position.
     */
    final LocationListener uiListener = new LocationListener() {
        @Override public void onLocationChanged(Location loc) { applyFix(loc); }
        @Override public void onStatusChanged(String p, int s, Bundle b) {}
        @Override public void onProviderEnabled(String p) {}
        @Override public void onProviderDisabled(String p) {}
    };

    @android.annotation.SuppressLint("MissingPermission")
    void startUiLocation() {
        // Any exception in the block below is swallowed before uiLoc is set, so a later call will
        // try again.
        if (uiLoc) return;
        try {
            if (lm == null)
                lm = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);
            // 先用最近一次缓存点画上去，避免干等首个更新。
            Location last = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // The cached GPS fix is preferred; the network cache is the fallback.
            if (last == null)
                last = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (last != null) applyFix(last);
            // A 1000 ms interval with a 0 m minimum distance delivers every movement, at most
            // about once per second for each provider. A device without GPS still registers the
            // network provider.
            try {
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        1000, 0, uiListener, Looper.getMainLooper());
            } catch (IllegalArgumentException noGps) {
            }
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    1000, 0, uiListener, Looper.getMainLooper());
            uiLoc = true;
        } catch (Exception ignored) {
        }
    }

    void stopUiLocation() {
        try {
            // One removeUpdates call covers both providers, because both were registered with the
            // same listener.
            if (lm != null) lm.removeUpdates(uiListener);
        } catch (Exception ignored) {
        }
        uiLoc = false;
    }

    /** 拿到一个定位点：未跑步时写入当前位置；总是更新地图上的位置。 */
    void applyFix(Location loc) {
        if (loc == null) return;
        RunState rs = RunState.get();
        if (!rs.running) {
            // 未跑步：只记录当前位置，不计距离不记轨迹。
            rs.curLat = loc.getLatitude();
            rs.curLon = loc.getLongitude();
            // A missing accuracy is stored as 0, which the coordinate overlay shows as ±0m.
            rs.curAcc = loc.hasAccuracy() ? loc.getAccuracy() : 0;
        }
        // The map marker moves on every fix, whether or not a run is active. During a run,
        // RunState's current position is not written here.
        map.setFix(loc.getLatitude(), loc.getLongitude(),
                loc.hasAccuracy() ? loc.getAccuracy() : 0);
    }

    void startRun() {
        RunState rs = RunState.get();
        // reset() clears the previous run's totals, points and hadFix but leaves boxSeq alone, so
        // the next line zeroes it explicitly.
        rs.reset();
        rs.running = true;
        rs.boxSeq = 0;        // 新一次跑步：盒子事件从 0 重新计数
        // Saved at once so that the running flag and start time survive a killed process.
        rs.startTs = System.currentTimeMillis();
        rs.save(act);
        // 拉起前台服务，保证息屏/切后台后能继续记录。
        Intent it = new Intent(act, TrackService.class);
        // startForegroundService exists only from API 26; older versions fall back to
        // startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) act.startForegroundService(it);
        else act.startService(it);
        // 把弹框游标对齐，本次运行内新增的盒子才弹框。
        seenSeq = rs.boxSeq;
        Ui.toast("开始记录轨迹，锁屏和后台都会继续记录");
        update();
    }

    void stopRun() {
        RunState rs = RunState.get();
        long oldSeq = rs.boxSeq;   // 结束前的盒序号
        // Read before the stop action is sent, so this is the partial segment as it stood when the
        // user pressed stop.
        double leftover = rs.segmentDist; // 停跑时未满 500 米的剩余距离
        act.startService(new Intent(act, TrackService.class).setAction(TrackService.ACTION_STOP));
        // The running flag is cleared and saved here, so the next update() shows the start button
        // again.
        rs.running = false;
        rs.save(act);
        // 接近达成却停早了 → 鼓励补跑。
        if (leftover > 0 && leftover < TrackService.SEGMENT) {
            Ui.toast(String.format(Locale.CHINA,
                    "再多跑一点～这段只跑了 %.0f 米，满 500 米才生成土地", leftover));
        }
        // The box count is rs.boxSeq, which startRun zeroed, so it counts the boxes of this run.
        // Duration runs from startTs to now, and the positive button opens tab 2.
        new AlertDialog.Builder(act)
                .setTitle("本次跑步结束")
                .setMessage(String.format(Locale.CHINA,
                        "总距离 %s\n用时 %s\n获得土地盲盒 %d 块\n今日累计 %d/%d",
                        fmtDist(rs.dist), Ui.duration(System.currentTimeMillis() - rs.startTs),
                        rs.boxSeq, Store.get().todayBoxes(), Store.DAILY_LIMIT))
                .setPositiveButton("去看看盲盒", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        act.switchTab(2);
                    }
                })
                .setNegativeButton("好的", null)
                .show();
        // Redraws so the buttons and status text reflect running = false.
        update();
    }

    void update() {
        RunState rs = RunState.get();
        Store st = Store.get();

        // 地图：即使未在跑也显示当前位置 + 已有土地；跑步中叠加轨迹。
        if (map != null) {
            // A fix is drawn when hadFix is set or when the stored latitude is nonzero.
            if (rs.hadFix || rs.curLat != 0) {
                map.setFix(rs.curLat, rs.curLon, rs.curAcc);
            }
            // The route is a copy taken under RunState's lock, so addPoint calls during drawing
            // cannot change the list being drawn.
            map.setRoute(rs.snapshotPoints());
            map.setLands(st.lands);
        }
        // 坐标回显：把当前位置以 6 位小数写出来。
        if (rs.curLat != 0) {
            tvCoord.setText(String.format(Locale.CHINA,
                    "%.6f, %.6f  精度 ±%.0fm", rs.curLat, rs.curLon, rs.curAcc));
        } else {
            tvCoord.setText("定位中…（请到室外开阔处）");
        }
        vDist.setText(fmtDist(rs.dist));
        // Elapsed time counts only while running, so after stopping the timer shows 00:00:00.
        long elapsed = rs.running && rs.startTs > 0
                ? System.currentTimeMillis() - rs.startTs : 0;
        vTime.setText(Ui.duration(elapsed));
        double a = rs.area;
        // Below 1 shows 0 ㎡, below 10000 shows whole ㎡, and above that shows units of 万㎡; for
        // example, 12345 becomes "1.23 万㎡".
        vArea.setText(a < 1 ? "0 ㎡" : a < 10000
                ? String.format(Locale.CHINA, "%.0f ㎡", a)
                : String.format(Locale.CHINA, "%.2f 万㎡", a / 10000.0));
        // 距起点：有起点且有当前位置时计算。
        double fromStart = 0;
        // Needs both a nonzero start latitude and a nonzero current latitude; otherwise the cell
        // shows 0 m.
        if (rs.startLat != 0 && rs.curLat != 0) {
            fromStart = GeoUtil.distance(rs.startLat, rs.startLon, rs.curLat, rs.curLon);
        }
        vFrom.setText(fmtDist(fromStart));
        // The value is clamped, so a segmentDist of 730 shows a full bar.
        pb.setProgress((int) Math.min(TrackService.SEGMENT, rs.segmentDist));
        vBox.setText("今日 " + st.todayBoxes() + "/10");
        // The capped message takes precedence over the running message.
        if (rs.capped) {
            vStatus.setTextColor(0xFFF2694B);
            vStatus.setText("今日已拿满 10 块盲盒，步数暂停累积，明天 0 点恢复");
        } else if (rs.running) {
            vStatus.setTextColor(0xFF17694B);
            vStatus.setText("正在记录 · 每满 500 米自动生成一块土地盲盒");
        } else {
            vStatus.setTextColor(0xFF6E827A);
            vStatus.setText("点「开始跑步」以当前位置为起点；不结束就一直记录");
        }
        // Exactly one of the two buttons is visible at any time.
        btnStart.setVisibility(rs.running ? View.GONE : View.VISIBLE);
        btnStop.setVisibility(rs.running ? View.VISIBLE : View.GONE);

        // 新盲盒生成时弹框提示。
        if (seenSeq < 0) seenSeq = rs.boxSeq;     // 首次看到：与现状对齐，不补弹旧的
        // Each increase shows one dialog and catches seenSeq up. A jump from 2 to 4 between ticks
        // therefore yields a single dialog naming only lastBoxSeason.
        if (rs.boxSeq > seenSeq) {
            seenSeq = rs.boxSeq;
            new AlertDialog.Builder(act)
                    .setTitle("🎁 又圈到一块地！")
                    .setMessage("获得「" + rs.lastBoxSeason + "土地盲盒」\n已放进「我的土地盲盒」，开箱才能看到成色。")
                    .setPositiveButton("去开箱", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) {
                            act.switchTab(2);
                        }
                    })
                    .setNegativeButton("继续跑", null)
                    .show();
        }
    }

    /**
     * Formats metres, for example 820 as "820 m" and 1534 as "1.53 km".
     */
    static String fmtDist(double m) {
        return m < 1000
                ? String.format(Locale.CHINA, "%.0f m", m)
                : String.format(Locale.CHINA, "%.2f km", m / 1000.0);
    }

    /** 刷新界面。 */
    void refresh() {
        update();
    }

    private LinearLayout rewardCard() {
        // The reward card gets a callback that redraws this screen through refresh().
        return RewardUI.card(act, new Runnable() {
            @Override public void run() { refresh(); }
        });
    }
}
