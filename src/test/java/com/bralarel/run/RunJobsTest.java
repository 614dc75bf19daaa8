/*
 * These tests run a full outing through the run tab, feeding simulated GPS fixes while a second
 * passes before each one: distance, distance from the start, box progress, a box reported at 500
 * m, the daily cap and stopping. They also check TrackService's handling of jitter, the cap and a
 * new day by calling onFix directly. The map test checks which provider and zoom the tiles are
 * requested for, and which pixels the fix and the lands colour.
 */
package com.bralarel.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import stub.GameServer;

/** Jobs 6 (run) and 7 (map), and TrackService's segment rules. */
public class RunJobsTest extends AppHarness {
    static final String FINE = "android.permission.ACCESS_FINE_LOCATION";
    /**
     * The simulated position, which move shifts and then reports.
     */
    double lat = 30, lon = 120;

    /** Moves the position by metres north and east and feeds it to the GPS provider. */
    private void move(double north, double east) {
        // Passing a second first keeps fixes a second apart and lets the run tab redraw.
        tick();                                           // fixes come once a second
        lat += Math.toDegrees(north / GeoUtil.R);
        // Northward metres become degrees as arc length over the radius. Eastward metres are also
        // divided by cos(lat), since a degree of longitude shortens away from the equator.
        lon += Math.toDegrees(east / (GeoUtil.R * Math.cos(Math.toRadians(lat))));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat); l.setLongitude(lon); l.setAccuracy(5); l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        idle();
    }

    private void walk(int steps, double north, double east) { for (int i = 0; i < steps; i++) move(north, east); }

    /** One second passes: RunScreen's tick redraws the run tab. */
    private static void tick() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); }

    @Test public void runGrowsStatsReportsBoxesUntilCappedAndStops() {
        launch();
        GameServer.Account a = loginAs("runner");
        grant(FINE);
        click("跑步圈地");
        click("开始跑步");
        Intent start = shadowOf(app()).getNextStartedService();
        assertEquals(TrackService.class.getName(), start.getComponent().getClassName());
        ServiceController<TrackService> svc = Robolectric.buildService(TrackService.class, start).create().startCommand(0, 1);
        move(0, 0);
        walk(6, 50, 0);
        tick();
        RunScreen run = act.run;
        assertEquals("300 m", run.vDist.getText().toString());
        assertEquals("300 m", run.vFrom.getText().toString());
        // After 300 m the box bar shows 300. vFrom equals the distance because the path is
        // straight.
        assertEquals(300, run.pb.getProgress());
        walk(6, 0, 50);                                   // 600 m: one box at 500 m
        waitUntil(() -> RunState.get().boxSeq == 1);
        tick();
        assertEquals(1, a.lands.size());
        assertEquals("600 m", run.vDist.getText().toString());
        // After 300 m north and 300 m east, the straight-line distance from the start is sqrt(300²
        // + 300²) ≈ 424 m. The bar shows the 100 m past the 500 m box.
        assertEquals("424 m", run.vFrom.getText().toString());
        assertEquals(100, run.pb.getProgress(), 1);
        assertTrue(run.vArea.getText().toString().endsWith("万㎡"));
        String season = Land.SEASON_NAME[a.lands.get(0).optInt("season")];
        String shown = screenText();
        assertTrue(shown, shown.contains("又圈到一块地") && shown.contains("获得「" + season + "土地盲盒」"));
        click("继续跑");

        // With the server's count for today at ten, no further box is granted for the rest of this
        // run.
        a.dayCount = 10;                                  // the day's ten boxes are taken
        a.dayDate = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
        sync();
        walk(6, -50, 0);
        walk(6, 0, -50);                                  // 1.2 km, back at the start
        tick();
        assertEquals("1.20 km", run.vDist.getText().toString());
        // The 1.2 km run ends where it started, and while the day is capped the bar shows 500 with
        // one box still on the server.
        assertEquals(500, run.pb.getProgress());
        assertTrue(screenText().contains("今日已拿满 10 块盲盒"));
        assertEquals(1, a.lands.size());
        assertEquals(1, RunState.get().boxSeq);

        click("结束并圈地");
        assertTrue(screenText().contains("本次跑步结束"));
        Intent stop = shadowOf(app()).getNextStartedService();
        assertEquals(TrackService.ACTION_STOP, stop.getAction());
        // Stopping sends ACTION_STOP to the service, and delivering that intent makes it stop
        // itself.
        svc.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(svc.get()).isStoppedBySelf());
        assertTrue(screenText().contains("开始跑步"));
    }

    @Test public void jitterAddsNothingAndTheCapHoldsTheSegment() {
        TrackService s = Robolectric.buildService(TrackService.class).create().get();
        RunState rs = RunState.get();
        rs.running = true;
        s.onFix(30, 120, 5);
        double m = Math.toDegrees(1 / GeoUtil.R);         // one metre of latitude
        // 1.5 m is treated as jitter and adds no point and no distance. 10 m adds both.
        s.onFix(30 + 1.5 * m, 120, 5);                    // jitter
        assertEquals(1, rs.snapshotPoints().size());
        assertEquals(0, rs.dist, 1e-9);
        s.onFix(30 + 10 * m, 120, 5);
        assertEquals(2, rs.snapshotPoints().size());
        assertEquals(10, rs.dist, 1e-6);

        Store st = Store.get();
        st.todayBoxes();
        st.dayCount = 10;                                 // no box can be had today
        rs.segmentDist = 495;
        // 495 + 10 = 505 passes the mark while capped, so no box is spent. The next fix adds 10 m
        // to the total, 30 m, but leaves the segment at 505.
        s.onFix(30 + 20 * m, 120, 5);
        assertTrue(rs.capped);
        assertEquals(505, rs.segmentDist, 1e-6);
        s.onFix(30 + 30 * m, 120, 5);
        assertEquals(505, rs.segmentDist, 1e-6);
        assertEquals(30, rs.dist, 1e-6);
        st.dayDate = "2000-01-01";                        // a new day: the segment grows and is spent
        s.onFix(30 + 40 * m, 120, 5);
        assertFalse(rs.capped);
        // With the day rolled over, 505 + 10 = 515, one box is spent and 15 m remain.
        assertEquals(15, rs.segmentDist, 1e-6);
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void mapDrawsTilesOfTheChosenProviderAndZooms() throws Exception {
        grant(FINE);
        launch();
        GameServer.Account a = loginAs("mapper");
        // At zoom 16 the world is 256·density·2^16 pixels wide across 360 degrees, so this is the
        // longitude that covers 30 pixels. The two lands sit 30 px east and 30 px west of the fix.
        double px = 30.0 / (1 << 16) / (256 * app().getResources().getDisplayMetrics().density) * 360;  // 30 px of longitude
        a.addLand(3, 1, 1, 5).put("lat", lat).put("lon", lon + px);
        a.addLand(3, 3, 1, 5).put("lat", lat).put("lon", lon - px);                                     // recycled
        sync();
        click("跑步圈地");
        move(0, 0);
        MapView map = act.run.map;
        int amap = tileColour(map, GROUND);
        assertTrue(server.tileRequests.get(0), server.tileRequests.get(0).startsWith("/tiles/0/16/"));
        Bitmap shot = snapshot(map);
        int cx = map.getWidth() / 2, cy = map.getHeight() / 2;
        assertEquals(0xFF2F80ED, shot.getPixel(cx, cy));  // the fix
        assertEquals(Land.GRADE_COLOR[3], shot.getPixel(cx + 30, cy));
        // The land west of the fix is not drawn: its pixel shows the tile colour, while the
        // grade-3 land east of the fix shows in its grade colour.
        assertEquals(amap, shot.getPixel(cx - 30, cy));
        int n = server.tileRequests.size();
        // Switching provider sets it to 1 and relabels the button. The next tile request uses
        // provider 1 at zoom 16, and the tile colour differs from the first provider's.
        click("高德底图");
        assertEquals(1, map.provider);
        assertTrue(screenText().contains("OSM 底图"));
        tileColour(map, amap);
        assertTrue(server.tileRequests.get(n), server.tileRequests.get(n).startsWith("/tiles/1/16/"));
        click("＋");
        assertEquals(17, map.zoom);
        snapshot(map);
        // Copying the request list before streaming it keeps the scan off a list that may still be
        // growing.
        waitUntil(() -> new ArrayList<>(server.tileRequests).stream().anyMatch(r -> r.startsWith("/tiles/1/17/")));
        click("－");
        click("－");
        // One plus and two minus take the zoom from 16 to 17 and then to 15.
        assertEquals(15, map.zoom);
    }

    static final int GROUND = 0xFFE9EFEA;   // MapView's colour under missing tiles

    private static Bitmap snapshot(MapView map) {
        Bitmap b = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing into a bitmap lets the test read the map's pixels.
        map.draw(new Canvas(b));
        return b;
    }

    /** Draws the map until a fetched tile shows at its top-left quarter in a colour other than the ground and before. */
    private static int tileColour(MapView map, int before) {
        int[] px = new int[1];
        // The one-element array lets the lambda keep the pixel it sampled, so the colour that
        // ended the wait is returned.
        waitUntil(() -> (px[0] = snapshot(map).getPixel(map.getWidth() / 4, map.getHeight() / 4)) != GROUND && px[0] != before);
        return px[0];
    }
}
