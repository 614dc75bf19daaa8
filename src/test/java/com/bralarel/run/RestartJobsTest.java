/*
 * These tests cover reminders on resume and what survives the app closing or the process dying.
 * Resume syncs, posts one notification each for ripe crops and unopened boxes, and does not repeat
 * them. Destroying the activity must leave no timer queued on the main looper. Lands and a run in
 * progress come back from what was saved on the phone when the server cannot be reached. A
 * TrackService started alone keeps the run going, and the activity then picks up its live state.
 */
package com.bralarel.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import stub.GameServer;

/** Jobs 18 (reminders) and 19 (persistence across a restart). */
public class RestartJobsTest extends AppHarness {
    /**
     * One day in milliseconds, used to date a planting ten days back so it is surely ripe.
     */
    static final long DAY = 24L * 60 * 60 * 1000;

    private static List<String> titles(NotificationManager nm) {
        List<String> t = new ArrayList<>();
        // Collects the title of every notification posted so far, read through Robolectric's
        // shadow of the manager.
        for (Notification n : shadowOf(nm).getAllNotifications()) t.add(n.extras.getString(Notification.EXTRA_TITLE));
        return t;
    }

    /** Pause and resume, as leaving and coming back to the app; waits for the resume's sync. */
    private void resume() {
        // Waiting until lastSyncTs passes the earlier value makes the assertions see the sync that
        // resume starts.
        long before = Store.get().lastSyncTs;
        controller.pause().resume();
        waitUntil(() -> Store.get().lastSyncTs > before);
    }

    @Test public void resumeRemindsOfRipeCropsAndBoxesOnceAndMeListsThem() throws Exception {
        grant("android.permission.POST_NOTIFICATIONS");
        launch();
        GameServer.Account a = loginAs("farmer");
        JSONObject land = a.addLand(2, 1, 1, 50);
        a.addPlanting(land.getString("id"), 1, System.currentTimeMillis() - 10 * DAY);
        a.addLand(0, 0, 2, 0);
        sync();
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        resume();
        List<String> t = titles(nm);
        assertTrue(t.toString(), t.contains("蔬菜成熟了") && t.contains("土地盲盒待开启"));
        // After the notifications are cleared, a second resume must not post the ripe-crop
        // reminder again, though the Me tab still lists both messages.
        nm.cancelAll();
        resume();
        assertFalse(titles(nm).contains("蔬菜成熟了"));
        click("我的");
        String me = screenText();
        assertTrue(me, me.contains("我的消息") && me.contains("蔬菜成熟") && me.contains("盲盒待开"));
    }

    /** Job 19: a closed app leaves none of its screens' one-second loops running behind it. */
    @Test public void aDestroyedActivityLeavesNoLoopBehind() {
        launch();
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After two idle seconds, a main looper with nothing scheduled reports Duration.ZERO here.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test public void accountLandsAndARunInProgressComeBackAfterRestart() throws Exception {
        launch();
        GameServer.Account a = loginAs("keeper");
        a.addLand(3, 1, 3, 60);
        a.addLand(0, 0, 2, 0);
        sync();
        RunState rs = RunState.get();
        rs.running = true;
        rs.startTs = System.currentTimeMillis() - 60000;
        rs.dist = 750;
        rs.segmentDist = 250;
        rs.addPoint(30, 120);
        rs.addPoint(30.003, 120);
        rs.addPoint(30.003, 120.004);
        // The saved run has 750 m and three points. After the restart, the run tab shows 750 m and
        // the three points, and the end button proves the run is still live.
        rs.save(act);
        controller.pause().stop().destroy();

        // Port 1 on the loopback address gets no answer, so every check after launch depends on
        // locally saved state.
        Api.BASE = "http://127.0.0.1:1/appapi/api.php";   // offline: all comes from the phone
        resetSingletons();
        launch();
        assertTrue(screenText().contains("keeper"));
        click("土地");
        String lands = screenText();
        assertTrue(lands, lands.contains("待开启盲盒 · 1") && lands.contains("稀有·秋地"));
        click("跑步圈地");
        assertTrue(screenText().contains("结束并圈地"));
        assertEquals("750 m", act.run.vDist.getText().toString());
        assertEquals(3, RunState.get().snapshotPoints().size());
    }

    /** The system restarts the sticky TrackService after the process died: it reports logged in; reopening the app keeps the live run. */
    @Test public void aRestartedRunReportsLoggedInAndReopeningKeepsItLive() throws Exception {
        launch();
        GameServer.Account a = loginAs("nightly");
        RunState rs = RunState.get();
        rs.running = true;
        rs.dist = 400;
        // The segment stands at 490 m, so 20 more metres cross the 500 m box mark.
        rs.segmentDist = 490;
        rs.addPoint(30, 120);
        rs.save(act);
        controller.pause().stop().destroy();

        resetSingletons();
        TrackService s = Robolectric.buildService(TrackService.class).create().get();
        s.onFix(30, 120, 5);                              // saved now; the next fix is not
        // Math.toDegrees(20 / R) is 20 m of latitude. Distance goes from 400 to 420, and the
        // segment goes to 510, earns the one box the server then holds and keeps 10.
        s.onFix(30 + Math.toDegrees(20 / GeoUtil.R), 120, 5);
        waitUntil(() -> RunState.get().boxSeq == 1);
        assertEquals(1, a.lands.size());
        launch();
        // The activity launched later shows the service's live 420 and 10, not the 400 and 490
        // saved before.
        assertEquals(420, RunState.get().dist, 1e-6);
        assertEquals(10, RunState.get().segmentDist, 1e-6);
    }
}
