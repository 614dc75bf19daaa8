/*
 * Starts a local GameServer, points Api.BASE and the two MapView tile templates at it, and grants
 * location and notification permissions, all before MainActivity is built. The activity's main
 * looper then runs for about three seconds. Afterwards the visible texts of the window are printed
 * depth-first, and the decor view is drawn into target/start.png before the server is stopped.
 */
package com.bralarel.run;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stub.GameServer;

/**
 * The start: hosts the app in Robolectric as a phone would, against the stand-in server.
 * Run with `mvn -q test -Dtest=StartApp`; its name keeps it out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        GameServer server = GameServer.start();
        Api.BASE = server.apiUrl();
        MapView.AMAP_TILES = server.tileTemplate(0);
        MapView.OSM_TILES = server.tileTemplate(1);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.POST_NOTIFICATIONS");
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Thirty rounds of 100 ms each. idleFor advances Robolectric's clock and runs the
        // main-looper tasks that fall due, while the real sleep gives the server's threads
        // wall-clock time to answer.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        View root = act.getWindow().getDecorView();
        StringBuilder sb = new StringBuilder();
        texts(root, sb);
        System.out.println("== " + act.getString(R.string.app_name) + " · stand-in server " + server.apiUrl() + " ==");
        System.out.print(sb);
        // The bitmap takes the decor view's laid-out size. Native graphics mode, set on the class,
        // makes draw render real pixels.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        // FileOutputStream does not create the target directory; the relative path resolves
        // against the working directory.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) { bmp.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("screen written to target/start.png");
        server.stop();
    }

    /**
     * Walks the tree depth-first in child order and puts each visible, non-empty TextView text on
     * its own line. A view that is not VISIBLE is skipped together with its whole subtree. Buttons
     * are TextViews, so their labels appear too.
     */
    static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof android.widget.TextView) {
            CharSequence t = ((android.widget.TextView) v).getText();
            if (t.length() > 0) sb.append(t).append('\n');
        }
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) texts(((android.view.ViewGroup) v).getChildAt(i), sb);
    }
}
