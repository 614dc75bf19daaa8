/*
 * Process-wide holder of the current run: distance, segment and area totals, start and latest
 * position, daily box status, track points and a box sequence counter that the UI compares to
 * announce new boxes. Scalar fields are volatile so threads reading and writing them see fresh
 * values. The point list is guarded by the object's monitor, and readers take a copy through
 * snapshotPoints. toJson and fromJson cover only the run totals, daily status and track, which
 * save, saveIfDue and load move to and from run_state.json in the app files directory; current
 * position, box sequence and hadFix are not stored.
 */
package com.bralarel.run;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 全局运行状态（单例 + 本地文件持久化）。
 * 文件持久化保证进程被杀后仍能恢复"正在跑步"与轨迹。纯 org.json，无三方库。
 */
public class RunState {

    /**
     * Created eagerly as a single instance that every caller shares.
     */
    private static RunState I = new RunState();
    public static RunState get() { return I; }

    // ---- 跑步相关（单次运行，reset 清零） ----
    public volatile boolean running = false;
    public volatile long startTs = 0;
    /** 累计距离（米）。 */
    public volatile double dist = 0;
    /** 当前这段累计（米）。 */
    public volatile double segmentDist = 0;
    /** 总圈合面积（㎡）。 */
    public volatile double area = 0;
    /** 本次运行起点，用于界面"距起点"。 */
    public volatile double startLat = 0, startLon = 0;
    /** 最新定位（供界面实时坐标/精度显示）。 */
    public volatile double curLat = 0, curLon = 0, curAcc = 0;
    /** 最近一次定位时间戳（ms）。 */
    public volatile long lastFixTs = 0;
    /** 今日已拿盲盒块数 + 是否已满。 */
    public volatile int todayCount = 0;
    public volatile boolean capped = false;
    /** 实时轨迹点 [纬度, 经度]。 */
    public final List<double[]> points = new ArrayList<>();

    // ---- 新盲盒提示（UI 比较序号后弹框） ----
    /** 新盲盒序号；大于已见序号即有新盒子。 */
    public volatile long boxSeq = 0;
    public volatile String lastBoxSeason = "";
    public volatile String lastBoxId = "";

    /** 取一份轨迹快照，避免遍历时被并发修改。 */
    public synchronized List<double[]> snapshotPoints() {
        // Copies under the same lock that addPoint and clearPoints hold, so callers can iterate
        // freely.
        return new ArrayList<>(points);
    }

    public synchronized void addPoint(double lat, double lon) {
        // 去掉静止产生的重复抖动点：与上一点距离 < 2m 则忽略。
        if (!points.isEmpty()) {
            double[] last = points.get(points.size() - 1);
            // For example, a point 1.5 m from the last one is dropped, while one 2.5 m away is
            // appended.
            if (GeoUtil.distance(last[0], last[1], lat, lon) < 2) return;
        }
        points.add(new double[]{lat, lon});
    }

    /** 清空轨迹点。 */
    public synchronized void clearPoints() {
        points.clear();
    }

    public synchronized JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("running", running);
            o.put("startTs", startTs);
            o.put("dist", dist);
            o.put("segmentDist", segmentDist);
            o.put("area", area);
            o.put("startLat", startLat);
            o.put("startLon", startLon);
            o.put("todayCount", todayCount);
            o.put("capped", capped);
            JSONArray arr = new JSONArray();
            for (double[] p : points) {
                arr.put(new JSONArray().put(p[0]).put(p[1]));
            }
            o.put("points", arr);
        } catch (Exception ignore) {
        }
        return o;
    }

    public synchronized void fromJson(JSONObject o) {
        running = o.optBoolean("running");
        startTs = o.optLong("startTs");
        dist = o.optDouble("dist");
        segmentDist = o.optDouble("segmentDist");
        area = o.optDouble("area");
        startLat = o.optDouble("startLat");
        startLon = o.optDouble("startLon");
        todayCount = o.optInt("todayCount");
        capped = o.optBoolean("capped");
        // The track is replaced as a whole. Entries that are not arrays with at least two values
        // are skipped.
        points.clear();
        JSONArray arr = o.optJSONArray("points");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONArray p = arr.optJSONArray(i);
                if (p != null && p.length() >= 2) {
                    points.add(new double[]{p.optDouble(0), p.optDouble(1)});
                }
            }
        }
    }

    public static File file(Context c) {
        return new File(c.getFilesDir(), "run_state.json");
    }

    private transient long lastSaveAt = 0;

    /** 节流落盘：最多 3 秒写一次。 */
    public synchronized void saveIfDue(Context c) {
        long now = System.currentTimeMillis();
        // For example, after a save at 0 ms, a call at 2500 ms is skipped and one at 3100 ms
        // writes and becomes the new baseline.
        if (now - lastSaveAt < 3000) return;
        lastSaveAt = now;
        save(c);
    }

    /** 立即落盘。 */
    public synchronized void save(Context c) {
        try (FileOutputStream fos = new FileOutputStream(file(c))) {
            fos.write(toJson().toString().getBytes("UTF-8"));
        } catch (Exception e) {
            // 落盘失败不致命，仅丢一次恢复能力
        }
    }

    public synchronized void load(Context c) {
        File f = file(c);
        if (!f.exists()) return;
        try (FileInputStream fis = new FileInputStream(f)) {
            // The whole file is read into a buffer sized to its length. A failure while reading or
            // parsing happens before fromJson, so the in-memory state stays as it was.
            byte[] buf = new byte[(int) f.length()];
            int n = fis.read(buf);
            fromJson(new JSONObject(new String(buf, 0, n, "UTF-8")));
        } catch (Exception ignore) {
        }
    }

    /** 新一次运行清零（今日累计保留）。 */
    public synchronized void reset() {
        // todayCount, boxSeq, the last box fields and the current position are all kept across a
        // reset.
        running = false;
        startTs = 0;
        dist = 0;
        segmentDist = 0;
        area = 0;
        startLat = 0;
        startLon = 0;
        capped = false;
        hadFix = false;
        points.clear();
    }

    /** 本次运行是否已拿到过任何定位。 */
    public volatile boolean hadFix = false;
}
