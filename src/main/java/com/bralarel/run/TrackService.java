/*
 * Foreground service that records a run while the screen is off or the app is in the background.
 * RunScreen.startRun starts it; the action com.bralarel.run.action.STOP stops it. While started it
 * shows an ongoing notification and listens to GPS every second. Each fix goes through onFix,
 * which updates the shared RunState: current position, and while running the track, distance,
 * area and the 500 m segment. Every full segment is reported to the server through
 * Store.reportRun on a worker thread, one report at a time; a reply with a landId bumps boxSeq,
 * which RunScreen compares to announce the new box. Once no box can be had today, capped is set
 * and the segment stops growing.
 */
package com.bralarel.run;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** 跑步轨迹记录前台服务。 */
public class TrackService extends Service {
    /**
     * Sending an intent with this action is how a run ends. It takes the stop branch of
     * onStartCommand.
     */
    public static final String ACTION_STOP = "com.bralarel.run.action.STOP";
    static final String CHANNEL = "run_track";
    /**
     * startForeground uses this id for the ongoing notification.
     */
    static final int NOTE_ID = 2001;
    /** 每满这么多米生成一个盲盒。 */
    static final double SEGMENT = 500;

    /** 上报按顺序一个一个来（距离是累计值，顺序不能乱）。 */
    private static final ExecutorService REPORTS = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "run-report");
        t.setDaemon(true);
        return t;
    });

    private LocationManager lm;
    /**
     * Guards startUpdates, so repeated start commands do not register the listener twice.
     */
    private boolean listening = false;

    final LocationListener listener = new LocationListener() {
        @Override public void onLocationChanged(Location loc) {
            // A fix without accuracy is passed as 0.
            onFix(loc.getLatitude(), loc.getLongitude(), loc.hasAccuracy() ? loc.getAccuracy() : 0);
        }
        @Override public void onStatusChanged(String p, int s, Bundle b) {}
        @Override public void onProviderEnabled(String p) {}
        @Override public void onProviderDisabled(String p) {}
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // 进程被杀后重启：登录态从本地恢复，接着保存的那次跑步继续记（内存里已在跑则不回退到文件）
        Store.get().init(this);
        if (!RunState.get().running) RunState.get().load(this);
    }

    @SuppressWarnings("deprecation")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The stop path removes GPS updates, drops the notification and stops the service.
        // START_NOT_STICKY keeps the system from recreating it.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopUpdates();
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android Q the foreground service type must be given. Location is declared
                // here so GPS keeps working in the background.
                startForeground(NOTE_ID, note(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(NOTE_ID, note());
            }
        } catch (RuntimeException e) {
            // 例如没有定位权限时系统拒绝前台定位服务
            stopSelf();
            return START_NOT_STICKY;
        }
        startUpdates();
        // START_STICKY lets the system recreate the service after the process is killed. The
        // intent is then null, which takes the start path, and onCreate has already reloaded the
        // saved run.
        return START_STICKY;
    }

    @SuppressWarnings("deprecation")
    private Notification note() {
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Creating a channel that already exists does not duplicate it, so calling this on
            // every start is fine.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, "跑步记录", NotificationManager.IMPORTANCE_LOW));
            b = new Notification.Builder(this, CHANNEL);
        } else {
            b = new Notification.Builder(this);
        }
        return b.setContentTitle("一起跑 · 正在记录跑步")
                .setContentText("锁屏和后台都会继续记录轨迹")
                .setSmallIcon(R.drawable.ic_launcher)
                .setOngoing(true)
                .build();
    }

    @SuppressLint("MissingPermission")
    private void startUpdates() {
        if (listening) return;
        try {
            if (lm == null) lm = (LocationManager) getSystemService(LOCATION_SERVICE);
            // GPS updates come every 1000 ms with no minimum distance. They are delivered on the
            // main looper, so onFix runs on the main thread.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, listener, Looper.getMainLooper());
            // listening is set only after the request succeeds, so a failed attempt can be retried
            // on the next start command.
            listening = true;
        } catch (SecurityException | IllegalArgumentException e) {
            // 没权限或没有 GPS：不记录，界面仍可用
        }
    }

    private void stopUpdates() {
        try {
            if (lm != null) lm.removeUpdates(listener);
        } catch (Exception ignore) {
        }
        // Cleared so that a later start registers the listener again.
        listening = false;
    }

    /** 处理一个定位点（监听器调用；包内可见便于测试）。 */
    void onFix(double lat, double lon, double acc) {
        RunState rs = RunState.get();
        // The current position is updated on every fix, even when no run is active.
        rs.curLat = lat; rs.curLon = lon; rs.curAcc = acc;
        rs.lastFixTs = System.currentTimeMillis();
        if (!rs.running) return;

        List<double[]> pts = rs.snapshotPoints();
        // The first fix of a run, or any fix while the track is empty, becomes a track point with
        // no distance added.
        if (!rs.hadFix || pts.isEmpty()) {
            // 首个定位点：作为起点（恢复的跑步已有起点则保留）
            rs.hadFix = true;
            // A start of 0,0 counts as unset. A restored run keeps its original start point.
            if (rs.startLat == 0 && rs.startLon == 0) { rs.startLat = lat; rs.startLon = lon; }
            rs.addPoint(lat, lon);
            rs.saveIfDue(this);
            return;
        }
        // 距离从最后一个保留的轨迹点量起；不足 2 米是静止抖动，不计距离（addPoint 也会丢掉它）
        double[] last = pts.get(pts.size() - 1);
        double m = GeoUtil.distance(last[0], last[1], lat, lon);
        Store st = Store.get();
        if (rs.capped && st.canGetBox()) rs.capped = false;  // 过了 0 点，恢复累积
        if (m >= 2) {
            rs.dist += m;
            // While capped, the total distance still grows but the segment does not.
            if (!rs.capped) rs.segmentDist += m;
            rs.addPoint(lat, lon);
            // The area is recomputed over the whole track after each kept point.
            rs.area = GeoUtil.area(rs.snapshotPoints());
        }

        // One fix can complete more than one segment. For example, segmentDist 1120 gives two
        // reports and leaves 120. Each report carries the same total kilometres and track.
        while (rs.segmentDist >= SEGMENT) {
            if (!st.canGetBox()) {
                // 今日盲盒已满：步数暂停累积
                rs.capped = true;
                break;
            }
            // Subtracting instead of zeroing carries the leftover metres into the next segment.
            rs.segmentDist -= SEGMENT;
            // rs.dist is in metres, so dividing by 1000 gives kilometres.
            report(rs.dist / 1000, polyline(rs.snapshotPoints()), rs.area, lat, lon);
        }
        rs.saveIfDue(this);
    }

    /** 轨迹点 → [[lat,lon],...] 字符串。 */
    static String polyline(List<double[]> pts) {
        JSONArray arr = new JSONArray();
        try {
            for (double[] p : pts) arr.put(new JSONArray().put(p[0]).put(p[1]));
        } catch (Exception ignore) {
        }
        // For example, two points give "[[31.2,121.5],[31.3,121.6]]".
        return arr.toString();
    }

    private static void report(final double km, final String poly, final double area,
                               final double lat, final double lon) {
        // Reports run on the single REPORTS thread in the order they were queued, off the main
        // thread because reportRun blocks.
        REPORTS.execute(() -> {
            Store st = Store.get();
            JSONObject r = st.reportRun(km, poly, area, lat, lon);
            if (r == null) return;  // 失败：lastError 已记录
            RunState rs = RunState.get();
            String id = r.optString("landId", "");
            if (!id.isEmpty()) {
                Land l;
                // The land is looked up while holding the Store lock.
                synchronized (st) { l = st.findLand(id); }
                // The season name is "" when the land is not found or its season is outside 1..4.
                rs.lastBoxSeason = l != null && l.season > 0 && l.season < Land.SEASON_NAME.length
                        ? Land.SEASON_NAME[l.season] : "";
                rs.lastBoxId = id;
                // boxSeq is bumped last, after the id and season it announces have been set.
                rs.boxSeq++;
            }
            // todayCount and capped are refreshed after every successful reply, whether or not it
            // carried a land.
            rs.todayCount = st.todayBoxes();
            rs.capped = !st.canGetBox();
        });
    }

    @Override
    public void onDestroy() {
        // GPS updates stop when the service is destroyed by any path, not only by the stop action.
        stopUpdates();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
